/*
 * Drives the driver app's car, car-source, often-run-city and real-name screens through
 * Robolectric against a stub server, then checks both what the screens show and what the server's
 * store holds. Every test logs in and opens MainActivity, then moves from screen to screen with
 * next(), which takes the last started intent, asserts its target class and opens that activity.
 * User input is replayed by small helpers: tap() clicks adapter rows by their shown text, city()
 * walks the three-level city popup, album() and camera() answer the photo intents with a copied
 * PNG, and fillCar() types a plate on the custom keyboard. Server data is seeded and read through
 * server.store, and asynchronous results are awaited with Host.waitFor before asserting.
 */
package com.meldaria.freight.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meldaria.freight.stub.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Cars, car sources, often-run cities and real-name verification. */
public class CarTest extends StubTest {

	/** The device has its storage mounted (the camera screens ask). */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ---- the host side: screens follow intents, time passes in Host.waitFor frames

	private static String screen(Activity a) {
		// The whole visible text of the window's view tree as Host.screenText flattens it; tests
		// match substrings of it such as 实名认证(未认证).
		return Host.screenText(a.getWindow().getDecorView());
	}

	/** The texts of a list's rows, as its adapter shows them. */
	private static String rows(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		StringBuilder out = new StringBuilder();
		// Each row is built fresh from the adapter (null convertView), so rows scrolled off screen
		// are included too. A list with no adapter yet yields an empty string, which lets waitFor
		// keep polling instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.append(Host.screenText(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	/** The screen the activity started last, which must be of the given class. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// The shadow hands out each started intent once, so two next() calls for a single start
		// fail on the null intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The same intent is passed on, so extras the previous screen put in it reach the new
		// activity.
		return open(type, intent);
	}

	private MainActivity main() throws Exception {
		// login() runs first so the main screen opens for a signed-in driver.
		login();
		return open(MainActivity.class, null);
	}

	private static View myTab(MainActivity main, int id) {
		main.findViewById(R.id.tabbar_my).performClick();
		// The wanted view may not exist right after the tab click, so this polls for it; a timeout
		// fails the assertion instead of returning null.
		assertTrue(Host.waitFor(() -> main.findViewById(id) != null));
		return main.findViewById(id);
	}

	private static String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		// With no toast since the last reset the shadow gives null; it becomes "" so equals
		// comparisons never throw.
		return t == null ? "" : t.toString();
	}

	/** Waits for this toast, shown after the last call. */
	private static void toast(String text) {
		assertTrue(text, Host.waitFor(() -> text.equals(toast())));
		// Resetting after a match stops the next toast(text) call from passing on this same toast.
		// The plain toast() getter does not reset.
		ShadowToast.reset();
	}

	/** The message dialog (dialog_layout) on screen. */
	private static Dialog dialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs built from the message layout count, so alert dialogs are skipped. Null
			// when none shows; tests use that both as a wait condition and in assertNull.
			if (d.isShowing() && d.findViewById(R.id.dialog_message) != null) {
				return d;
			}
		}
		return null;
	}

	private static View popup() {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The app's latest popup window is the one the previous click opened; asserting it is
		// showing catches a click that opened nothing.
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	/** Taps the row of the list or grid showing this text (on screen, the row's view as drawn). */
	private static void tap(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The text must be followed by a newline in the row's shown text and preceded by one
			// or the start, so it has to fill a whole line: a row reading 深圳市 does not match 深圳.
			if (("\n" + Host.screenText(row)).contains("\n" + text + "\n")) {
				// When the row is on screen the laid-out child (position minus first visible
				// position) is clicked, so listeners see the real view; otherwise the freshly
				// built row is passed.
				View drawn = list.getChildAt(i - list.getFirstVisiblePosition());
				list.performItemClick(drawn != null ? drawn : row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Picks province, city and district (or the list's 全... head entry) in the city popup. */
	private static void city(String... names) {
		View pop = popup();
		int[] lists = { R.id.city_list_one, R.id.city_list_two, R.id.city_list_three };
		// The i-th name is tapped in the i-th list, so city("北京", "海淀区") taps the first two lists
		// and leaves the third untouched; more than three names index past the array.
		for (int i = 0; i < names.length; i++) {
			tap((ListView) pop.findViewById(lists[i]), names[i]);
		}
	}

	private static File photo(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// Every photo, from album or camera, is a copy of the same test image, written into the
		// cache directory under the given name and replacing an earlier copy.
		try (InputStream in = CarTest.class.getResourceAsStream("/files/banner1.png")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** The user picks a photo in the album the screen opened. */
	private static void album(Activity a) throws Exception {
		popup().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		// The pick must be an ACTION_GET_CONTENT intent; the result returns RESULT_OK with a file
		// Uri to the copied image, as a gallery would.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("album.png"))));
	}

	/** The user takes a photo with the camera the screen opened: the camera writes the asked file. */
	private static void camera(Activity a) throws Exception {
		popup().findViewById(R.id.btn_take_photo).performClick();
		Intent take = shadowOf(a).getNextStartedActivity();
		// The screen names its target file in EXTRA_OUTPUT; the test writes the image there and
		// returns RESULT_OK with no data intent, so the screen has to load the file it asked for.
		Uri out = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(photo("camera.png").toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(take, Activity.RESULT_OK, null);
	}

	/** The image view shows a photo, not the 48-pixel-wide placeholder. */
	private static boolean hasPhoto(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth() != 48;
	}

	private JsonObject car(String carNo) {
		// Matches carNo against the full plate, prefix plus typed part, e.g. 苏A66666; a null
		// result means the car is gone.
		return server.store.find("cars", "carNo", carNo);
	}

	private static String str(JsonObject o, String key) {
		// Missing keys and JSON nulls both give null, and other values come back as strings, so
		// tests compare every stored field as text.
		return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
	}

	/** The user taps a field; Robolectric's Activity.getCurrentFocus answers what the test says has focus. */
	private static void focus(Activity a, View field) {
		// Both steps are needed: requestFocus changes the view's own focus state, while
		// setCurrentFocus changes only what getCurrentFocus reports.
		assertTrue(field.requestFocus());
		shadowOf(a).setCurrentFocus(field);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, meta state 0; the event goes straight to the
		// view's dispatch, with no window hit-testing.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Fills the add-car form as a user does: plate prefix popup, plate keyboard, type, length, weight. */
	private static void fillCar(AddCarActivity add, String prefix, String plate) {
		EditText number = (EditText) add.findViewById(R.id.editText1);
		// The plate field gets focus before the prefix and keyboard steps, as a user's tap on it
		// would.
		focus(add, number);
		add.findViewById(R.id.carnum_select).performClick();
		// The prefix picked here, e.g. 苏, is not typed into the field; the stored carNo later
		// joins it with the typed part.
		tap((AdapterView<?>) popup().findViewById(R.id.pop_grid), prefix);
		// A touch down on the field brings up the custom KeyboardView; key coordinates mean
		// nothing until it is laid out, hence the wait for a non-zero width.
		touch(number, MotionEvent.ACTION_DOWN, 1, 1);
		KeyboardView keyboard = (KeyboardView) add.findViewById(R.id.keyboard_view);
		assertTrue(Host.waitFor(() -> keyboard.getWidth() > 0));
		// Each character is typed by sending down then up at the centre of every key whose first
		// code equals it, e.g. 'A' at x + width/2, y + height/2; a character with no key types
		// nothing and the assertEquals below fails.
		for (char ch : plate.toCharArray()) {
			for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
				if (key.codes[0] == ch) {
					touch(keyboard, MotionEvent.ACTION_DOWN, key.x + key.width / 2f, key.y + key.height / 2f);
					touch(keyboard, MotionEvent.ACTION_UP, key.x + key.width / 2f, key.y + key.height / 2f);
				}
			}
		}
		// The field holds only the typed part, without the prefix.
		assertEquals(plate, number.getText().toString());
		add.findViewById(R.id.login_rl1).performClick();
		// 高栏 from the type grid and 6.8米 from the length grid are what the first test later finds
		// as carTypeCode 02 and carLength 6.8.
		tap((AdapterView<?>) popup().findViewById(R.id.pop_grid), "高栏");
		add.findViewById(R.id.login_rl2).performClick();
		tap((AdapterView<?>) popup().findViewById(R.id.pop_grid), "6.8米");
		// The weight row is clicked before the text is set; the value 12 is later stored as 12.0.
		add.findViewById(R.id.weigh_lin).performClick();
		((EditText) add.findViewById(R.id.car_weigh)).setText("12");
	}

	// ---- 1. my cars

	@Test
	public void myCarsListAndAddACarWithBothPhotos() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.mycar).performClick();
		ShowCarActivity show = next(main, ShowCarActivity.class);
		// The seeded car 粤B12345 must be listed with its type 厢式 before anything else is checked;
		// waitFor covers the asynchronous load.
		assertTrue(Host.waitFor(() -> rows(show, R.id.listView1).contains("粤B12345")));
		assertTrue(rows(show, R.id.listView1).contains("厢式"));

		show.findViewById(R.id.show_car_image).performClick();
		AddCarActivity add = next(show, AddCarActivity.class);
		fillCar(add, "苏", "A66666");
		// The car photo comes from the album and the licence photo from the camera, so both photo
		// paths are covered by one save.
		add.findViewById(R.id.carphoto).performClick();
		album(add);
		add.findViewById(R.id.licphoto).performClick();
		camera(add);
		assertTrue(hasPhoto(add, R.id.car_imageview));
		assertTrue(hasPhoto(add, R.id.lic_imageview));

		add.findViewById(R.id.car_save).performClick();
		// The screen finishing marks the completed save; the toast is then read directly.
		assertTrue(Host.waitFor(add::isFinishing));
		assertEquals("登记成功", toast());
		JsonObject car = car("苏A66666");
		// Type, length and weight picked in fillCar arrive as stored strings, and the one licence
		// photo is stored as a one-element array.
		assertEquals("02", str(car, "carTypeCode"));
		assertEquals("6.8", str(car, "carLength"));
		assertEquals("12.0", str(car, "loadWeight"));
		assertNotNull(str(car, "carPhoto"));
		assertEquals(1, car.getAsJsonArray("drivingLicensePhoto").size());
		// The save also sends a broadcast with this action; the test looks for it among every
		// broadcast sent.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.lzz.car.back".equals(i.getAction())));
	}

	@Test
	public void editingACarChecksTheFormShowsItsPhotosAndDeletingTheLastOneOffersToAdd() throws Exception {
		// Giving the seeded car a photo name lets the edit screen load an image; otherwise
		// hasPhoto below would keep seeing the placeholder.
		car("粤B12345").addProperty("carPhoto", "banner2");
		MainActivity main = main();
		main.findViewById(R.id.mycar).performClick();
		ShowCarActivity show = next(main, ShowCarActivity.class);
		assertTrue(Host.waitFor(() -> rows(show, R.id.listView1).contains("粤B12345")));
		ListView list = (ListView) show.findViewById(R.id.listView1);
		// Clicking show_car_rel in row 0 opens the editor for that car.
		list.getAdapter().getView(0, null, list).findViewById(R.id.show_car_rel).performClick();
		AddCarActivity edit = next(show, AddCarActivity.class);
		assertTrue(screen(edit).contains("编辑车辆"));
		// In edit mode the plate field shows only the part after the prefix, and the weight field
		// shows the stored 15 with 吨 appended.
		assertEquals("B12345", ((EditText) edit.findViewById(R.id.editText1)).getText().toString());
		assertEquals("15吨", ((EditText) edit.findViewById(R.id.car_weigh)).getText().toString());
		assertTrue(Host.waitFor(() -> hasPhoto(edit, R.id.car_imageview)));
		focus(edit, edit.findViewById(R.id.editText1));
		edit.findViewById(R.id.carphoto).performClick();
		// With a photo present, tapping the car photo offers a show-big-image entry in its popup.
		assertNotNull(popup().findViewById(R.id.shoew_big_img));

		EditText weight = (EditText) edit.findViewById(R.id.car_weigh);
		// An empty weight gives a toast and 1000 an alert with the 999.9 limit; neither reaches
		// the server, so the stored weight stays 15.0.
		weight.setText("");
		edit.findViewById(R.id.car_save).performClick();
		assertEquals("载重不能为空", toast());
		weight.setText("1000");
		edit.findViewById(R.id.car_save).performClick();
		assertEquals("载重最大为999.9吨", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("15.0", str(car("粤B12345"), "loadWeight"));
		weight.setText("20");
		edit.findViewById(R.id.car_save).performClick();
		assertTrue(Host.waitFor(edit::isFinishing));
		assertEquals("修改成功", toast());
		assertEquals("20.0", str(car("粤B12345"), "loadWeight"));
		// The edit updates the record in place, so the store still holds one car.
		assertEquals(1, server.store.list("cars").size());

		// The same list is reused after the editor finished; row 0 still opens the same car.
		list.getAdapter().getView(0, null, list).findViewById(R.id.show_car_rel).performClick();
		AddCarActivity again = next(show, AddCarActivity.class);
		again.findViewById(R.id.car_delete).performClick();
		dialog().findViewById(R.id.dialog_confirm).performClick();
		assertTrue(Host.waitFor(again::isFinishing));
		assertNull(car("粤B12345"));
		// Deleting the car also changes the car source that referred to it (7201) to status 4, the
		// same status a closed source gets in the next test.
		assertEquals("4", str(server.store.find("carSources", "carSourceId", "7201"), "status"));

		ShowCarActivity empty = open(ShowCarActivity.class, new Intent(main, ShowCarActivity.class));
		// With no cars left, the list screen pops the message dialog; confirming starts a screen
		// with mainToaddcar set to 3.
		assertTrue(Host.waitFor(() -> dialog() != null));
		dialog().findViewById(R.id.dialog_confirm).performClick();
		assertEquals("3", shadowOf(empty).getNextStartedActivity().getStringExtra("mainToaddcar"));
	}

	// ---- 2. car sources

	/** Picks the car in SelectCarNumActivity, started for result by the publish screen. */
	private static void pickCar(Activity publish) {
		publish.findViewById(R.id.tv_backcar_no).performClick();
		// The picker is started for result, so its intent comes from
		// getNextStartedActivityForResult rather than getNextStartedActivity.
		Intent intent = shadowOf(publish).getNextStartedActivityForResult().intent;
		assertEquals(SelectCarNumActivity.class.getName(), intent.getComponent().getClassName());
		SelectCarNumActivity select = open(SelectCarNumActivity.class, intent);
		// Waits for either a loaded list or a message dialog, since a driver with no car to offer
		// gets the dialog instead.
		assertTrue(Host.waitFor(() -> ((ListView) select.findViewById(R.id.selectcar_listView)).getAdapter() != null
				|| dialog() != null));
		ListView cars = (ListView) select.findViewById(R.id.selectcar_listView);
		// Only with a list is row 0's checkbox clicked and the picker's own result code and intent
		// fed back to the publish screen; otherwise nothing is picked.
		if (cars.getAdapter() != null) {
			cars.getAdapter().getView(0, null, cars).findViewById(R.id.checkBox1).performClick();
			shadowOf(publish).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		}
	}

	private static void contact(Activity publish, String name) {
		((EditText) publish.findViewById(R.id.option_persion)).setText(name);
		((EditText) publish.findViewById(R.id.options_phone)).setText("13800000001");
	}

	private JsonObject openSource(String type) {
		// Returns the first source of this sourceType whose status is 3, or null; 3 is the status
		// a publish or republish leaves, as the republish test checks.
		for (JsonObject o : server.store.where("carSources", "sourceType", type)) {
			if ("3".equals(str(o, "status"))) {
				return o;
			}
		}
		return null;
	}

	@Test
	public void carSourcesListAndPublishWithCitiesAndAPickedCar() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.options).performClick();
		OptionsActivity options = next(main, OptionsActivity.class);
		// The seeded source must show both its closed state and its route text before publishing
		// starts.
		assertTrue(Host.waitFor(() -> rows(options, R.id.options_listView).contains("已关闭")));
		assertTrue(rows(options, R.id.options_listView).contains("广东-深圳-南山区-->广东-广州-天河区"));

		options.findViewById(R.id.options_add).performClick();
		PublishOptionsActivity publish = next(options, PublishOptionsActivity.class);
		publish.findViewById(R.id.backcar_start).performClick();
		city("广东", "深圳", "南山区");
		publish.findViewById(R.id.backcar_end).performClick();
		city("江苏", "南京", "玄武区");
		pickCar(publish);
		// pickCar put the seeded plate into the car label.
		assertEquals("粤B12345", ((TextView) publish.findViewById(R.id.tv_backcar_no)).getText().toString());
		contact(publish, "张三");
		publish.findViewById(R.id.backcar_button1).performClick();
		assertTrue(Host.waitFor(publish::isFinishing));
		JsonObject src = openSource("01");
		assertEquals("440305", str(src, "fromTCode"));
		assertEquals("320102", str(src, "toTCode"));
		assertEquals("5001", str(src, "carId"));
		assertEquals("张三", str(src, "linkMan"));
		// The generated text joins start and end with --> and appends the car's length and type,
		// here 9.6米 and 厢式 of the seeded car.
		assertTrue(str(src, "infoContent").startsWith("广东-深圳-南山区-->江苏-南京-玄武区，有9.6米的厢式，求货"));
	}

	/** Opens the first of the driver's published car sources from the "my" tab. */
	private static UpdateBackCarActivity firstBackCar(MainActivity main) {
		myTab(main, R.id.my_backhaul).performClick();
		BackhaulActivity backhaul = next(main, BackhaulActivity.class);
		// Waits until the list shows a published entry, then opens row 0, the source whose
		// publishId 7211 the following tests check in the store.
		assertTrue(Host.waitFor(() -> rows(backhaul, R.id.backhaul_listView).contains("已发布")));
		ListView list = (ListView) backhaul.findViewById(R.id.backhaul_listView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.backcar_layout).performClick();
		return next(backhaul, UpdateBackCarActivity.class);
	}

	@Test
	public void backCarIsClosedRepublishedWithItsTextAndCodesThenDeleted() throws Exception {
		MainActivity main = main();
		UpdateBackCarActivity close = firstBackCar(main);
		// backcar_button2 closes the source, and the server marks it status 4.
		close.findViewById(R.id.backcar_button2).performClick();
		assertTrue(Host.waitFor(close::isFinishing));
		assertEquals("4", str(server.store.find("carSources", "publishId", "7211"), "status"));

		// A fresh BackhaulActivity reloads the list, which must now show the closed state.
		BackhaulActivity again = open(BackhaulActivity.class, new Intent(main, BackhaulActivity.class));
		assertTrue(Host.waitFor(() -> rows(again, R.id.backhaul_listView).contains("已关闭")));
		ListView list = (ListView) again.findViewById(R.id.backhaul_listView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.backcar_layout).performClick();
		UpdateBackCarActivity republish = next(again, UpdateBackCarActivity.class);
		// Only the end city and contact change before backcar_button3 republishes; the record
		// keeps its publishId and returns to status 3 with its text rebuilt.
		republish.findViewById(R.id.backcar_end).performClick();
		city("广东", "广州", "天河区");
		contact(republish, "李四");
		republish.findViewById(R.id.backcar_button3).performClick();
		assertTrue(Host.waitFor(republish::isFinishing));
		JsonObject src = server.store.find("carSources", "publishId", "7211");
		assertEquals("3", str(src, "status"));
		assertEquals("02", str(src, "sourceType"));
		assertEquals("李四", str(src, "linkMan"));
		assertEquals("广东-广州-天河区", str(src, "toPlace"));
		assertEquals("440106", str(src, "toTCode"));
		assertTrue(str(src, "infoContent").contains("-->广东-广州-天河区"));
		// Unlike the type 01 text checked earlier, this type 02 text ends with an extra sentence
		// after 求货.
		assertTrue(str(src, "infoContent").endsWith("-->广东-广州-天河区，有9.6米的厢式，求货，回程车价格优惠。"));

		list.getAdapter().getView(0, null, list).findViewById(R.id.backcar_layout).performClick();
		UpdateBackCarActivity delete = next(again, UpdateBackCarActivity.class);
		// Deleting asks in the message dialog; after confirming, the record leaves the store
		// entirely, unlike closing.
		delete.findViewById(R.id.options_delete).performClick();
		dialog().findViewById(R.id.dialog_confirm).performClick();
		assertTrue(Host.waitFor(delete::isFinishing));
		assertNull(server.store.find("carSources", "publishId", "7211"));
	}

	@Test
	public void withoutACarTheDriverAddsOneFirstThenPublishesBothKinds() throws Exception {
		// The seeded car and every car source are removed, so the driver starts with neither.
		server.store.list("cars").remove(car("粤B12345"));
		server.store.root.remove("carSources");
		MainActivity main = main();
		main.findViewById(R.id.options).performClick();
		OptionsActivity options = next(main, OptionsActivity.class);
		assertTrue(Host.waitFor(() -> dialog() != null));
		// The options screen asks for a car first; confirming opens AddCarActivity.
		assertTrue(((TextView) dialog().findViewById(R.id.dialog_message)).getText().toString().contains("请先添加车辆"));
		dialog().findViewById(R.id.dialog_confirm).performClick();
		AddCarActivity add = next(options, AddCarActivity.class);
		fillCar(add, "京", "C88888");
		add.findViewById(R.id.car_save).performClick();
		assertTrue(Host.waitFor(add::isFinishing));
		// After saving, the add screen goes on to the publish screen.
		PublishOptionsActivity publish = next(add, PublishOptionsActivity.class);

		publish.findViewById(R.id.backcar_start).performClick();
		// With two names the second list's entry is the last pick, e.g. 海淀区 under 北京.
		city("北京", "海淀区");
		publish.findViewById(R.id.backcar_end).performClick();
		city("上海", "浦东新区");
		contact(publish, "张三");
		// Publishing without a picked car only toasts, and nothing is stored.
		publish.findViewById(R.id.backcar_button1).performClick();
		toast("请选择车辆");
		assertNull(openSource("01"));
		pickCar(publish);
		publish.findViewById(R.id.backcar_button1).performClick();
		assertTrue(Host.waitFor(publish::isFinishing));
		// The new source refers to the new car's id, and finishing the publish screen starts
		// MainActivity.
		assertEquals(str(car("京C88888"), "id"), str(openSource("01"), "carId"));
		assertEquals(MainActivity.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());

		PublishBackCarActivity back = open(PublishBackCarActivity.class, new Intent(main, PublishBackCarActivity.class));
		// pickCar must find a list here, so no message dialog may be showing.
		pickCar(back);
		assertNull(dialog());
		assertEquals("京C88888", ((TextView) back.findViewById(R.id.tv_backcar_no)).getText().toString());
		back.findViewById(R.id.backcar_start).performClick();
		city("上海", "黄浦区");
		back.findViewById(R.id.backcar_end).performClick();
		city("北京", "朝阳区");
		contact(back, "张三");
		back.findViewById(R.id.backcar_button1).performClick();
		assertTrue(Host.waitFor(back::isFinishing));
		// The end city's code for this type 02 source is stored in toCCode.
		assertEquals("110105", str(openSource("02"), "toCCode"));

		PublishOptionsActivity twice = open(PublishOptionsActivity.class, new Intent(main, PublishOptionsActivity.class));
		// A second type 01 publish gets no car list: pickCar meets the message dialog, and nothing
		// is picked.
		pickCar(twice);
		assertTrue(((TextView) dialog().findViewById(R.id.dialog_message)).getText().toString().contains("没有可供发布的车辆"));
	}

	// ---- 3. often-run cities

	private RunCityActivity runCities() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.run_city).performClick();
		RunCityActivity run = next(main, RunCityActivity.class);
		View grid = run.findViewById(R.id.gridView2);
		// The grid is ready once its 添加 cell is drawn.
		assertTrue(Host.waitFor(() -> Host.screenText(grid).contains("添加")));
		return run;
	}

	private static void tapCell(RunCityActivity run, String text) {
		tap((AdapterView<?>) run.findViewById(R.id.gridView2), text);
		// A short settle follows each tap so the popup or request it triggers has started before
		// the next step.
		Host.settle(50);
	}

	private void addCity(RunCityActivity run, String code, String... names) {
		tapCell(run, "添加");
		city(names);
		// The grid shows the city when 全市 was picked and the district otherwise: 江苏/南京/全市 shows
		// 南京, 上海/徐汇区 shows 徐汇区.
		String shown = names[names.length - 1].equals("全市") ? names[names.length - 2] : names[names.length - 1];
		// Waits for both the stored record with that code and the new name directly before the add
		// cell, i.e. appended last.
		assertTrue(Host.waitFor(() -> server.store.find("runCities", "cityCode", code) != null
				&& screen(run).contains(shown + "\n添加")));
	}

	@Test
	public void runCitiesShowAddAWholeCityAndDelete() throws Exception {
		RunCityActivity run = runCities();
		// The two seeded cities appear in order, followed by the add cell.
		assertTrue(screen(run).contains("深圳\n海淀区\n添加"));
		addCity(run, "320100", "江苏", "南京", "全市");
		assertEquals("", str(server.store.find("runCities", "cityCode", "320100"), "areaCode"));
		// Tapping an existing city deletes it, here record 7301 shown as 深圳, leaving two of the
		// three.
		tapCell(run, "深圳");
		assertTrue(Host.waitFor(() -> !screen(run).contains("深圳")));
		assertNull(server.store.find("runCities", "runCityId", "7301"));
		assertEquals(2, server.store.list("runCities").size());
	}

	@Test
	public void aDuplicateCityIsRefusedAndASixthCannotBeAdded() throws Exception {
		RunCityActivity run = runCities();
		tapCell(run, "添加");
		// Both a whole city and a single district already listed are refused with the same toast,
		// and the store keeps two.
		city("广东", "深圳", "全市");
		toast("该城市已存在");
		tapCell(run, "添加");
		city("北京", "海淀区");
		toast("该城市已存在");
		assertEquals(2, server.store.list("runCities").size());

		// Three more cities make five; then the add tap alone yields the limit toast, and the
		// count stays five.
		addCity(run, "310104", "上海", "徐汇区");
		addCity(run, "320500", "江苏", "苏州", "全市");
		addCity(run, "440100", "广东", "广州", "全市");
		assertEquals(5, server.store.list("runCities").size());
		tapCell(run, "添加");
		toast("最多五条");
		assertEquals(5, server.store.list("runCities").size());
	}

	// ---- 4. real-name verification

	private ApproveActivity approve(MainActivity main) {
		myTab(main, R.id.my_approve).performClick();
		ApproveActivity approve = next(main, ApproveActivity.class);
		// The title carries the bracketed status once the verification state has loaded.
		assertTrue(Host.waitFor(() -> screen(approve).contains("实名认证(")));
		return approve;
	}

	@Test
	public void verificationSendsBothPhotosAndGoesInReview() throws Exception {
		MainActivity main = main();
		ApproveActivity approve = approve(main);
		assertTrue(screen(approve).contains("实名认证(未认证)"));
		// Saving checks the ID card photo first, then the driving licence photo, each with its own
		// toast; only with both (album, then camera) does the request go through.
		approve.findViewById(R.id.approve_save).performClick();
		assertEquals("请上传身份证", toast());
		approve.findViewById(R.id.approve_camera).performClick();
		album(approve);
		assertTrue(hasPhoto(approve, R.id.approve_img));
		approve.findViewById(R.id.approve_save).performClick();
		assertEquals("请上传驾驶证", toast());
		approve.findViewById(R.id.approve_camera2).performClick();
		camera(approve);
		assertTrue(hasPhoto(approve, R.id.approve_img2));
		approve.findViewById(R.id.approve_save).performClick();
		assertTrue(Host.waitFor(approve::isFinishing));
		assertEquals("申请成功", toast());
		// The server records authStatus 1 for the user, and a newly opened main screen shows 认证中
		// on the my tab.
		assertEquals("1", str(server.store.find("auths", "userId", "1001"), "authStatus"));
		TextView auth = (TextView) myTab(open(MainActivity.class, null), R.id.my_auth);
		assertEquals("认证中", auth.getText().toString());

		ApproveActivity review = approve(main);
		assertTrue(screen(review).contains("实名认证(认证中)"));
		// Reopening shows the review state: the approve_lin row is hidden and both stored photos
		// load into their views.
		assertEquals(View.GONE, review.findViewById(R.id.approve_lin).getVisibility());
		assertTrue(Host.waitFor(() -> hasPhoto(review, R.id.approve_img) && hasPhoto(review, R.id.approve_img2)));
	}

	// ---- 5. deleting a car source the server no longer has, and a weight that is no number

	@Test
	public void deletingAGoneCarSourceSaysWhyAndABareDecimalPointWeightIsRefused() throws Exception {
		MainActivity main = main();
		UpdateBackCarActivity delete = firstBackCar(main);
		// The source is opened first and then every stored source dropped, so the delete request
		// finds nothing; the screen toasts the reason and the confirm dialog closes.
		server.store.root.remove("carSources");
		delete.findViewById(R.id.options_delete).performClick();
		dialog().findViewById(R.id.dialog_confirm).performClick();
		toast("车源不存在");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ShowCarActivity show = open(ShowCarActivity.class, new Intent(main, ShowCarActivity.class));
		assertTrue(Host.waitFor(() -> rows(show, R.id.listView1).contains("粤B12345")));
		ListView cars = (ListView) show.findViewById(R.id.listView1);
		cars.getAdapter().getView(0, null, cars).findViewById(R.id.show_car_rel).performClick();
		AddCarActivity edit = next(show, AddCarActivity.class);
		((EditText) edit.findViewById(R.id.car_weigh)).setText(".");
		// A lone decimal point is not empty but is no number, and gets its own toast.
		edit.findViewById(R.id.car_save).performClick();
		assertEquals("载重输入错误", toast());
	}
}
