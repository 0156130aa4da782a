/*
 * Drives the driver app's goods screens under Robolectric against the inherited server and checks
 * both what the screens show and what lands in server.store. Each test taps views by id, then
 * follows the app's navigation by draining the application's started-activity queue with started()
 * and opening the next activity from the intent found there. List contents are compared as a
 * space-joined string of goods ids, which rows() polls for before asserting, so asynchronous loads
 * settle first. Pickers are reached through the application's latest popup window, so a picker
 * must be opened right before pickCity or pickGrid.
 */
package com.meldaria.freight.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meldaria.freight.driver.photoview.PhotoView;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.view.ComplainLineTextView;
import com.meldaria.freight.driver.vo.Goods;
import com.meldaria.freight.stub.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Goods: the find tab, recommended goods, grabbing, the detail, favourites, complaints and sharing. */
public class GoodsTest extends StubTest {

	/**
	 * Its shadow records every started activity and popup; started() reads that queue, so intents
	 * from any screen land in one place.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Joins only the rows that are Goods, in adapter order, and skips any other row kind; two
	 * goods 2006 and 2011 give "2006 2011", and an empty adapter gives "".
	 */
	private static String ids(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Goods) {
				// The separator is added only after the first id, so the string never starts or
				// ends with a space.
				out.append(out.length() == 0 ? "" : " ").append(((Goods) row).getGoodsSourceId());
			}
		}
		return out.toString();
	}

	/** Waits until the screen's goods list holds these goods, in this order. */
	private static ListView rows(Activity screen, String expected) {
		ListView list = (ListView) screen.findViewById(R.id.goods_list);
		Host.waitFor(() -> expected.equals(ids(list)));
		// Repeats the polled comparison so that a timeout fails with the expected and actual id
		// strings instead of a bare false.
		assertEquals(expected, ids(list));
		return list;
	}

	private static View row(ListView list, int position) {
		// Builds a new row view from the adapter on each call (no convert view), so it reflects
		// the adapter's data at that moment; tests that keep a returned button hold that
		// particular view.
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickRow(ListView list, int position) {
		// The position doubles as the row id.
		list.performItemClick(row(list, position), position, position);
	}

	private static TextView footer(ListView list) {
		// The footer control sits in the adapter's last row; its text and clickability show
		// whether more pages remain.
		return (TextView) row(list, list.getAdapter().getCount() - 1).findViewById(R.id.footer_click);
	}

	private static PopupWindow popup() {
		// Only the most recent popup window is reachable, so callers open a picker immediately
		// before searching it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Picks the entry with this name in one of the city picker's three lists. */
	private static void pickCity(int listId, String name) {
		// Matches the exact R.id.city_name label and clicks the first match; a missing label fails
		// the test instead of leaving the filter unchanged.
		ListView list = (ListView) popup().getContentView().findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) item.findViewById(R.id.city_name)).getText().toString())) {
				list.performItemClick(item, i, i);
				return;
			}
		}
		fail("no " + name + " in the city picker");
	}

	/** The next activity the app started that matches this class name or action (earlier ones are skipped). */
	private Intent started(String nameOrAction) {
		Intent intent;
		// Each intent read here is removed from the queue, so one skipped while searching is gone
		// for later calls.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (nameOrAction.equals(intent.getAction()) || intent.getComponent() != null
					&& nameOrAction.equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		fail("not started: " + nameOrAction);
		return null;
	}

	private static String text(Activity screen) {
		return Host.screenText(screen.getWindow().getDecorView());
	}

	private static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static Goods info(Intent intent) {
		// Both detail screens receive the tapped goods as the serializable extra "info".
		return (Goods) intent.getSerializableExtra("info");
	}

	private MainActivity main() {
		return open(MainActivity.class, null);
	}

	/** The recommended goods list, opened from the home tab. */
	private ShowGoodsActivity recommended(MainActivity main) {
		main.findViewById(R.id.nominate).performClick();
		// The started ShowGoodsActivity intent is opened by hand, so the new screen carries the
		// extras the home tile set.
		return open(ShowGoodsActivity.class, started(ShowGoodsActivity.class.getName()));
	}

	private ListView findTab(MainActivity main, String expected) {
		main.findViewById(R.id.tabbar_find).performClick();
		// The find tab's list is looked up only once it exists, so rows() never casts a missing
		// view.
		Host.waitFor(() -> main.findViewById(R.id.goods_list) != null);
		return rows(main, expected);
	}

	/** The goods tab filtered to goods leaving Beijing. */
	private ListView beijingGoods(MainActivity main) {
		// Starts from the default state that lists only 2006, then picks province 北京 with its
		// whole-province entry; the test data gives 2006 and 2011.
		findTab(main, "2006");
		main.findViewById(R.id.departure_place).performClick();
		pickCity(R.id.city_list_one, "北京");
		pickCity(R.id.city_list_two, "全省");
		return rows(main, "2006 2011");
	}

	private List<JsonObject> waybills(String goodsId) {
		// Grabs are counted through these waybill records.
		return server.store.where("waybills", "goodsSourceId", goodsId);
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void findTabListsTheGoodsFromHereAndOpensARowOnceLoggedIn() throws Exception {
		// With a location set first, the tab opens with departure label 海淀区 and lists only 2006.
		locate();
		MainActivity main = main();
		ListView list = findTab(main, "2006");
		assertEquals("海淀区", ((TextView) main.findViewById(R.id.departure_place_name)).getText().toString());
		// The loaded page is also stored locally, where DataBufferUtils reads it back.
		assertEquals("2006", DataBufferUtils.readFindGoods(app).get(0).getGoodsSourceId());

		// A logged-out tap routes to login with isFinish true and records no browse.
		clickRow(list, 0);
		assertTrue(started(LoginActivity.class.getName()).getBooleanExtra("isFinish", false));
		assertTrue(server.store.list("browses").size() == 0);

		login();
		clickRow(list, 0);
		// Logged in, the same tap opens the detail with the goods and its list position, and the
		// server gains one browse record for user 1001.
		Intent detail = started(DetailGoodsActivity.class.getName());
		assertEquals("2006", info(detail).getGoodsSourceId());
		assertEquals(0, detail.getIntExtra("position", -1));
		assertTrue(Host.waitFor(() -> server.store.where("browses", "infoId", "2006").size() == 1));
		assertEquals("1001", server.store.where("browses", "infoId", "2006").get(0).get("userId").getAsString());

		// A second MainActivity lists 2006 as soon as its list exists; ids() is read once, without
		// rows()' polling.
		MainActivity again = main();
		again.findViewById(R.id.tabbar_find).performClick();
		Host.waitFor(() -> again.findViewById(R.id.goods_list) != null);
		assertEquals("2006", ids((ListView) again.findViewById(R.id.goods_list)));
	}

	@Test
	public void recommendedGoodsListFiltersAndHearsTheDetail() throws Exception {
		login();
		MainActivity main = main();
		ShowGoodsActivity show = recommended(main);
		// The recommended list begins with 2006 alone.
		rows(show, "2006");

		// After the swap no goods match; clearing the destination with 不限 then shows the whole
		// first page.
		show.findViewById(R.id.displace_place).performClick();
		rows(show, "");
		show.findViewById(R.id.aim_place).performClick();
		pickCity(R.id.city_list_one, "不限");
		ListView list = rows(show, "2001 2002 2003 2004 2005 2006 2007 2008 2009 2010");
		clickRow(list, 1);
		DetailGoodsActivity detail = open(DetailGoodsActivity.class, started(DetailGoodsActivity.class.getName()));
		detail.findViewById(R.id.goods_info_favorite).performClick();
		// The favourite set on the detail flows back into the list's Goods at position 1 (id
		// 2002), whose favoriteId must equal the id the server stored.
		assertTrue(Host.waitFor(() -> !"0".equals(((Goods) list.getAdapter().getItem(1)).getFavoriteId())));
		assertEquals(server.store.where("favorites", "infoId", "2002").get(0).get("favoriteId").getAsString(),
				((Goods) list.getAdapter().getItem(1)).getFavoriteId());
	}

	@Test
	public void grabFromTheListCreatesTheDriversWaybill() throws Exception {
		login();
		MainActivity main = main();
		ListView list = findTab(main, "2006");
		// The row button reads 抢单 before the grab and 已抢 after; the server gets exactly one
		// waybill for user 1001 with status grab and the car's plate.
		TextView grab = (TextView) row(list, 0).findViewById(R.id.goods_click);
		assertEquals("抢单", grab.getText().toString());
		grab.performClick();
		assertTrue(Host.waitFor(() -> "抢单成功".equals(toast())));
		assertEquals(1, waybills("2006").size());
		JsonObject waybill = waybills("2006").get(0);
		assertEquals("1001", waybill.get("userId").getAsString());
		assertEquals("grab", waybill.get("waybillStatus").getAsString());
		assertEquals("粤B12345", waybill.get("carNo").getAsString());
		assertEquals("已抢", ((TextView) row(list, 0).findViewById(R.id.goods_click)).getText().toString());
	}

	@Test
	public void detailShowsTheGoodsAndKeepsTheFavourite() throws Exception {
		login();
		MainActivity main = main();
		ListView list = findTab(main, "2006");
		clickRow(list, 0);
		DetailGoodsActivity detail = open(DetailGoodsActivity.class, started(DetailGoodsActivity.class.getName()));
		// Screen text is checked by substring, so layout and order don't matter; chips() covers
		// the car-type and description groups in child order.
		String screen = text(detail);
		for (String shown : new String[] { "北京市海淀区", "苏州市姑苏区", "3吨", "15方", "面议", "4.2米", "李经理",
				"深圳市顺达物流有限公司" }) {
			assertTrue(shown + " in\n" + screen, screen.contains(shown));
		}
		assertEquals("厢式", chips(detail, R.id.goods_info_carType));
		assertEquals("普货 日用百货", chips(detail, R.id.goods_info_describe));

		// The first press stores one favourite and pushes its id into list row 0.
		detail.findViewById(R.id.goods_info_favorite).performClick();
		assertTrue(Host.waitFor(() -> server.store.where("favorites", "infoId", "2006").size() == 1));
		String id = server.store.where("favorites", "infoId", "2006").get(0).get("favoriteId").getAsString();
		assertTrue(Host.waitFor(() -> id.equals(((Goods) list.getAdapter().getItem(0)).getFavoriteId())));
		assertEquals("收藏成功", toast());

		// A second press deletes it, and the row's favoriteId goes back to "0".
		detail.findViewById(R.id.goods_info_favorite).performClick();
		assertTrue(Host.waitFor(() -> server.store.where("favorites", "infoId", "2006").isEmpty()));
		assertTrue(Host.waitFor(() -> "0".equals(((Goods) list.getAdapter().getItem(0)).getFavoriteId())));
		assertEquals("取消收藏成功", toast());
	}

	/**
	 * Width of the decoded bitmap, or -1 while the view holds no BitmapDrawable, so polls can wait
	 * until a picture has loaded.
	 */
	private static int width(Activity screen, int id) {
		Drawable image = ((ImageView) screen.findViewById(id)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth() : -1;
	}

	/**
	 * Joins each child's R.id.option_name text with single spaces; chips 普货 and 日用百货 give "普货
	 * 日用百货".
	 */
	private static String chips(Activity screen, int group) {
		ViewGroup chips = (ViewGroup) screen.findViewById(group);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < chips.getChildCount(); i++) {
			TextView name = (TextView) chips.getChildAt(i).findViewById(R.id.option_name);
			out.append(i == 0 ? "" : " ").append(name.getText());
		}
		return out.toString();
	}

	@Test
	public void detailGrabsThenCallsTheShipperAndShares() throws Exception {
		login();
		MainActivity main = main();
		ListView list = findTab(main, "2006");
		clickRow(list, 0);
		DetailGoodsActivity detail = open(DetailGoodsActivity.class, started(DetailGoodsActivity.class.getName()));
		// Before a grab the call button opens no dialog: the latest dialog stays the same object.
		Dialog before = ShadowDialog.getLatestDialog();
		detail.findViewById(R.id.goods_details_call).performClick();
		assertTrue(ShadowDialog.getLatestDialog() == before);

		detail.findViewById(R.id.goods_details_loot).performClick();
		assertTrue(Host.waitFor(() -> "抢单成功".equals(toast())));
		assertEquals(1, waybills("2006").size());
		// Grabbing from the detail also sets the list row's isGrabPublish to "0".
		assertTrue(Host.waitFor(() -> "0".equals(((Goods) list.getAdapter().getItem(0)).getIsGrabPublish())));

		// After the grab the call dialog shows the shipper's number, and confirming starts
		// ACTION_CALL with that tel: URI.
		detail.findViewById(R.id.goods_details_call).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		assertEquals("13900000002", ((TextView) call.findViewById(R.id.dialog_message)).getText().toString());
		call.findViewById(R.id.dialog_confirm).performClick();
		assertEquals(Uri.parse("tel:13900000002"), started(Intent.ACTION_CALL).getData());

		// The share popup's option starts an ACTION_CHOOSER whose EXTRA_INTENT carries text
		// beginning with the route.
		detail.findViewById(R.id.options_share).performClick();
		popup().getContentView().findViewById(R.id.share_pop_wechat).performClick();
		Intent chooser = started(Intent.ACTION_CHOOSER);
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.startsWith("北京市海淀区-->苏州市姑苏区") && shared.contains("李经理 13900000002"));
	}

	@Test
	public void favouritesPageFilterAndOpenTheRightDetail() throws Exception {
		locate();
		MainActivity main = main();
		// A logged-out tap goes to login; draining that intent keeps it from matching later
		// started() calls.
		main.findViewById(R.id.collection).performClick();
		started(LoginActivity.class.getName());
		login();
		long time = 1797382800000L;
		// Seeds favourites for 2001 to 2012 except 2003, with favoriteId 6000+id and a
		// favoriteTime that drops as id rises (time+100000-2001 down to time+100000-2012), so 2001
		// is the newest.
		for (int id = 2001; id <= 2012; id++) {
			if (id != 2003) {
				JsonObject favorite = new JsonObject();
				favorite.addProperty("favoriteId", String.valueOf(6000 + id));
				favorite.addProperty("userId", "1001");
				favorite.addProperty("infoId", String.valueOf(id));
				favorite.addProperty("infoType", "1");
				favorite.addProperty("favoriteTime", time + 100000 - id);
				server.store.list("favorites").add(favorite);
			}
		}
		main.findViewById(R.id.collection).performClick();
		MyFavoriteActivity favorites = open(MyFavoriteActivity.class, started(MyFavoriteActivity.class.getName()));
		// Pages hold ten rows; 2003 is not seeded above yet appears last on the second page.
		ListView list = rows(favorites, "2001 2002 2004 2005 2006 2007 2008 2009 2010 2011");
		assertEquals("点击加载更多", footer(list).getText().toString());
		footer(list).performClick();
		rows(favorites, "2001 2002 2004 2005 2006 2007 2008 2009 2010 2011 2012 2003");
		assertEquals("已全部加载", footer(list).getText().toString());
		// Once everything is loaded the footer says so and stops taking clicks.
		assertFalse(footer(list).isClickable());

		favorites.findViewById(R.id.departure_place).performClick();
		pickCity(R.id.city_list_one, "北京");
		pickCity(R.id.city_list_two, "全省");
		rows(favorites, "2006 2011");
		// The goods kind picks the detail screen: 2011 opens DetailGoods2Activity with position 1,
		// while 2006 opens DetailGoodsActivity.
		clickRow(list, 1);
		Intent unstructured = started(DetailGoods2Activity.class.getName());
		assertEquals("2011", info(unstructured).getGoodsSourceId());
		assertEquals(1, unstructured.getIntExtra("position", -1));
		clickRow(list, 0);
		assertEquals("2006", info(started(DetailGoodsActivity.class.getName())).getGoodsSourceId());

		DetailGoods2Activity detail = open(DetailGoods2Activity.class, unstructured);
		assertTrue(text(detail).contains("北京西城有一批办公用品到上海"));
		// Opened with the favourites list's intent, this detail hides its complain view.
		assertEquals(View.GONE, detail.findViewById(R.id.complain).getVisibility());
	}

	@Test
	public void complaintGoesToTheServerOnce() throws Exception {
		login();
		MainActivity main = main();
		ListView list = beijingGoods(main);
		clickRow(list, 1);
		DetailGoods2Activity detail = open(DetailGoods2Activity.class, started(DetailGoods2Activity.class.getName()));
		// Waits until the goods picture has decoded, width 8 in this data.
		assertTrue(Host.waitFor(() -> width(detail, R.id.goods_info_img) == 8));
		ImageView photo = (ImageView) detail.findViewById(R.id.goods_info_img);
		// The enlarged popup shows the very same Bitmap object, and tapping its background closes
		// it.
		photo.performClick();
		PhotoView big = (PhotoView) popup().getContentView().findViewById(R.id.shoew_big_img);
		assertTrue(((BitmapDrawable) big.getDrawable()).getBitmap() == ((BitmapDrawable) photo.getDrawable()).getBitmap());
		popup().getContentView().findViewById(R.id.popshow_rel).performClick();
		assertFalse(popup().isShowing());
		TextView complain = (TextView) detail.findViewById(R.id.complain);
		assertEquals("投诉", complain.getText().toString().trim());
		// The complaint screen is started for a result with request code 200.
		complain.performClick();
		ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(200, request.requestCode);

		ComplainActivity screen = open(ComplainActivity.class, request.intent);
		assertTrue(text(screen).contains("李经理"));
		assertTrue(text(screen).contains("深圳市顺达物流有限公司"));
		ComplainLineTextView reasons = (ComplainLineTextView) screen.findViewById(R.id.complain_layout);
		assertEquals(5, reasons.getChildCount());
		assertEquals("电话无法接通", ((TextView) reasons.getChildAt(1)).getText().toString());
		assertEquals(8, width(screen, R.id.complain_photo));

		// Submitting with no reason and no text only toasts; the screen stays open.
		screen.findViewById(R.id.complain_ok).performClick();
		assertEquals("请填写你要投诉的内容", toast());
		// Choosing child 1 is stored as complainItem "02".
		reasons.getChildAt(1).performClick();
		((TextView) screen.findViewById(R.id.complain_info)).setText("电话一直打不通");
		screen.findViewById(R.id.complain_ok).performClick();
		// On success the screen finishes with result 200 and the server keeps reason, user 1001
		// and the typed content.
		assertTrue(Host.waitFor(screen::isFinishing));
		assertEquals("投诉成功", toast());
		assertEquals(200, shadowOf(screen).getResultCode());
		JsonObject saved = server.store.where("complaints", "infoId", "2011").get(0);
		assertEquals("02", saved.get("complainItem").getAsString());
		assertEquals("1001", saved.get("complainPerson").getAsString());
		assertEquals("电话一直打不通", saved.get("complainContent").getAsString());

		// Feeding result 200 back marks the view 已投诉 and the list's Goods isComplain "1", after
		// which a tap is refused by toast alone.
		shadowOf(detail).receiveResult(request.intent, 200, null);
		assertEquals("已投诉", complain.getText().toString().trim());
		assertTrue(Host.waitFor(() -> "1".equals(((Goods) list.getAdapter().getItem(1)).getIsComplain())));
		complain.performClick();
		assertEquals("对不起,请不要重复投诉", toast());

		// A second complaint screen from the same intent reaches the server, which refuses the
		// duplicate; the screen still finishes with 200 and the store keeps one complaint.
		ComplainActivity second = open(ComplainActivity.class, request.intent);
		((TextView) second.findViewById(R.id.complain_info)).setText("还是打不通");
		second.findViewById(R.id.complain_ok).performClick();
		assertTrue(Host.waitFor(second::isFinishing));
		assertEquals("您已投诉过该货源，请勿重复投诉", toast());
		assertEquals(200, shadowOf(second).getResultCode());
		assertEquals(1, server.store.list("complaints").size());
	}

	@Test
	public void shareTheInvitationThroughEachChannel() throws Exception {
		login();
		MainActivity main = main();
		main.findViewById(R.id.tabbar_my).performClick();
		Host.waitFor(() -> main.findViewById(R.id.my_share) != null);
		main.findViewById(R.id.my_share).performClick();
		ShareActivity share = open(ShareActivity.class, started(ShareActivity.class.getName()));

		// With nothing resolving the SMS intent, the tap shows share_no_sms and starts nothing.
		share.findViewById(R.id.share_note).performClick();
		assertEquals(app.getString(R.string.share_no_sms), toast());

		// Registers resolvers for the SMS intent, SEND to two packages, and SEND to an explicit
		// timeline component, so each share button finds a target.
		installs(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), "com.android.mms");
		installs(new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm"), "com.tencent.mm");
		installs(new Intent(Intent.ACTION_SEND).setComponent(
				new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")), "com.tencent.mm");
		installs(new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq"), "com.tencent.mobileqq");
		share.findViewById(R.id.share_note).performClick();
		Intent sms = started(Intent.ACTION_SENDTO);
		// SMS text travels in the sms_body extra rather than EXTRA_TEXT.
		assertTrue(sms.getStringExtra("sms_body").contains("司机来了"));
		share.findViewById(R.id.share_wechat).performClick();
		assertEquals("com.tencent.mm", started(Intent.ACTION_SEND).getPackage());
		share.findViewById(R.id.share_qq).performClick();
		Intent qq = started(Intent.ACTION_SEND);
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).contains("司机来了"));
		share.findViewById(R.id.share_circle).performClick();
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", started(Intent.ACTION_SEND).getComponent().getClassName());
	}

	/**
	 * Adds a ResolveInfo for exactly this intent, with activity name pkg + ".Share", so
	 * package-manager queries for it return a match.
	 */
	private void installs(Intent intent, String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Share";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	// ---------------------------------------------------------------- the rules

	@Test
	public void findFiltersByPlaceSwapAndCarAndPagesToTheLast() throws Exception {
		login();
		MainActivity main = main();
		ListView list = findTab(main, "2006");
		// 不限 drops the departure filter: ten rows, then the footer loads the last two and turns
		// unclickable.
		main.findViewById(R.id.departure_place).performClick();
		pickCity(R.id.city_list_one, "不限");
		list = rows(main, "2001 2002 2003 2004 2005 2006 2007 2008 2009 2010");
		assertEquals("点击加载更多", footer(list).getText().toString());
		footer(list).performClick();
		list = rows(main, "2001 2002 2003 2004 2005 2006 2007 2008 2009 2010 2011 2012");
		assertEquals("已全部加载", footer(list).getText().toString());
		assertFalse(footer(list).isClickable());

		main.findViewById(R.id.departure_place).performClick();
		// A three-level pick narrows to 2007 and the label shows the city 南京.
		pickCity(R.id.city_list_one, "江苏");
		pickCity(R.id.city_list_two, "南京");
		pickCity(R.id.city_list_three, "全市");
		rows(main, "2007");
		assertEquals("南京", ((TextView) main.findViewById(R.id.departure_place_name)).getText().toString());

		// The swap moves 南京 to the destination label and puts the placeholder 出发地 back on the
		// departure side; the rows become 2003 and 2010.
		main.findViewById(R.id.displace_place).performClick();
		rows(main, "2003 2010");
		assertEquals("出发地", ((TextView) main.findViewById(R.id.departure_place_name)).getText().toString());
		assertEquals("南京", ((TextView) main.findViewById(R.id.aim_place_name)).getText().toString());

		// show_car reveals the car filters: model 平板 leaves 2003, length 4.2米 leaves none, and
		// length 不限 brings 2003 back with the label reset to 车长.
		main.findViewById(R.id.show_car).performClick();
		main.findViewById(R.id.car_model).performClick();
		pickGrid("平板");
		rows(main, "2003");
		main.findViewById(R.id.car_length).performClick();
		pickGrid("4.2米");
		rows(main, "");
		main.findViewById(R.id.car_length).performClick();
		pickGrid("不限");
		rows(main, "2003");
		assertEquals("车长", ((TextView) main.findViewById(R.id.car_length_name)).getText().toString());

		// Clearing the destination keeps the model filter, giving 2003 and 2009.
		main.findViewById(R.id.aim_place).performClick();
		pickCity(R.id.city_list_one, "不限");
		rows(main, "2003 2009");
	}

	/**
	 * Same search as pickCity, over the popup's grid and its R.id.pop_grid_text labels.
	 */
	private static void pickGrid(String name) {
		android.widget.GridView grid = (android.widget.GridView) popup().getContentView().findViewById(R.id.pop_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if (name.equals(((TextView) item.findViewById(R.id.pop_grid_text)).getText().toString())) {
				grid.performItemClick(item, i, i);
				return;
			}
		}
		fail("no " + name);
	}

	@Test
	public void grabNeedsACarAndTakesEachGoodsOnce() throws Exception {
		login();
		MainActivity main = main();
		// A recommended list opened now keeps its own copy of 2006, still ungrabbed, for the
		// duplicate check at the end.
		ShowGoodsActivity show = recommended(main);
		ListView stale = rows(show, "2006");

		// The removed car is kept so it can be restored later.
		JsonObject car = server.store.list("cars").remove(0).getAsJsonObject();
		ListView list = findTab(main, "2006");
		row(list, 0).findViewById(R.id.goods_click).performClick();
		// The prompt is awaited until it shows and has a confirm button.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().contains("请先添加车辆再抢单"));
		// Confirming sends the driver to AddCarActivity, and no waybill is created.
		dialog.findViewById(R.id.dialog_confirm).performClick();
		started(AddCarActivity.class.getName());
		assertTrue(waybills("2006").isEmpty());

		server.store.list("cars").add(car);
		row(list, 0).findViewById(R.id.goods_click).performClick();
		assertTrue(Host.waitFor(() -> "抢单成功".equals(toast())));

		// The stale list's button still reaches the server, which refuses the second grab, leaving
		// one waybill.
		row(stale, 0).findViewById(R.id.goods_click).performClick();
		assertTrue(Host.waitFor(() -> "您已抢过该货源，请勿重复抢单".equals(toast())));
		assertEquals(1, waybills("2006").size());
	}

	// ---------------------------------------------------------------- the detail screens' grab and call

	private JsonObject grabbedElsewhere(String goodsId) {
		JsonObject waybill = new JsonObject();
		waybill.addProperty("userId", "1001");
		waybill.addProperty("goodsSourceId", goodsId);
		server.store.list("waybills").add(waybill);
		return waybill;
	}

	/**
	 * Taps call and reads the latest dialog's message; this relies on the tap having opened a
	 * dialog.
	 */
	private static String callDialog(Activity detail) {
		detail.findViewById(R.id.goods_details_call).performClick();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	@Test
	public void detailKeepsThePlacesGrabsAgainAfterARefusalAndCallsTheSecondNumber() throws Exception {
		// Both Beijing goods get an empty linkMobile1 and price "null", so each call dialog must
		// show the second number.
		for (String id : new String[] { "2006", "2011" }) {
			server.store.find("goods", "goodsSourceId", id).addProperty("linkMobile1", "");
			server.store.find("goods", "goodsSourceId", id).addProperty("price", "null");
		}
		// With this user's waybill for 2006 already present, its detail allows the call without
		// grabbing first.
		grabbedElsewhere("2006");
		login();
		MainActivity main = main();
		ListView list = beijingGoods(main);
		clickRow(list, 0);
		DetailGoodsActivity structured = open(DetailGoodsActivity.class, started(DetailGoodsActivity.class.getName()));
		assertEquals("北京市海淀区", ((TextView) structured.findViewById(R.id.goods_info_from)).getText().toString());
		assertEquals("0755-86000000", callDialog(structured));

		clickRow(list, 1);
		DetailGoods2Activity detail = open(DetailGoods2Activity.class, started(DetailGoods2Activity.class.getName()));
		assertEquals("北京市西城区", ((TextView) detail.findViewById(R.id.goods_info_from)).getText().toString());
		// A waybill written behind the app's back makes the grab fail as a duplicate; once it is
		// removed the same button succeeds.
		JsonObject other = grabbedElsewhere("2011");
		detail.findViewById(R.id.goods_details_loot).performClick();
		assertTrue(Host.waitFor(() -> "您已抢过该货源，请勿重复抢单".equals(toast())));
		server.store.list("waybills").remove(other);
		detail.findViewById(R.id.goods_details_loot).performClick();
		assertTrue(Host.waitFor(() -> "抢单成功".equals(toast())));
		assertEquals("0755-86000000", callDialog(detail));
	}

	// ---------------------------------------------------------------- pages, swaps and grabs through failures

	private static final String TEN = "2001 2002 2003 2004 2005 2006 2007 2008 2009 2010", TWELVE = TEN + " 2011 2012";

	/**
	 * On a goods list: a swap, a destination picked on that side, the filter cleared, and a page that fails
	 * offline and then loads.
	 */
	private ListView swapsAndPagesThroughOffline(Activity screen) {
		// Expects the screen to list only 2006; after the swap nothing matches.
		screen.findViewById(R.id.displace_place).performClick();
		rows(screen, "");
		screen.findViewById(R.id.aim_place).performClick();
		// Only the second list is picked because the picker opens on that side's own province, so
		// 全省 gives 北京 as the destination and rows 2001 and 2007.
		pickCity(R.id.city_list_two, "全省");
		assertEquals("北京", ((TextView) screen.findViewById(R.id.aim_place_name)).getText().toString());
		rows(screen, "2001 2007");
		screen.findViewById(R.id.aim_place).performClick();
		pickCity(R.id.city_list_one, "不限");
		ListView list = rows(screen, TEN);
		// A page request made offline fails; the next footer tap online loads the second page.
		network(false);
		footer(list).performClick();
		network(true);
		footer(list).performClick();
		rows(screen, TWELVE);
		return list;
	}

	/** After a swap the picker opens on the side's own place; a page, the user and the car filter outlast failures. */
	@Test
	public void findTabSwapsPagesAndReloadsThroughFailuresAndLogin() throws Exception {
		locate();
		MainActivity main = main();
		findTab(main, "2006");
		ListView list = swapsAndPagesThroughOffline(main);

		// After login the list reloads, and the hidden waybill makes row 5 (2006) show
		// isGrabPublish "0".
		grabbedElsewhere("2006");
		login();
		assertEquals("0", ((Goods) rows(main, TEN).getAdapter().getItem(5)).getIsGrabPublish());

		// A car filter picked while offline still leaves row 0 grabbable once the network returns.
		network(false);
		main.findViewById(R.id.show_car).performClick();
		main.findViewById(R.id.car_model).performClick();
		pickGrid("平板");
		Host.settle(200);
		network(true);
		row(list, 0).findViewById(R.id.goods_click).performClick();
		assertTrue(Host.waitFor(() -> "抢单成功".equals(toast())));

		// With the server stopped the filter reload fails with a toast; the field is reassigned on
		// restart because later calls use it, and a footer tap then brings the list to all twelve.
		server.stop();
		main.findViewById(R.id.car_model).performClick();
		pickGrid("不限");
		assertTrue(Host.waitFor(() -> "数据获取失败，请稍后重试".equals(toast())));
		server = com.meldaria.freight.stub.StubServer.start(80);
		footer(list).performClick();
		rows(main, TWELVE);
	}

	/** The same on the recommended list, and a grab answered after a reload to fewer rows. */
	@Test
	public void recommendedListSwapsPagesAndGrabsThroughOfflineAndReload() throws Exception {
		login();
		MainActivity main = main();
		ShowGoodsActivity show = recommended(main);
		rows(show, "2006");
		ListView list = swapsAndPagesThroughOffline(show);

		// The grab on row 11 (2012) is answered after the list has shrunk to two rows, and the
		// success toast still shows.
		row(list, 11).findViewById(R.id.goods_click).performClick();
		show.findViewById(R.id.departure_place).performClick();
		pickCity(R.id.city_list_one, "北京");
		pickCity(R.id.city_list_two, "全省");
		assertTrue(Host.waitFor(() -> "抢单成功".equals(toast())));
		rows(show, "2006 2011");
	}

	/** Grab disables the tapped row's button, and each failure enables it again and says why. */
	@Test
	public void grabHoldsTheTappedButtonAndGivesItBackOnFailure() throws Exception {
		login();
		MainActivity main = main();
		ListView list = beijingGoods(main);
		TextView first = (TextView) row(list, 0).findViewById(R.id.goods_click);
		TextView second = (TextView) row(list, 1).findViewById(R.id.goods_click);
		// Only the tapped button is disabled, and it is enabled again when the answer arrives.
		first.performClick();
		assertFalse(first.isEnabled());
		assertTrue(second.isEnabled());
		assertTrue(Host.waitFor(() -> "抢单成功".equals(toast()) && first.isEnabled()));

		second.performClick();
		Thread.sleep(1000);
		server.stop();
		assertTrue(Host.waitFor(() -> "数据获取失败，请稍后重试".equals(toast()) && second.isEnabled()));
		server = com.meldaria.freight.stub.StubServer.start(80);

		// Removing user 1001 makes the server answer 用户不存在; the button comes back and no dialog
		// stays showing.
		server.store.list("users").remove(server.store.user("1001"));
		second.performClick();
		assertTrue(Host.waitFor(() -> "用户不存在".equals(toast()) && second.isEnabled()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
