/*
 * Robolectric tests that drive the account screens end to end: each test opens activities, types
 * into fields and clicks, then checks toasts, started intents, SharedPreferences and the records
 * in server.store. The helpers share one flow: click lets Host settle after each tap, started
 * drains the application's queue of started activities up to one of the wanted type, and shows,
 * toast and loggedIn wait for the app before asserting, so checks do not run ahead of replies.
 * locate, login, open and server are inherited from StubTest; tests that register or log in call
 * locate or login first, and registerChecksTheFormTheLocationAndATakenNumber shows that
 * registering before locate is refused.
 */
package com.meldaria.freight.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.freight.driver.fragment.My_fragment;
import com.meldaria.freight.driver.fragment.WaybiShipper_fragment;
import com.meldaria.freight.driver.util.MD5;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.SelectPicPopupWindow;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.stub.Host;
import com.meldaria.freight.stub.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Login, login by code, register, complete details, the "my" tab, profile and settings. */
public class AccountTest extends StubTest {

	/**
	 * The application under test; intent queues, preferences and file checks all go through it, so
	 * what the app writes is visible here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The next activity the app started of the given type (others before it are skipped). */
	private Intent started(Class<?> type) {
		Intent intent;
		// Each getNextStartedActivity call removes the intent from the queue, so skipped intents
		// are gone for later calls; e.g. with queue [LoginActivity, MainActivity],
		// started(MainActivity) consumes both and a following started(LoginActivity) returns null.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			if (type.getName().equals(intent.getComponent().getClassName()))
				return intent;
		// Null when the queue empties first; tests either assert non-null or hand the result
		// straight to open.
		return null;
	}

	private Intent intent(Class<?> type) {
		// An explicit intent for opening a screen directly instead of through navigation.
		return new Intent(app, type);
	}

	private static void type(Activity a, int id, String text) {
		// Gives the field focus both on the view and in the activity's shadow before replacing its
		// whole text, so code that reads the currently focused view finds this field.
		a.findViewById(id).requestFocus();
		shadowOf(a).setCurrentFocus(a.findViewById(id));
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// Host.settle(50) runs after each tap so work the click posts gets a chance to run before
		// the next step.
		a.findViewById(id).performClick();
		Host.settle(50);
	}

	private static String screen(Activity a) {
		// Flattens the visible view tree to text via Host.screenText; inOrder splits it on
		// newlines.
		return Host.screenText(a.getWindow().getDecorView());
	}

	private SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE; the names passed are files such as userinfo,
		// Remember_pwd, islogin and address that the tests read after the app writes them.
		return app.getSharedPreferences(name, 0);
	}

	private static boolean toast(String text) {
		// Only the latest toast counts, so a message equal to an earlier one matches at once
		// unless ShadowToast.reset was called first.
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// If the wait ends without a match, this fails showing the actual latest toast; the true
		// return only lets callers write assertTrue(toast(...)).
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		return true;
	}

	/** Waits until the screen shows these lines in this order (others may come between); fails with the screen. */
	private static void shows(Activity a, String... lines) {
		Host.waitFor(() -> inOrder(screen(a), lines));
		// The assert repeats the check with the current screen text as its message, so a failed
		// wait shows what was on screen.
		assertTrue(screen(a), inOrder(screen(a), lines));
	}

	/**
	 * Matches whole lines and looks for each wanted line after the previous match; e.g. screen
	 * "a\nb\nc" with lines (a, c) gives true, with (c, a) false since nothing follows c, and a
	 * wanted line listed twice needs two separate screen lines.
	 */
	private static boolean inOrder(String screen, String... lines) {
		List<String> rest = Arrays.asList(screen.split("\n"));
		for (String line : lines) {
			int i = rest.indexOf(line);
			if (i < 0)
				return false;
			// Keeps only the lines after the match, so one screen line cannot satisfy two wanted
			// lines and order is enforced.
			rest = rest.subList(i + 1, rest.size());
		}
		return true;
	}

	/** Asks for a code on the screen and returns the one the stub's SMS gateway logged for the number. */
	private static String smsCode(Activity a, String mobile) {
		// Clears earlier log lines so a code from a previous request for the same number is not
		// picked up.
		Store.logged.clear();
		click(a, R.id.resgiter_btn_ver);
		assertTrue(Host.waitFor(() -> Store.logged.stream().anyMatch(l -> l.startsWith("SMS to " + mobile + ": "))));
		String line = Store.logged.stream().filter(l -> l.startsWith("SMS to " + mobile + ": ")).findFirst().get();
		// The logged line reads "SMS to <mobile>: <code>", so the code is everything after the
		// first ": ".
		return line.substring(line.indexOf(": ") + 2);
	}

	private void loggedIn() {
		// The failure message carries the latest toast, so a refusal the app showed appears in the
		// report.
		assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), Host.waitFor(() -> NetWorkUtils.isLogin(app)));
	}

	/** Opens a screen from the "my" tab, as a user does. */
	private <T extends Activity> T fromMyTab(int row, Class<T> type) {
		MainActivity main = open(MainActivity.class, intent(MainActivity.class));
		click(main, R.id.tabbar_my);
		click(main, row);
		// started skips any other queued activities up to the wanted screen, and open builds that
		// screen from the intent the row fired.
		return open(type, started(type));
	}

	private static boolean loading() {
		// True while the most recent dialog is still showing; tests use it to check that a request
		// closes its progress dialog, including after a failure.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void passwordLoginFromTheWaybillTabSavesTheUserAndGoesHome() throws Exception {
		locate();
		MainActivity main = open(MainActivity.class, intent(MainActivity.class));
		// Opening the waybill tab while logged out is expected to start LoginActivity.
		click(main, R.id.tabbar_waybi);
		LoginActivity login = open(LoginActivity.class, started(LoginActivity.class));
		type(login, R.id.login_number, "13800000001");
		type(login, R.id.login_pwd, "123456");
		// Ticking remember is what makes Remember_pwd hold the flag and number checked below.
		click(login, R.id.login_remember);
		click(login, R.id.login_btn);
		loggedIn();
		assertEquals("1001", prefs("userinfo").getString("userId", ""));
		assertEquals("张师傅", prefs("userinfo").getString("nickName", ""));
		assertEquals("200", prefs("userinfo").getString("accountScore", ""));
		assertEquals("1", prefs("userinfo").getString("favoriteCount", ""));
		assertTrue(prefs("Remember_pwd").getBoolean("isRemember", false));
		assertEquals("13800000001", prefs("Remember_pwd").getString("Remember_name", ""));
		// The login is announced by a broadcast with action UrlPath.LOGINBACK.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> UrlPath.LOGINBACK.equals(i.getAction())));
		// Waits until server.store holds a locations record for user 1001, which follows the login
		// rather than arriving with it.
		assertTrue(Host.waitFor(() -> server.store.where("locations", "userId", "1001").size() > 0));
		assertNotNull(started(MainActivity.class));
		assertTrue(login.isFinishing());
		// A fresh LoginActivity comes up with the remembered number already filled in.
		assertEquals("13800000001", ((EditText) open(LoginActivity.class, intent(LoginActivity.class))
				.findViewById(R.id.login_number)).getText().toString());
	}

	@Test
	public void codeLoginLogsANewDriverInAndAsksForDetails() throws Exception {
		locate();
		LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class));
		click(login, R.id.login_toNoPasswod);
		NoPasswodActivity code = open(NoPasswodActivity.class, started(NoPasswodActivity.class));
		type(code, R.id.login_number, "13700000007");
		// The code is requested after the number is typed, since smsCode looks the code up by that
		// number.
		type(code, R.id.resgiter_ver, smsCode(code, "13700000007"));
		click(code, R.id.login_btn);
		loggedIn();
		JsonObject user = server.store.find("users", "accountName", "13700000007");
		assertEquals(Store.str(user, "userId"), NetWorkUtils.getuserID(app));
		// A new account has isJumpPage "1", which sends it on to FillInforActivity.
		assertEquals("1", prefs("userinfo").getString("isJumpPage", ""));
		assertNotNull(started(FillInforActivity.class));
	}

	@Test
	public void registerShowsTheAgreementThenRegistersAndLogsIn() throws Exception {
		locate();
		LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class));
		click(login, R.id.login_toResgiter);
		ResgiterActivity reg = open(ResgiterActivity.class, started(ResgiterActivity.class));
		// The agreement link opens IntegrationRuleActivity, whose WebView loads the register
		// service page.
		click(reg, R.id.resgiter_text);
		IntegrationRuleActivity page = open(IntegrationRuleActivity.class, started(IntegrationRuleActivity.class));
		shows(page, "服务协议");
		assertTrue(shadowOf((WebView) page.findViewById(R.id.rule_web)).getLastLoadedUrl().endsWith("/page/jsp/register_service.jsp"));

		type(reg, R.id.resgiter_number, "13700000008");
		type(reg, R.id.resgiter_pwd, "654321");
		type(reg, R.id.resgiter_ver, smsCode(reg, "13700000008"));
		click(reg, R.id.resgiter_btn);
		loggedIn();
		assertTrue(toast("注册,登陆成功"));
		JsonObject user = server.store.find("users", "accountName", "13700000008");
		// The stored password is the lower-case MD5 of the typed one, and registerPCode equals
		// cityPCode from the address preferences.
		assertEquals(MD5.GetMD5Code("654321").toLowerCase(), Store.str(user, "password"));
		assertEquals(prefs("address").getString("cityPCode", ""), Store.str(user, "registerPCode"));
		assertEquals(Store.str(user, "userId"), NetWorkUtils.getuserID(app));
		assertNotNull(started(FillInforActivity.class));
		// No progress dialog may stay open after a successful register.
		assertFalse(loading());
	}

	@Test
	public void completingTheDetailsSavesThemAndAsksForACarWhenThereIsNone() throws Exception {
		// Forces user 1001 onto the details step and removes its only car, so saving the details
		// leads to AddCarActivity.
		server.store.user("1001").addProperty("isJumpPage", "1");
		server.store.list("cars").remove(server.store.find("cars", "userId", "1001"));
		locate();
		LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class));
		type(login, R.id.login_number, "13800000001");
		type(login, R.id.login_pwd, "123456");
		click(login, R.id.login_btn);
		loggedIn();
		FillInforActivity fill = open(FillInforActivity.class, started(FillInforActivity.class));
		shows(fill, "张师傅", "13800000001");
		type(fill, R.id.edi_person_name, "张大师傅");
		type(fill, R.id.edi_person_QQ, "12345");
		click(fill, R.id.btn_infosure);
		assertTrue(Host.waitFor(() -> fill.isFinishing()));
		Intent add = started(AddCarActivity.class);
		assertEquals("1", add.getStringExtra("logintoadd"));
		JsonObject user = server.store.user("1001");
		assertEquals("张大师傅", Store.str(user, "nickName"));
		assertEquals("12345", Store.str(user, "QQ"));
		// Both server.store and the local prefs now hold isJumpPage "0", switching off the "1"
		// that opened this screen.
		assertEquals("0", Store.str(user, "isJumpPage"));
		assertEquals("0", prefs("userinfo").getString("isJumpPage", ""));
	}

	@Test
	public void myTabOffersLoginThenShowsTheUserAndOpensItsScreens() throws Exception {
		// Gives user 1001 a head image reference so the tab has a picture to fetch into the app's
		// external image folder as <name>.jpg.
		JsonArray head = new JsonArray();
		head.add("head1002");
		server.store.user("1001").add("headImage", head);
		locate();
		MainActivity main = open(MainActivity.class, intent(MainActivity.class));
		click(main, R.id.tabbar_my);
		shows(main, "未登录", "登录/注册");
		click(main, R.id.my_login);
		assertNotNull(started(LoginActivity.class));

		login();
		// Order matters to shows: name, mobile, auth text, money, score and then the counts, with
		// "1" needed on two separate screen lines.
		shows(main, "张师傅", "13800000001", "未认证", "0.00元", "200", "1", "2", "1");
		assertTrue(Host.waitFor(() -> new File(app.getExternalFilesDir("image"), "head1002.jpg").length() > 0));

		// rows and screens are parallel arrays; clicking the row at each index must start the
		// screen at the same index.
		int[] rows = { R.id.my_head_layout, R.id.my_approve, R.id.my_moey, R.id.my_integral, R.id.my_backhaul,
				R.id.my_share, R.id.my_setting };
		Class<?>[] screens = { PersonalinfoActivity.class, ApproveActivity.class, MoeyActivity.class,
				IntegralShopActivity.class, BackhaulActivity.class, ShareActivity.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(main, rows[i]);
			assertNotNull(screens[i].getSimpleName(), started(screens[i]));
		}
		// The shipper row stays inside My_fragment, nesting WaybiShipper_fragment in
		// my_shipper_container instead of starting an activity.
		click(main, R.id.my_shipper);
		Fragment my = main.getSupportFragmentManager().findFragmentById(R.id.lin_fragment);
		assertTrue(my instanceof My_fragment);
		assertTrue(my.getChildFragmentManager().findFragmentById(R.id.my_shipper_container) instanceof WaybiShipper_fragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_shipper_layout).getVisibility());
		// Back hides the shipper view again so my_content is visible.
		click(main, R.id.my_shipper_back);
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_content).getVisibility());
	}

	private File picture(String name) throws Exception {
		// Writes a real 40x30 PNG into the cache dir, giving the picture flows a decodable file.
		File file = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Opens the camera/album window from the view and picks the item; returns the request the app started. */
	private Intent pick(PersonalinfoActivity info, int view, int item) {
		click(info, view);
		// The chooser must be a showing SelectPicPopupWindow; the item click inside it fires the
		// for-result request returned below.
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu instanceof SelectPicPopupWindow && menu.isShowing());
		menu.getContentView().findViewById(item).performClick();
		return shadowOf(info).getNextStartedActivityForResult().intent;
	}

	@Test
	public void profileShowsTheUserTakesAPhotoAndSavesItWithTheDetails() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login();
		PersonalinfoActivity info = fromMyTab(R.id.my_head_layout, PersonalinfoActivity.class);
		shows(info, "张师傅", "13800000001");
		type(info, R.id.personalinfo_name, "张大师傅");

		Intent album = pick(info, R.id.personalinfo_imgrel, R.id.btn_pick_photo);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// Answers the album request with a file Uri, as a gallery would.
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("album.png"))));
		// With a picture set, tapping the image opens a full-size preview popup; tapping its
		// background closes it.
		click(info, R.id.personalinfo_imgrel);
		PopupWindow big = shadowOf(app).getLatestPopupWindow();
		assertTrue(big.isShowing() && big.getContentView().findViewById(R.id.shoew_big_img) != null);
		big.getContentView().findViewById(R.id.popshow_rel).performClick();
		assertFalse(big.isShowing());

		Intent camera = pick(info, R.id.personalinfo_camera, R.id.btn_take_photo);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Plays the camera's part by placing a picture at the requested EXTRA_OUTPUT path and
		// replying RESULT_OK with no data.
		picture("camera.png").renameTo(new File(output.getPath()));
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);

		click(info, R.id.personalinfo_save);
		assertTrue(toast("更改信息成功"));
		JsonObject user = server.store.user("1001");
		assertEquals("张大师傅", Store.str(user, "nickName"));
		String head = user.getAsJsonArray("headImage").get(0).getAsString();
		// The saved head reference must name a non-empty file in server.store.
		byte[] photo = server.store.file(head);
		assertTrue(photo != null && photo.length > 0);
		assertTrue(info.isFinishing());

		MainActivity main = open(MainActivity.class, intent(MainActivity.class));
		click(main, R.id.tabbar_my);
		shows(main, "张大师傅", "13800000001");
		// The tab fetches the new head image; a local file of the same length as the stored upload
		// shows it arrived.
		assertTrue(Host.waitFor(() -> new File(app.getExternalFilesDir("image"), head + ".jpg").length() == photo.length));
	}

	@Test
	public void settingsShowTheVersionAndAboutPageTakeFeedbackAndLogOut() throws Exception {
		login();
		SettingActivity set = fromMyTab(R.id.my_setting, SettingActivity.class);
		shows(set, "当前版本", NetWorkUtils.getVersion(app), "检查更新");
		click(set, R.id.Aboutus);
		IntegrationRuleActivity about = open(IntegrationRuleActivity.class, started(IntegrationRuleActivity.class));
		shows(about, "关于我们");
		assertTrue(shadowOf((WebView) about.findViewById(R.id.rule_web)).getLastLoadedUrl().endsWith("/page/jsp/about_us.jsp"));

		click(set, R.id.feedback);
		FeedBackActivity feedback = open(FeedBackActivity.class, started(FeedBackActivity.class));
		// Waits for the screen's opening dialog to close before interacting with it.
		assertTrue(Host.waitFor(() -> !loading()));
		click(feedback, R.id.feedback_save);
		assertTrue(toast("请输入您的建议"));
		type(feedback, R.id.idea, "希望增加夜间模式");
		// The counter shows the typed length out of 200: the eight characters typed give 8/200.
		shows(feedback, "8/200");
		click(feedback, R.id.feedback_save);
		assertTrue(toast("提交成功"));
		JsonObject sent = server.store.find("feedbacks", "userId", "1001");
		assertEquals("希望增加夜间模式", Store.str(sent, "opinion"));
		assertEquals("13800000001", Store.str(sent, "userMobile"));

		click(set, R.id.btn_loginout);
		assertFalse(NetWorkUtils.isLogin(app));
		assertEquals("", NetWorkUtils.getuserID(app));
		assertTrue(set.isFinishing());
		// Once logged out, a new SettingActivity hides the logout button.
		assertEquals(View.GONE, open(SettingActivity.class, intent(SettingActivity.class)).findViewById(R.id.btn_loginout).getVisibility());
	}

	@Test
	public void changingThePasswordChecksTheOldOneAndAsksToLogInAgain() throws Exception {
		login();
		SettingActivity set = fromMyTab(R.id.my_setting, SettingActivity.class);
		click(set, R.id.sett_changepwd);
		ChangepwdActivity change = open(ChangepwdActivity.class, started(ChangepwdActivity.class));
		type(change, R.id.edi_old_pwd, "123456");
		// Checks run in order: a 4-character new password fails the 5 to 25 length rule first,
		// then with abcdef the differing confirmation abcdeg is refused.
		type(change, R.id.edi_new_pwd, "1234");
		click(change, R.id.btn_surepwd);
		assertTrue(toast("新密码位数应为5-25位"));
		type(change, R.id.edi_new_pwd, "abcdef");
		type(change, R.id.edi_sure_pwd, "abcdeg");
		click(change, R.id.btn_surepwd);
		assertTrue(toast("两次密码输入不一致"));
		type(change, R.id.edi_old_pwd, "654321");
		type(change, R.id.edi_sure_pwd, "abcdef");
		click(change, R.id.btn_surepwd);
		// Only the old password is wrong now, and the session must survive the refusal.
		assertTrue(toast("原密码错误"));
		assertTrue(NetWorkUtils.isLogin(app));

		type(change, R.id.edi_old_pwd, "123456");
		click(change, R.id.btn_surepwd);
		assertTrue(toast("修改密码成功"));
		// Success logs the user out and starts LoginActivity, where the new password is then
		// accepted.
		assertFalse(NetWorkUtils.isLogin(app));
		assertEquals("", NetWorkUtils.getuserID(app));
		LoginActivity login = open(LoginActivity.class, started(LoginActivity.class));
		type(login, R.id.login_number, "13800000001");
		type(login, R.id.login_pwd, "abcdef");
		click(login, R.id.login_btn);
		loggedIn();
	}

	@Test
	public void passwordLoginChecksTheFormShowsTheServersRefusalAndCanReturnToTheCaller() throws Exception {
		locate();
		// isFinish true makes LoginActivity just close after success instead of going home, as the
		// end of this test checks.
		LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class).putExtra("isFinish", true));
		// Ten digits, so the number is refused before the password is checked.
		type(login, R.id.login_number, "1380000000");
		click(login, R.id.login_btn);
		assertTrue(toast("手机号输入有误"));
		type(login, R.id.login_number, "13800000001");
		click(login, R.id.login_btn);
		assertTrue(toast("请输入密码"));
		type(login, R.id.login_pwd, "654321");
		click(login, R.id.login_btn);
		assertTrue(toast("用户名或密码错误"));
		assertFalse(NetWorkUtils.isLogin(app) || loading() || login.isFinishing());

		click(login, R.id.login_toNoPasswod);
		// The isFinish flag is passed on to the code-login screen.
		assertTrue(started(NoPasswodActivity.class).getBooleanExtra("isFinish", false));
		login = open(LoginActivity.class, intent(LoginActivity.class).putExtra("isFinish", true));
		type(login, R.id.login_number, "13800000001");
		type(login, R.id.login_pwd, "123456");
		click(login, R.id.login_btn);
		assertTrue(Host.waitFor(login::isFinishing));
		assertTrue(NetWorkUtils.isLogin(app));
		// Nothing else was started after the login, MainActivity included.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void codeLoginRefusesAWrongOrUsedCode() throws Exception {
		locate();
		NoPasswodActivity code = open(NoPasswodActivity.class, intent(NoPasswodActivity.class).putExtra("isFinish", true));
		type(code, R.id.login_number, "13800000001");
		String sent = smsCode(code, "13800000001");
		// Picks a code that surely differs from the one sent.
		type(code, R.id.resgiter_ver, sent.equals("000000") ? "111111" : "000000");
		click(code, R.id.login_btn);
		assertTrue(toast("验证码错误"));
		assertFalse(NetWorkUtils.isLogin(app));
		type(code, R.id.resgiter_ver, sent);
		click(code, R.id.login_btn);
		assertTrue(Host.waitFor(code::isFinishing));
		assertEquals("1001", NetWorkUtils.getuserID(app));

		// Clearing islogin logs the app out locally, so the same code can be tried again and must
		// now be refused as used.
		prefs("islogin").edit().clear().commit();
		NoPasswodActivity again = open(NoPasswodActivity.class, intent(NoPasswodActivity.class));
		type(again, R.id.login_number, "13800000001");
		type(again, R.id.resgiter_ver, sent);
		// The expected message equals the earlier toast, which toast would otherwise match at
		// once.
		ShadowToast.reset();
		click(again, R.id.login_btn);
		assertTrue(toast("验证码错误"));
		assertFalse(NetWorkUtils.isLogin(app));
	}

	@Test
	public void registerChecksTheFormTheLocationAndATakenNumber() throws Exception {
		// Opened without locate, so once the form is valid the location check is the one left to
		// fail.
		ResgiterActivity reg = open(ResgiterActivity.class, intent(ResgiterActivity.class));
		type(reg, R.id.resgiter_number, "13700000009");
		type(reg, R.id.resgiter_pwd, "1234");
		type(reg, R.id.resgiter_ver, "123456");
		click(reg, R.id.resgiter_btn);
		assertTrue(toast("密码输入有误"));
		type(reg, R.id.resgiter_pwd, "123456");
		// The agreement box starts ticked: the first click clears it and the second restores it.
		click(reg, R.id.resgiter_cb_read);
		click(reg, R.id.resgiter_btn);
		assertTrue(toast("您还未同意服务协议"));
		click(reg, R.id.resgiter_cb_read);
		click(reg, R.id.resgiter_btn);
		assertTrue(toast("定位信息有误"));
		assertFalse(loading());

		locate();
		// With a location set, the one remaining refusal is the number already registered by user
		// 1001.
		type(reg, R.id.resgiter_number, "13800000001");
		click(reg, R.id.resgiter_btn);
		assertTrue(toast("该手机号已注册"));
		assertFalse(loading() || NetWorkUtils.isLogin(app));
	}

	@Test
	public void profileThatTheServerDoesNotKnowClosesItsLoadingDialog() throws Exception {
		// Opened without logging in, so the profile fetch fails and the error toast must come with
		// the dialog closed.
		open(PersonalinfoActivity.class, intent(PersonalinfoActivity.class));
		assertTrue(toast("获取个人信息失败"));
		assertFalse(loading());
	}

	@Test
	public void completingTheDetailsWhenTheCarListFailsClosesTheLoadingDialog() throws Exception {
		// Seeds the user straight into prefs instead of logging in, so only the car-list call is
		// exercised.
		prefs("userinfo").edit().putString("userId", "1001").putString("nickName", "张师傅")
				.putString("mobilePhone", "13800000001").commit();
		// A null reply for getUserCars makes the car list fail.
		server.route("user/car/getUserCars.do", req -> null);
		FillInforActivity fill = open(FillInforActivity.class, intent(FillInforActivity.class));
		click(fill, R.id.btn_infosure);
		assertTrue(toast("数据获取失败，请稍后重试"));
		// The dialog must be closed and the screen must stay open after the failure.
		assertFalse(loading() || fill.isFinishing());
	}
}
