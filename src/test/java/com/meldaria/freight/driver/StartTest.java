/*
 * Checks the app's start and the shared plumbing under it against the stub server that StubTest
 * starts. It covers the home screen filling from server base data, DownData's GET, POST, multipart
 * upload and failure reporting, NetWorkUtils.setInfoToPoint's formatting, and the DataBufferUtils
 * list caches. DownData answers through listener(), which writes into the shared answer array. A
 * test sets answer[0] back to null before each request, so waiting for a non-null flag means the
 * new callback came, not the previous one.
 */
package com.meldaria.freight.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.meldaria.freight.driver.service.BaseDataService;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.Goods;
import com.meldaria.freight.stub.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The start, the network layer and the plumbing rules the screens rest on. */
public class StartTest extends StubTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Slot 0 holds the callback's flag as text ("true"/"false"), slot 1 its JSON or message; null
	 * in slot 0 means no answer yet.
	 */
	private final String[] answer = new String[2];

	private DownData.onDownListener listener() {
		return new DownData.onDownListener() {
			@Override
			public void getValue(boolean flag, String json) {
				answer[0] = String.valueOf(flag);
				answer[1] = json;
			}
		};
	}

	@Test
	public void appStartsToTheHomeTabWithBaseDataFromTheServer() throws Exception {
		// Starts the app's background services before the screen opens, so the base data files
		// this test polls for get written.
		Host.runStartedServices();
		MainActivity main = open(MainActivity.class, null);
		// All three must hold: the periodical file is non-empty, the base data file carries
		// districtList, and the location label has text.
		assertTrue(Host.waitFor(() -> ReadOrWriteData.readSDCard(context, BaseDataService.PERIODICAL).length() > 0
				&& ReadOrWriteData.readSDCard(context, BaseDataService.BASEDATA).contains("districtList")
				&& ((TextView) main.findViewById(R.id.main_location)).getText().length() > 0));
		assertEquals("海淀区", ((TextView) main.findViewById(R.id.main_location)).getText().toString());
		// The outcome of this wait is not asserted; the next line's assertEquals gives the failure
		// message instead.
		Host.waitFor(() -> ((ViewPager) main.findViewById(R.id.gallery)).getAdapter().getCount() == 3);
		assertEquals(3, ((ViewPager) main.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void downDataGetsPostsUploadsAndReportsFailures() throws Exception {
		DownData.instance().downDataGet(
				"http://www.freightapp.example/freight-driver/base/validateUserJumpPage.do?userId=1001", listener());
		assertTrue(Host.waitFor(() -> answer[0] != null));
		assertEquals("true", answer[0]);
		assertTrue(answer[1].contains("\"isJumpPage\""));

		answer[0] = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("accountName", "13800000001");
		map.put("password", "wrong");
		DownData.instance().downDataPost(UrlPath.Login, map, listener());
		assertTrue(Host.waitFor(() -> answer[0] != null));
		// Only the body is checked here: a wrong password comes back as code 10001 inside the
		// JSON, whatever the flag says.
		assertTrue(answer[1].contains("\"code\":\"10001\""));

		answer[0] = null;
		File photo = new File(context.getCacheDir(), "head.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] { 1, 2, 3, 4, 5 });
		}
		map.clear();
		map.put("userId", "1001");
		map.put("nickName", "老王");
		DownData.instance().downDataPostToFile(UrlPath.UpdateUserInfo, map,
				Collections.singletonMap("headImage", photo), listener());
		assertTrue(Host.waitFor(() -> answer[0] != null));
		// Pulls the first string out of the headImage array, e.g. ..."headImage":["abc"]... gives
		// abc; (?s) lets . cross newlines. Without a match, replaceAll returns the whole body and
		// the lookup below fails.
		String id = answer[1].replaceAll("(?s).*\"headImage\":\\[\"([^\"]+)\"\\].*", "$1");
		assertEquals(5, server.store.file(id).length);

		answer[0] = null;
		DownData.instance().downDataGet("http://www.freightapp.example/freight-driver/no/such/path.do", listener());
		assertTrue(Host.waitFor(() -> answer[0] != null));
		// An unknown path reaches the listener as flag false with the fixed message, not the
		// server's body.
		assertEquals("false", answer[0]);
		assertEquals("数据获取失败，请稍后重试", answer[1]);
	}

	@Test
	public void setInfoToPointLeavesEmptyValuesToTheCaller() {
		// Both the text "null" and the empty string give null, leaving the fallback to the caller.
		assertNull(NetWorkUtils.setInfoToPoint("null"));
		assertNull(NetWorkUtils.setInfoToPoint(""));
		assertEquals("12.5", NetWorkUtils.setInfoToPoint("12.50"));
		assertEquals("载重不详", NetWorkUtils.setInfoToPoint(null, "载重不详", "吨"));
		// The three-argument form drops the ".0" and appends the unit; a null value gives the
		// fallback text without a unit.
		assertEquals("8吨", NetWorkUtils.setInfoToPoint("8.0", "载重不详", "吨"));
	}

	@Test
	public void listCachesReadNullWhenEmptyAndKeepWhatWasWritten() {
		// An empty cache reads as null rather than an empty list; writing an empty list later
		// brings null back.
		assertNull(DataBufferUtils.readFindGoods(context));
		List<Goods> list = new ArrayList<Goods>();
		list.add(new Goods());
		DataBufferUtils.writeFindGoods(context, list);
		assertEquals(1, DataBufferUtils.readFindGoods(context).size());
		// The recommend cache is kept apart from the find cache, so writing one leaves the other
		// empty.
		assertNull(DataBufferUtils.readRecommendGoods(context));
		DataBufferUtils.writeFindGoods(context, new ArrayList<Goods>());
		assertNull(DataBufferUtils.readFindGoods(context));
		assertFalse(NetWorkUtils.isLogin(context));
	}
}
