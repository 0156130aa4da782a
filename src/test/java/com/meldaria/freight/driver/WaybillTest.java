/*
 * Drives the waybill screens the way a logged-in driver does, with state seeded straight into the
 * stub server's store. The helpers grab goods, copy seed waybills under new ids, or clear every
 * waybill. Tests then open MainActivity's waybill tab or the shipper list and count data rows.
 * They tap rows to capture the intent a screen would start and open that intent as its own
 * activity. Lists load ten rows a page, so most tests seed eleven or twelve waybills to reach a
 * second page.
 */
package com.meldaria.freight.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.DealWaybill;
import com.meldaria.freight.driver.vo.MyWayBill;
import com.meldaria.freight.stub.Host;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Waybills: the waybill tab and its counts, grabbed, dealt and shipper waybills, the deal. */
public class WaybillTest extends StubTest {

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException {
		// Class.forName gives Class<?>, hence the unchecked cast; the activity class comes from
		// the intent's component, so only explicit intents work here.
		return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	private static String screen(Activity activity) {
		return Host.screenText(activity.getWindow().getDecorView());
	}

	private static ListAdapter rowsOf(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A list with header or footer views wraps its adapter, and the wrapper's count includes
		// those views; unwrapping leaves the data rows only.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static int rows(ListView list) {
		// A list with no adapter yet counts as 0 rows, so wait conditions can be evaluated before
		// the first page arrives.
		return list.getAdapter() == null ? 0 : rowsOf(list).getCount();
	}

	/** The footer's text view of a list (the footer is the adapter's last view). */
	private static TextView footer(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		// For a footer position, the header-wrapping adapter hands back the footer view itself,
		// not a copy. Text read later and clicks made on the returned view therefore follow the
		// live footer.
		return (TextView) adapter.getView(adapter.getCount() - 1, null, list).findViewById(id);
	}

	private static Intent tap(Activity activity, ListView list, int position) {
		// getChildAt counts only the visible children, so the first visible position is taken off.
		// position is the adapter position and includes header rows: in the shipper list, tapping
		// 3 reaches data row 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Robolectric removes the intent it returns; a tap that starts nothing gives null, and
		// callers then fail on the null.
		return shadowOf(activity).getNextStartedActivity();
	}

	private MainActivity main() throws ClassNotFoundException {
		login();
		return open(MainActivity.class, null);
	}

	private static MainActivity waybillTab(MainActivity main) {
		main.findViewById(R.id.tabbar_waybi).performClick();
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.waybi_deal_list) != null));
		return main;
	}

	/**
	 * Each click changes screens; the 300 ms settles let the page show before its list is looked
	 * up.
	 */
	private ListView shipperList(MainActivity main) {
		main.findViewById(R.id.tabbar_my).performClick();
		Host.settle(300);
		main.findViewById(R.id.my_shipper).performClick();
		Host.settle(300);
		return (ListView) main.findViewById(R.id.waybi_shipper_list);
	}

	/** Grabs goods sources as the goods screens do (the stub makes the driver's waybills from them). */
	private void grab(int from, int to) {
		// A one-element array, because the callback lambda cannot assign a local variable.
		final int[] answers = { 0 };
		for (int id = from; id <= to; id++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("infoId", String.valueOf(id));
			map.put("userId", "1001");
			// Every callback counts, failed or not, so the wait below only proves all requests
			// were answered.
			DownData.instance().downDataPost(UrlPath.GrabSingle, map, (ok, json) -> answers[0]++);
			Host.settle(20);
		}
		// Example: grab(2001, 2011) waits for 11 answers.
		assertTrue(Host.waitFor(() -> answers[0] == to - from + 1));
	}

	/** Copies of a seed waybill under new ids, as more waybills of the same state. */
	private void copies(String waybillId, int count, String timeKey) {
		JsonObject seed = server.store.find("waybills", "waybillId", waybillId);
		for (int i = 0; i < count; i++) {
			// deepCopy keeps each copy apart from the seed and from the other copies.
			JsonObject w = seed.deepCopy();
			// For count 9 the copies get ids 80 to 88 and numbers YDCOPY0 to YDCOPY8.
			w.addProperty("waybillId", "8" + i);
			w.addProperty("waybillNo", "YDCOPY" + i);
			// dealTime is stored as epoch milliseconds and other keys as text. The hour "0" + i is
			// two digits only up to i = 9; i = 3 gives 03.
			if ("dealTime".equals(timeKey)) {
				w.addProperty(timeKey, 1790000000000L + i);
			} else {
				w.addProperty(timeKey, "2026-12-01 0" + i + ":00:00");
			}
			server.store.list("waybills").add(w);
		}
	}

	@Test
	public void waybillTabShowsBothPagesWithTheirCounts() throws Exception {
		grab(2001, 2002);
		MainActivity main = waybillTab(main());
		TextView my = (TextView) main.findViewById(R.id.waybi_my);
		assertTrue(Host.waitFor(() -> "待成交(2)".equals(my.getText().toString())));
		// Two grabbed waybills give the pending count 2; the dealt count 3 comes from the server's
		// seeded waybills.
		assertEquals("已成交(3)", ((TextView) main.findViewById(R.id.waybi_deal)).getText().toString());
		ListView grabbed = (ListView) main.findViewById(R.id.waybi_my_list);
		ListView dealt = (ListView) main.findViewById(R.id.waybi_deal_list);
		assertTrue(Host.waitFor(() -> rows(grabbed) == 2 && rows(dealt) == 3));
		main.findViewById(R.id.waybi_deal).performClick();
		// Tapping the dealt label switches the pager to its second page.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.waybi_viewpager)).getCurrentItem());
	}

	@Test
	public void grabbedWaybillsPageOpenByKindAndCallTheLinkman() throws Exception {
		grab(2001, 2011);
		MainActivity main = waybillTab(main());
		ListView list = (ListView) main.findViewById(R.id.waybi_my_list);
		assertTrue(Host.waitFor(() -> rows(list) == 10));
		// Eleven grabbed waybills give a first page of 10; loading more brings the 11th, and the
		// footer then turns unclickable.
		TextView more = footer(list, R.id.footer_click);
		assertEquals("点击加载更多", more.getText().toString());
		more.performClick();
		assertTrue(Host.waitFor(() -> rows(list) == 11));
		assertEquals("已全部加载", more.getText().toString());
		assertFalse(more.isClickable());

		// Keeps the last row whose isStruct is "0", which opens the company detail; if no row has
		// it, company stays -1 and the tap fails.
		int company = -1;
		for (int i = 0; i < 11; i++) {
			if ("0".equals(((MyWayBill) rowsOf(list).getItem(i)).getIsStruct())) {
				company = i;
			}
		}
		Intent intent = tap(main, list, company);
		assertEquals(WayBillMyCompanyActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(screen(open(intent)).contains(((MyWayBill) intent.getSerializableExtra("my_company")).getWaybillNo()));

		// Taps row 0, or row 1 when row 0 is the company row; the assertion needs that row to be a
		// non-company waybill.
		intent = tap(main, list, company == 0 ? 1 : 0);
		assertEquals(WayBillMyActivity.class.getName(), intent.getComponent().getClassName());
		MyWayBill waybill = (MyWayBill) intent.getSerializableExtra("my");
		Activity detail = open(intent);
		assertTrue(screen(detail).contains(waybill.getFromPlace()));
		assertTrue(screen(detail).contains("李经理"));
		detail.findViewById(R.id.waybill_my_call).performClick();
		// The call only starts after the confirm button in the dialog is pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000002", call.getDataString());
	}

	@Test
	public void grabbedListRefreshesToPageOneAndShowsItsCacheOffline() throws Exception {
		grab(2001, 2011);
		MainActivity main = waybillTab(main());
		ListView list = (ListView) main.findViewById(R.id.waybi_my_list);
		assertTrue(Host.waitFor(() -> rows(list) == 10));
		TextView more = footer(list, R.id.footer_click);
		more.performClick();
		assertTrue(Host.waitFor(() -> rows(list) == 11));
		PtrFrameLayout ptr = (PtrFrameLayout) list.getParent();
		// Waits until the list rests at the frame's top padding, so the header is fully hidden
		// before autoRefresh starts.
		assertTrue(Host.waitFor(() -> list.getTop() == ptr.getPaddingTop()));
		ptr.autoRefresh();
		// A refresh reloads page one only: 11 rows become 10, and the footer becomes clickable
		// again.
		assertTrue(Host.waitFor(() -> rows(list) == 10));
		assertTrue(more.isClickable());

		// The network stays off for the rest of the test. The new screen shows the failure toast
		// and the cached list, which holds the 10 rows of the last page-one load, not 11.
		network(false);
		MainActivity again = waybillTab(open(MainActivity.class, null));
		ListView cached = (ListView) again.findViewById(R.id.waybi_my_list);
		assertTrue(Host.waitFor(() -> "网络异常,请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(10, rows(cached));
	}

	@Test
	public void dealtWaybillsPageOpenBySuccessOrFailAndReloadAfterADeal() throws Exception {
		// Nine copies plus the three seeded dealt waybills make 12: a page of 10, then 2 more.
		copies("7104", 9, "dealTime");
		MainActivity main = main();
		// Shipper row 1 is the first data row after the list's header; its intent is kept for the
		// deal at the end.
		Intent shipper = tap(main, shipperList(main), 1);
		ListView list = (ListView) waybillTab(main).findViewById(R.id.waybi_deal_list);
		assertTrue(Host.waitFor(() -> rows(list) == 10));
		footer(list, R.id.footer_click).performClick();
		assertTrue(Host.waitFor(() -> rows(list) == 12));

		Intent fail = tap(main, list, 0);
		assertEquals(WayBillFailActivity.class.getName(), fail.getComponent().getClassName());
		// The dealt list has no header offset: tap position 0 arrives as position 0.
		assertEquals(0, fail.getIntExtra("position", -1));
		Activity failed = open(fail);
		assertTrue(screen(failed).contains("YD202612127106\n"));
		assertTrue(screen(failed).contains("家具\n"));
		assertTrue(screen(failed).contains("粤B12345\n"));
		assertTrue(screen(failed).contains("苏州市吴中区木渎镇家具城\n"));
		assertTrue(screen(failed).contains("收货人\n郑女士\n电话\n13700000016\n收货地址\n深圳市南山区科技园南区\n"));
		failed.findViewById(R.id.waybill_shipper_call).performClick();
		assertTrue(Host.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("13900000002"));

		Intent success = tap(main, list, 1);
		assertEquals(WayBillDealSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals("YD202612117105", ((DealWaybill) success.getSerializableExtra("dealSuccess")).getWaybillNo());
		String shown = screen(open(success));
		assertTrue(shown.contains("广州市越秀区\n") && shown.contains("北京市海淀区\n"));
		assertTrue(shown.contains("备注\n注意防雨\n"));
		assertTrue(shown.contains("广州市越秀区-->北京市海淀区，钢材 25吨\n"));

		// Dealing the kept shipper waybill makes the dealt list reload to page one, and the test
		// expects that waybill to head it.
		open(shipper).findViewById(R.id.waybill_shipper_success).performClick();
		assertTrue(Host.waitFor(() -> rows(list) == 10
				&& "YD202612177103".equals(((MyWayBill) rowsOf(list).getItem(0)).getWaybillNo())));
	}

	@Test
	public void shipperWaybillDealRemovesItsRowAndCannotDealTwice() throws Exception {
		MainActivity main = main();
		ListView list = shipperList(main);
		assertTrue(Host.waitFor(() -> rows(list) == 3));
		// One header row sits above the data, so adapter position 3 arrives as position 2.
		Intent intent = tap(main, list, 3);
		assertEquals(WayBillShipperActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("position", -1));
		Activity detail = open(intent);
		assertTrue(screen(detail).contains("YD202612167101\n"));
		detail.findViewById(R.id.waybill_shipper_success).performClick();
		assertTrue(Host.waitFor(() -> "成交成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(Host.waitFor(() -> rows(list) == 2));
		assertFalse(screen(main).contains("北京市朝阳区"));
		JsonObject dealt = server.store.find("waybills", "waybillId", "7101");
		assertEquals("deal", dealt.get("waybillStatus").getAsString());

		// A second press on the same screen sends nothing: no new toast appears within 500 ms.
		int toasts = ShadowToast.shownToastCount();
		detail.findViewById(R.id.waybill_shipper_success).performClick();
		Host.settle(500);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// A fresh screen for the already dealt waybill does send the deal; the server refuses it
		// and the list keeps its 2 rows.
		open(intent).findViewById(R.id.waybill_shipper_success).performClick();
		assertTrue(Host.waitFor(() -> "对不起,成交失败！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(2, rows(list));
	}

	@Test
	public void shipperListPagesToTheLastPageAndRefreshesFromTheTop() throws Exception {
		// Nine copies plus the three seeded shipper waybills make 12: 10, then 2.
		copies("7102", 9, "creatTime");
		MainActivity main = main();
		ListView list = shipperList(main);
		assertTrue(Host.waitFor(() -> rows(list) == 10));
		TextView more = footer(list, R.id.pull_footer_text);
		assertEquals("上拉加载更多", more.getText().toString());
		((View) more.getParent()).performClick();
		assertTrue(Host.waitFor(() -> rows(list) == 12 && "已加载全部".equals(more.getText().toString())));
		((View) more.getParent()).performClick();
		Host.settle(500);
		assertEquals(12, rows(list));

		// The pull is made from the top of the list; the 100 ms settle lets the scroll take effect
		// first.
		list.setSelection(0);
		Host.settle(100);
		pullDown(list);
		assertTrue(Host.waitFor(() -> rows(list) == 10));
		assertEquals("上拉加载更多", more.getText().toString());
	}

	@Test
	public void emptyListsShowNoRowsAndZeroCounts() throws Exception {
		// Empties the server's waybill list before login, so every list and count starts at zero.
		for (Iterator<JsonElement> it = server.store.list("waybills").iterator(); it.hasNext();) {
			it.next();
			it.remove();
		}
		MainActivity main = waybillTab(main());
		ListView grabbed = (ListView) main.findViewById(R.id.waybi_my_list);
		ListView dealt = (ListView) main.findViewById(R.id.waybi_deal_list);
		assertTrue(Host.waitFor(() -> "已成交(0)".equals(((TextView) main.findViewById(R.id.waybi_deal)).getText().toString())));
		assertEquals("待成交(0)", ((TextView) main.findViewById(R.id.waybi_my)).getText().toString());
		// Gives any late page loads time to arrive, so the zero row counts below are not read too
		// early.
		Host.settle(1500);
		assertEquals(0, rows(grabbed));
		assertEquals(0, rows(dealt));
		assertEquals("已全部加载", footer(grabbed, R.id.footer_click).getText().toString());
		assertEquals("已全部加载", footer(dealt, R.id.footer_click).getText().toString());

		ListView shipper = shipperList(main);
		// An empty shipper list shows a toast instead of a footer text.
		assertTrue(Host.waitFor(() -> "对不起，暂无数据！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, rows(shipper));
	}
}
