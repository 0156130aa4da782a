/*
 * Checks startup and background work under Robolectric: BaseDataService writing base data and
 * banner files, the location listener filling the "address" preferences and uploading positions,
 * weather, the update check with its download, the profile redirect and the home tab. Services run
 * through Host.runStartedServices or are built directly, and their end is detected on the
 * application's stopped-service queue. Location reports are injected by calling the listeners
 * registered on the app's LocationClient through reflection. Downloads are carried out by the test
 * itself from the shadow download manager's request before ACTION_DOWNLOAD_COMPLETE is broadcast.
 */
package com.meldaria.freight.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;
import com.meldaria.freight.driver.adapter.PeriodicalAdapter;
import com.meldaria.freight.driver.service.BaseDataService;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.ViewPager;
import com.meldaria.freight.driver.vo.Periodical;
import com.meldaria.freight.stub.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The home tab and the background work: base data, location, weather, update check, profile redirect. */
public class HomeTest extends StubTest {

	/**
	 * The application holds cityInfo, weatherInfo and mLocationClient, which the tests read
	 * directly.
	 */
	private final LocationApplication app = (LocationApplication) RuntimeEnvironment.getApplication();
	/**
	 * Preferences where location and city picks store codes, names, coordinates and timestamps.
	 */
	private final SharedPreferences address = app.getSharedPreferences("address", Context.MODE_PRIVATE);

	// ---- base data

	@Test
	public void baseDataIsFetchedAtStartWrittenAndAnnounced() throws Exception {
		Host.runStartedServices();
		assertStopped();
		// The first run writes both files and sends one success broadcast.
		assertTrue(ReadOrWriteData.readSDCard(app, BaseDataService.BASEDATA).contains("\"dataVersion\":\"2\""));
		assertTrue(ReadOrWriteData.readSDCard(app, BaseDataService.PERIODICAL).contains("banner1"));
		assertEquals(1, broadcasts("com.lzz.periodical.success"));
	}

	@Test
	public void baseDataIsFetchedAgainOnlyWhenItsServerVersionChanges() throws Exception {
		Host.runStartedServices();
		assertStopped();
		// Marks the stored file so an unwanted rewrite would be visible.
		String kept = ReadOrWriteData.readSDCard(app, BaseDataService.BASEDATA).replace("\"msg\":\"成功\"", "\"msg\":\"kept\"");
		ReadOrWriteData.saveToSDCard(app, kept, BaseDataService.BASEDATA);

		// Same server version: the marked file survives and the broadcast count, which accumulates
		// over the test, stays 1.
		runBaseData();
		assertEquals(kept, ReadOrWriteData.readSDCard(app, BaseDataService.BASEDATA));
		assertEquals(1, broadcasts("com.lzz.periodical.success"));

		// Raising the server version to 3 rewrites the file, removing the marker, and still sends
		// no further broadcast.
		server.store.find("dataVersions", "dataCode", "BASE_DATA").addProperty("version", "3");
		runBaseData();
		String data = ReadOrWriteData.readSDCard(app, BaseDataService.BASEDATA);
		assertTrue(data.contains("\"dataVersion\":\"3\"") && !data.contains("kept"));
		assertEquals(1, broadcasts("com.lzz.periodical.success"));
	}

	// ---- location

	@Test
	public void locationWritesTheAddressWithRegionCodesInAMunicipalityAndInAProvince() throws Exception {
		locate();
		assertTrue(Host.waitFor(() -> "海淀区".equals(app.cityInfo)));
		// In a municipality the district code goes into cityCCode, while cityDCode and
		// currentCityName stay empty.
		assertEquals("110000", address.getString("cityPCode", null));
		assertEquals("110108", address.getString("cityCCode", null));
		assertEquals("", address.getString("cityDCode", null));
		assertEquals("北京", address.getString("currentPName", null));
		assertEquals("海淀区", address.getString("currentDistrictFullName", null));
		assertEquals("海淀区", address.getString("currentDistrictName", null));
		assertEquals("", address.getString("currentCityName", null));
		assertEquals("116.298056", address.getString("longitude", null));
		assertTrue(broadcasts("com.lzz.Location.success") > 0);

		fix("广东省", "广州市", "天河区");
		assertTrue(Host.waitFor(() -> "天河区".equals(app.cityInfo)));
		// In a province all three codes are filled, and the province and city names lose their
		// suffix.
		assertEquals("440000", address.getString("cityPCode", null));
		assertEquals("440100", address.getString("cityCCode", null));
		assertEquals("440106", address.getString("cityDCode", null));
		assertEquals("广东", address.getString("currentPName", null));
		assertEquals("广州", address.getString("currentDistrictName", null));
		assertEquals("天河区", address.getString("currentCityName", null));
	}

	@Test
	public void locationIsUploadedWhenLoggedInAndThenOnlyAfterAnHour() throws Exception {
		// The waits below rely on this list growing as uploads arrive.
		List<?> locations = server.store.list("locations").asList();
		locate();
		// A location alone uploads nothing while logged out; login triggers the first upload.
		Host.settle(300);
		assertTrue(locations.isEmpty());
		login();
		assertTrue(Host.waitFor(() -> locations.size() == 1));

		LocationClient client = app.mLocationClient;
		client.requestLocation();
		assertTrue(Host.waitFor(() -> locations.size() == 2));
		JsonObject upload = (JsonObject) locations.get(1);
		assertEquals("1001", upload.get("userId").getAsString());
		assertEquals("北京市海淀区中关村大街27号", upload.get("locationName").getAsString());

		// A report within the hour updates locationTime but uploads nothing.
		long time = address.getLong("locationTime", 0);
		client.requestLocation();
		assertTrue(Host.waitFor(() -> address.getLong("locationTime", 0) > time));
		Host.settle(500);
		assertEquals(2, locations.size());

		// An uploadTime one hour and one millisecond ago lets the next report upload again.
		address.edit().putLong("uploadTime", System.currentTimeMillis() - 3600001).commit();
		client.requestLocation();
		assertTrue(Host.waitFor(() -> locations.size() == 3));
	}

	// ---- weather

	@Test
	public void weatherOfTheLocatedCityIsKeptAndAnnounced() throws Exception {
		locate();
		MainActivity main = open(MainActivity.class, null);
		assertTrue(Host.waitFor(() -> app.weatherInfo != null));
		assertEquals("晴\n-6℃~3℃", app.weatherInfo);
		assertTrue(broadcasts("com.lzz.weather.success") > 0);
		assertTrue(Host.waitFor(() -> app.weatherInfo.equals(weather(main))));
		// A new MainActivity shows the stored weather at once, without another wait.
		assertEquals(app.weatherInfo, weather(open(MainActivity.class, null)));
	}

	private static String weather(MainActivity main) {
		return ((TextView) main.findViewById(R.id.main_weather)).getText().toString();
	}

	// ---- update check

	@Test
	public void updateIsOfferedDownloadedAndAnUnsignedApkRefused() throws Exception {
		// the app's own package as the build makes it, unsigned
		byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
		// A newer appVersion makes the home screen offer the update; confirming enqueues the
		// download.
		JsonObject version = (JsonObject) server.store.list("appVersions").get(0);
		version.addProperty("appVersion", "2.0");
		version.addProperty("downloadUrl", server.store.saveFile(apk));
		MainActivity main = open(MainActivity.class, null);
		Dialog dialog = waitForDialog();
		assertTrue(Host.screenText(dialog.getWindow().getDecorView()).contains("发现新版本"));
		dialog.findViewById(R.id.dialog_confirm).performClick();

		// The refused package file is deleted, a toast explains, and no ACTION_VIEW install is
		// started.
		File file = download(version.get("downloadUrl").getAsString(), apk.length);
		assertFalse(file.exists());
		assertEquals("安装包校验失败,建议您到官网进行扫码下载", ShadowToast.getTextOfLatestToast());
		assertNoInstall(main);
	}

	@Test
	public void noUpdateIsOfferedWhenTheVersionsAreEqual() throws Exception {
		open(MainActivity.class, null);
		// Equal versions give no dialog within 1.5 s; the settings row reports that the app is
		// current instead.
		Host.settle(1500);
		assertNull(ShadowDialog.getLatestDialog());

		SettingActivity setting = open(SettingActivity.class, null);
		setting.findViewById(R.id.sett_checkversion).performClick();
		assertTrue(Host.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsVersionRowOffersTheUpdateAndRefusesAForeignApk() throws Exception {
		JsonObject version = (JsonObject) server.store.list("appVersions").get(0);
		version.addProperty("appVersion", "2.0");
		// A six-byte file is refused with the shorter toast when the check runs from settings.
		version.addProperty("downloadUrl", server.store.saveFile(new byte[] { 'P', 'K', 3, 4, 0, 0 }));
		SettingActivity setting = open(SettingActivity.class, null);
		setting.findViewById(R.id.sett_checkversion).performClick();
		waitForDialog().findViewById(R.id.dialog_confirm).performClick();

		download(version.get("downloadUrl").getAsString(), 6);
		assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());
		assertNoInstall(setting);
	}

	// ---- profile redirect

	@Test
	public void unfinishedProfileOpensFillInforAtStart() throws Exception {
		login();
		MainActivity main = open(MainActivity.class, null);
		// No redirect within 1.5 s for a finished profile; isJumpPage "1" on the user makes the
		// next MainActivity start FillInforActivity.
		Host.settle(1500);
		assertNull(nextStarted(main, FillInforActivity.class));

		server.store.user("1001").addProperty("isJumpPage", "1");
		MainActivity again = open(MainActivity.class, null);
		assertTrue(Host.waitFor(() -> nextStarted(again, FillInforActivity.class) != null));
	}

	// ---- home tab

	@Test
	public void homeTabShowsTheCityAndABannerThatMovesByItself() throws Exception {
		Host.runStartedServices();
		MainActivity main = open(MainActivity.class, null);
		TextView city = (TextView) main.findViewById(R.id.main_location);
		assertTrue(Host.waitFor(() -> "海淀区".equals(city.getText().toString())));
		ViewPager banner = (ViewPager) main.findViewById(R.id.gallery);
		// Three banner pages load and the current page changes without any touch.
		assertTrue(Host.waitFor(() -> banner.getAdapter().getCount() == 3));
		int page = banner.getCurrentItem();
		assertTrue(Host.waitFor(() -> banner.getCurrentItem() != page));

		// Leaving the tab and coming back still shows three pages.
		main.findViewById(R.id.tabbar_find).performClick();
		main.findViewById(R.id.tabbar_home).performClick();
		Host.settle(100);
		assertEquals(3, ((ViewPager) main.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void cityPickerSavesThePickAndItsGeocodeOrTheFallback() throws Exception {
		locate();
		MainActivity main = open(MainActivity.class, null);
		TextView city = (TextView) main.findViewById(R.id.main_location);

		// Codes are stored at once while coordinates arrive later, hence the waits on longitude.
		pickCity(main, "北京", "朝阳区");
		assertEquals("朝阳区", city.getText().toString());
		assertEquals("110000", address.getString("cityPCode", null));
		assertEquals("110105", address.getString("cityCCode", null));
		assertEquals("", address.getString("cityDCode", null));
		assertTrue(Host.waitFor(() -> "116.443108".equals(address.getString("longitude", null))));
		assertEquals("39.92147", address.getString("latitude", null));

		pickCity(main, "上海", "黄浦区");
		assertEquals("黄浦区", city.getText().toString());
		assertEquals("310101", address.getString("cityCCode", null));
		assertTrue(Host.waitFor(() -> "116.315443".equals(address.getString("longitude", null))));
		assertEquals("40.043934", address.getString("latitude", null));
	}

	@Test
	public void homeIconsOpenTheirScreensAndAskForLoginWhereGated() throws Exception {
		locate();
		MainActivity main = open(MainActivity.class, null);
		// These icons go to login while logged out and to their own screens, in the same order as
		// screens, once logged in.
		int[] gated = { R.id.mycar, R.id.options, R.id.collection, R.id.run_city };
		for (int id : gated) {
			main.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// These entries open without login; the customer-service entry confirms through a dialog
		// and then starts a tel: intent.
		main.findViewById(R.id.nominate).performClick();
		assertEquals(ShowGoodsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.service).performClick();
		assertEquals(ServiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.custom_service).performClick();
		Dialog call = waitForDialog();
		assertTrue(Host.screenText(call.getWindow().getDecorView()).contains("400-0000-000"));
		call.findViewById(R.id.dialog_confirm).performClick();
		assertEquals("tel:400-0000-000", shadowOf(main).getNextStartedActivity().getDataString());

		login();
		Class<?>[] screens = { ShowCarActivity.class, OptionsActivity.class, MyFavoriteActivity.class, RunCityActivity.class };
		for (int i = 0; i < gated.length; i++) {
			main.findViewById(gated[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	// ---- helpers

	/** Starts BaseDataService again, as at a later start of the app, and waits until it stops. */
	private void runBaseData() {
		// Drains earlier stops so assertStopped sees only the stop from this run.
		while (shadowOf(app).getNextStoppedService() != null) {
		}
		// create() runs only onCreate, which is enough for the service's work here.
		Robolectric.buildService(BaseDataService.class).create();
		assertStopped();
	}

	private void assertStopped() {
		// Each poll removes one stop from the queue, so stops of other services are skipped until
		// BaseDataService's appears.
		assertTrue(Host.waitFor(() -> {
			Intent stopped = shadowOf(app).getNextStoppedService();
			return stopped != null && BaseDataService.class.getName().equals(stopped.getComponent().getClassName());
		}));
	}

	/**
	 * Counts every matching broadcast sent since the test began, not only new ones.
	 */
	private int broadcasts(String action) {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				n++;
			}
		}
		return n;
	}

	/** The Baidu SDK reporting a fix at the given place. */
	private void fix(String province, String city, String district) throws Exception {
		// Fields are set by reflection, and addrStr is the three names joined without separators.
		BDLocation location = new BDLocation();
		set(location, "province", province);
		set(location, "city", city);
		set(location, "district", district);
		set(location, "addrStr", province + city + district);
		// Reads the client's private listener list and delivers the location to every listener in
		// it.
		Field field = LocationClient.class.getDeclaredField("listeners");
		field.setAccessible(true);
		for (Object listener : (List<?>) field.get(app.mLocationClient)) {
			((BDLocationListener) listener).onReceiveLocation(location);
		}
	}

	/**
	 * Looks only at fields declared on the target's own class, not on its superclasses.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private Dialog waitForDialog() {
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	/** Android's download manager: fetches the enqueued request to its destination and says it is complete. */
	private File download(String id, int length) throws Exception {
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(manager);
		// Exactly one request must be queued; its id is found by probing upward from 0.
		assertEquals(1, shadow.getRequestCount());
		long download = 0;
		while (shadow.getRequest(download) == null) {
			download++;
		}
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(download));
		assertTrue(request.getUri().toString().endsWith("/freight-driver/base/server/downLoad.do?id=" + id));
		// Writes what the request's URI serves to its destination, creating parent folders, so the
		// app finds the file as if the download manager had fetched it.
		File file = new File(request.getDestination().getPath());
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(request.getUri().toString()).openStream();
				FileOutputStream out = new FileOutputStream(file)) {
			out.write(in.readAllBytes());
		}
		assertEquals(length, file.length());
		// The completion broadcast carries the found id, and the settle gives the app's receiver
		// time to check the file.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
		Host.settle(300);
		return file;
	}

	private static void assertNoInstall(Activity activity) {
		Intent started;
		// Drains the whole queue and fails on any ACTION_VIEW, the intent that would install a
		// package.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
		}
	}

	private static Intent nextStarted(Activity activity, Class<?> type) {
		Intent started;
		// Consumes intents until one matches the class and returns null when none does.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}

	/** Opens the city picker from the home tab's city label and picks a province, then a city or district. */
	private void pickCity(MainActivity main, String... names) {
		main.findViewById(R.id.main_ll).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		int[] lists = { R.id.city_list_one, R.id.city_list_two, R.id.city_list_three };
		// Each name is searched in the next list level, by its R.id.city_name label, and a missing
		// name fails with that name.
		for (int i = 0; i < names.length; i++) {
			ListView list = (ListView) popup.getContentView().findViewById(lists[i]);
			int position = -1;
			for (int p = 0; p < list.getAdapter().getCount() && position < 0; p++) {
				TextView name = (TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.city_name);
				if (names[i].equals(name.getText().toString())) {
					position = p;
				}
			}
			assertTrue(names[i], position >= 0);
			// The click passes no view and id 0; only the position matters to the picker.
			list.performItemClick(null, position, 0);
		}
		assertFalse(popup.isShowing());
		// Runs work posted to the main looper so stored codes and labels are settled on return.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerPagesFollowTheirIndexNumbers() throws Exception {
		// stored pictures whose index numbers form one cycle: 2, 3, 4, 1
		String json = "{\"code\":\"0\",\"periodicals\":[{\"indexNo\":\"2\"},{\"indexNo\":\"3\"},{\"indexNo\":\"4\"},{\"indexNo\":\"1\"}]}";
		// Writes the banner file directly, so MainActivity reads it without the service running.
		ReadOrWriteData.saveToSDCard(app, json, BaseDataService.PERIODICAL);
		ViewPager banner = (ViewPager) open(MainActivity.class, null).findViewById(R.id.gallery);
		assertTrue(Host.waitFor(() -> banner.getAdapter().getCount() == 4));
		// The adapter's private list must hold the pages sorted by indexNo: 2, 3, 4, 1 become 1,
		// 2, 3, 4.
		Field field = PeriodicalAdapter.class.getDeclaredField("list");
		field.setAccessible(true);
		List<?> list = (List<?>) field.get(banner.getAdapter());
		for (int i = 0; i < 4; i++) {
			assertEquals(String.valueOf(i + 1), ((Periodical) list.get(i)).getIndexNo());
		}
	}
}
