/*
 * Robolectric tests that drive the driver app's wallet, recharge, trade lists, points shop, record
 * pages and service grid against the JSON store of the stub server inherited from StubTest. Each
 * test logs in or locates, opens screens by clicking views and launching the intent each click
 * started, then edits `server.store` and checks screen text, toasts and the store's values. Screen
 * and toast checks poll through `Host.waitFor`, so they return false on timeout rather than
 * failing at once. The helpers that start from `main` need `myTab()`, or a direct
 * `open(MainActivity.class, null)`, to have run first.
 */
package com.meldaria.freight.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.view.PullListView;
import com.meldaria.freight.stub.Host;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


/** Wallet, recharge, trade records, points shop and records, points rules and the driver services. */
public class MoneyTest extends StubTest {

	/**
	 * Set by `myTab()` or by the service test. The helpers and tests that open screens from the
	 * main screen read it.
	 */
	private MainActivity main;

	/** Logs in and opens the "my" tab, where the wallet and the points shop start. */
	private void myTab() throws Exception {
		login();
		main = open(MainActivity.class, null);
		main.findViewById(R.id.tabbar_my).performClick();
		// Lets the work posted by the tab switch run before callers look up the wallet and shop
		// buttons.
		Host.settle(200);
	}

	/** Opens the address form from the physical gift's exchange button in the points shop. */
	private DeliveryInforActivity addressForm() throws Exception {
		myTab();
		IntegralShopActivity shop = open(main, R.id.my_integral, IntegralShopActivity.class);
		assertTrue(shows(shop, "车载手机支架"));
		// Row 1 is the physical gift; the address-form test finds the record it creates under gift
		// `7502`.
		row((ListView) shop.findViewById(R.id.shop_kindlist), 1).findViewById(R.id.exchange_btn).performClick();
		return open(shop, DeliveryInforActivity.class);
	}

	/** Clicks the view and opens the activity it started, as Android would. */
	private <T extends Activity> T open(Activity from, int view, Class<T> type) {
		// The click only records an intent under Robolectric; the overload below reads it and
		// builds the activity.
		from.findViewById(view).performClick();
		return open(from, type);
	}

	/**
	 * Takes the next intent `from` started, checks that it targets `type`, then launches it
	 * through the inherited `open(type, intent)`. If nothing was started the intent is null and
	 * the test fails there.
	 */
	private <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	private String screen(Activity activity) {
		return Host.screenText(activity.getWindow().getDecorView());
	}

	private boolean shows(Activity activity, String text) {
		// Polls until the text appears. Tests pass `screen(...)` as the assertion message so a
		// failure shows what was on screen.
		return Host.waitFor(() -> screen(activity).contains(text));
	}

	private boolean toasted(String text) {
		// Matches only the latest toast, so an earlier toast with the same text still counts; the
		// shop test resets toasts before its second exchange for that reason.
		return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The row on screen of the list's item at position (the header comes first). */
	private View row(ListView list, int position) {
		// Maps an adapter position to a child index. For example, position 1 with one header and
		// first visible position 0 gives child 2.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** The "load more" line below the list. */
	private TextView footer(ListView list) {
		// The footer is the adapter's last item, so tests subtract 2 from the count (header and
		// footer) to get the data rows.
		return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
				.findViewById(R.id.pull_footer_text);
	}

	/**
	 * The footer's parent is the clickable row that asks the list for the next page.
	 */
	private void loadMore(ListView list) {
		((View) footer(list).getParent()).performClick();
	}

	private JsonObject user() {
		return server.store.user("1001");
	}

	private JsonObject gift(String id) {
		return server.store.find("gifts", "id", id);
	}

	/**
	 * Clones gift `7504` as ids `790` to `797`. The shop tests then see 10 gifts on page one and
	 * 12 after loading more, so the store starts with 4 gifts.
	 */
	private void eightMoreGifts() {
		for (int i = 0; i < 8; i++) {
			JsonObject g = gift("7504").deepCopy();
			g.addProperty("id", "79" + i);
			server.store.list("gifts").add(g);
		}
	}

	/**
	 * Adds trades for user `1001` with rising times one millisecond apart. Status `2` is the value
	 * the recharge test gives a paid trade.
	 */
	private void addTrades(String type, int count) {
		for (int i = 0; i < count; i++) {
			JsonObject t = new JsonObject();
			t.addProperty("userId", "1001");
			t.addProperty("tradeType", type);
			t.addProperty("tradeName", "运费" + i);
			t.addProperty("tradeMoney", "10.00");
			t.addProperty("tradeTime", 1790000000000L + i);
			t.addProperty("tradeStatus", "2");
			server.store.list("trades").add(t);
		}
	}

	/**
	 * The wallet starts at 0.00 with 200.00 income and 200.00 spending. After the store's balance
	 * changes, only the pull-to-refresh makes the new 88.50 appear.
	 */
	@Test
	public void walletShowsTheBalanceAndRefreshesOnPull() throws Exception {
		myTab();
		MoeyActivity moey = open(main, R.id.my_moey, MoeyActivity.class);
		assertTrue(screen(moey), shows(moey, "0.00元"));
		assertEquals("200.00", ((TextView) moey.findViewById(R.id.moey_income_num)).getText().toString().trim());
		assertEquals("200.00", ((TextView) moey.findViewById(R.id.moey_expenditure_num)).getText().toString().trim());

		user().addProperty("accountMoney", "88.50");
		Host.settle(1500);
		((PtrClassicFrameLayout) moey.findViewById(R.id.ptrClassicFrameLayout)).autoRefresh();
		assertTrue(screen(moey), shows(moey, "88.50元"));
	}

	@Test
	public void rechargeStartsAnUnpaidTradeAndTheWalletRefreshesOnReturn() throws Exception {
		myTab();
		MoeyActivity moey = open(main, R.id.my_moey, MoeyActivity.class);
		assertTrue(shows(moey, "0.00元"));
		moey.findViewById(R.id.moey_recharge).performClick();
		// Recharge is started for a result, so the test keeps that record to hand the result back
		// later.
		ShadowActivity.IntentForResult started = shadowOf(moey).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
		PayActivity pay = open(PayActivity.class, started.intent);

		((EditText) pay.findViewById(R.id.pay_money)).setText("0");
		// Amount 0 is refused with a toast before any request, so that toast can be read at once.
		pay.findViewById(R.id.pay_btn).performClick();
		assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.pay_money)).setText("50");
		pay.findViewById(R.id.pay_btn).performClick();
		// Amount 50 creates a trade stored as `50.00` with status `3`, and the pay screen shows it
		// as unfinished with its trade number.
		assertTrue(screen(pay), shows(pay, "支付未完成"));
		JsonObject trade = server.store.find("trades", "tradeMoney", "50.00");
		assertEquals("3", trade.get("tradeStatus").getAsString());
		assertTrue(screen(pay).contains("交易单号：" + trade.get("tradeNo").getAsString()));

		// Marks the trade paid and sets the balance, as a finished payment would, before going
		// back.
		trade.addProperty("tradeStatus", "2");
		user().addProperty("accountMoney", "50.00");
		pay.findViewById(R.id.pay_back).performClick();
		assertTrue(pay.isFinishing());
		// Robolectric does not deliver results by itself. This passes the pay screen's result code
		// to the wallet, which then reloads: income goes from 200.00 to 250.00.
		shadowOf(moey).receiveResult(started.intent, shadowOf(pay).getResultCode(), null);
		assertTrue(screen(moey), shows(moey, "50.00元"));
		assertEquals("250.00", ((TextView) moey.findViewById(R.id.moey_income_num)).getText().toString().trim());
	}

	/**
	 * Ten added income trades fill page one. Loading more brings the list to 12, so the store
	 * already held 2 income trades, and the footer then says everything is loaded.
	 */
	@Test
	public void incomeAndSpendingRecordsPageThroughTheTrades() throws Exception {
		myTab();
		addTrades("1", 10);
		MoeyActivity moey = open(main, R.id.my_moey, MoeyActivity.class);
		IncomeActivity income = open(moey, R.id.moey_income, IncomeActivity.class);
		assertTrue(shows(income, "+10.00"));
		assertTrue(screen(income).contains("收入明细"));
		ListView list = (ListView) income.findViewById(R.id.income_listView);
		assertEquals(10, list.getAdapter().getCount() - 2);
		loadMore(list);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() - 2 == 12));
		assertEquals("已加载全部", footer(list).getText().toString());

		// The spending list shows the store's existing spending trade: -200.00, its name and its
		// success status.
		IncomeActivity spending = open(moey, R.id.moey_expenditure, IncomeActivity.class);
		assertTrue(screen(spending), shows(spending, "-200.00"));
		assertTrue(screen(spending).contains("支出明细\n"));
		assertTrue(screen(spending).contains("信息服务费"));
		assertTrue(screen(spending).contains("交易成功"));
	}

	/**
	 * Exchanging gift `7501` from its details page takes 100 points (100 left) and one unit of
	 * stock (11 left), and the details page finishes.
	 */
	@Test
	public void shopPagesGiftsAndExchangesAVirtualGiftFromTheListAndFromItsDetails() throws Exception {
		eightMoreGifts();
		myTab();
		IntegralShopActivity shop = open(main, R.id.my_integral, IntegralShopActivity.class);
		assertTrue(screen(shop), shows(shop, "10元话费充值卡"));
		assertTrue(screen(shop).contains("200积分"));
		PullListView list = (PullListView) shop.findViewById(R.id.shop_kindlist);
		assertEquals(10, shop.listAll.size());
		loadMore(list);
		assertTrue(Host.waitFor(() -> shop.listAll.size() == 12));

		row(list, 0).findViewById(R.id.shopkind_rel).performClick();
		ExChangeDetailsActivity details = open(shop, ExChangeDetailsActivity.class);
		assertTrue(screen(details).contains("兑换后3个工作日内充值到注册手机号"));
		details.findViewById(R.id.btn_exchange_state).performClick();
		assertTrue(toasted("兑换成功"));
		assertTrue(details.isFinishing());
		assertEquals("100", user().get("accountScore").getAsString());
		assertEquals("11", gift("7501").get("surplusNum").getAsString());

		// Sets the first exchange record to status `2` before exchanging from the list. After that
		// second exchange, row 0's button state is `4`, row 1 keeps `1`, points reach 0 and stock
		// 10.
		server.store.find("exchangeRecs", "giftId", "7501").addProperty("exchangeStatus", "2");
		// Clears the first "兑换成功" toast so `toasted` can only match the new one.
		ShadowToast.reset();
		row(list, 0).findViewById(R.id.exchange_btn).performClick();
		assertTrue(toasted("兑换成功"));
		assertEquals("4", shop.listAll.get(0).getScoreGiftButton());
		assertEquals("1", shop.listAll.get(1).getScoreGiftButton());
		assertEquals("0", user().get("accountScore").getAsString());
		assertEquals("10", gift("7501").get("surplusNum").getAsString());
	}

	/**
	 * The form refuses an empty consignee. A filled form finishes and stores a type `02` record
	 * with the address and zip, and leaves 50 points and stock 4.
	 */
	@Test
	public void physicalGiftIsExchangedThroughTheAddressForm() throws Exception {
		DeliveryInforActivity form = addressForm();
		form.findViewById(R.id.sure_exchange).performClick();
		assertEquals("收货人不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.delivery_persion)).setText("张三");
		((EditText) form.findViewById(R.id.delivery_phone)).setText("13800000001");
		((EditText) form.findViewById(R.id.delivery_Zipcode)).setText("100080");
		((EditText) form.findViewById(R.id.delivery_address)).setText("北京市海淀区中关村大街1号");
		form.findViewById(R.id.sure_exchange).performClick();
		assertTrue(Host.waitFor(form::isFinishing));
		JsonObject rec = server.store.find("exchangeRecs", "giftId", "7502");
		assertEquals("02", rec.get("giftType").getAsString());
		assertEquals("北京市海淀区中关村大街1号", rec.get("consigneeAddress").getAsString());
		assertEquals("100080", rec.get("zipCode").getAsString());
		assertEquals("50", user().get("accountScore").getAsString());
		assertEquals("4", gift("7502").get("surplusNum").getAsString());
	}

	@Test
	public void exchangeIsRefusedWithoutStockOrEnoughPoints() throws Exception {
		myTab();
		IntegralShopActivity shop = open(main, R.id.my_integral, IntegralShopActivity.class);
		assertTrue(shows(shop, "车载手机支架"));
		ListView list = (ListView) shop.findViewById(R.id.shop_kindlist);

		// With stock 0 the exchange is refused by toast and the row's button state stays `1`.
		gift("7501").addProperty("surplusNum", "0");
		row(list, 0).findViewById(R.id.exchange_btn).performClick();
		assertTrue(toasted("礼品库存不足"));
		assertEquals("1", shop.listAll.get(0).getScoreGiftButton());

		// With 100 points the physical gift is refused after the form is filled. The form stays
		// open, no record is written and stock stays at 5.
		user().addProperty("accountScore", "100");
		row(list, 1).findViewById(R.id.exchange_btn).performClick();
		DeliveryInforActivity form = open(shop, DeliveryInforActivity.class);
		((EditText) form.findViewById(R.id.delivery_persion)).setText("张三");
		((EditText) form.findViewById(R.id.delivery_phone)).setText("13800000001");
		((EditText) form.findViewById(R.id.delivery_Zipcode)).setText("100080");
		((EditText) form.findViewById(R.id.delivery_address)).setText("北京市海淀区");
		form.findViewById(R.id.sure_exchange).performClick();
		assertTrue(toasted("礼品积分不足"));
		assertFalse(form.isFinishing());
		assertEquals(0, server.store.list("exchangeRecs").size());
		assertEquals("5", gift("7502").get("surplusNum").getAsString());
	}

	/**
	 * After one exchange the points history has 4 entries: the store's 3 score records plus the
	 * new -100 entry. The exchange records page lists the gift.
	 */
	@Test
	public void pointsHistoryAndExchangeRecordsOpenFromTheShop() throws Exception {
		myTab();
		IntegralShopActivity shop = open(main, R.id.my_integral, IntegralShopActivity.class);
		assertTrue(shows(shop, "200积分"));
		row((ListView) shop.findViewById(R.id.shop_kindlist), 0).findViewById(R.id.exchange_btn).performClick();
		assertTrue(toasted("兑换成功"));

		IntegralSubsidiaryActivity history = open(shop, R.id.shop_srocedetail, IntegralSubsidiaryActivity.class);
		assertTrue(screen(history), shows(history, "兑换礼品：10元话费充值卡"));
		assertTrue(screen(history).contains("200积分"));
		assertTrue(screen(history).contains("-100"));
		assertEquals(4, history.adapter.getCount());

		ForRecordActivity records = open(shop, R.id.exchange_record, ForRecordActivity.class);
		assertTrue(screen(records), shows(records, "10元话费充值卡"));
		assertFalse(screen(records).contains("暂无兑换记录"));
	}

	@Test
	public void emptyRecordListsSaySo() throws Exception {
		// Removes indices from high to low so each removal leaves the next index unchanged. This
		// empties the three score records and drops trade 2, the only spending trade.
		server.store.list("scoreRecs").remove(2);
		server.store.list("scoreRecs").remove(1);
		server.store.list("scoreRecs").remove(0);
		server.store.list("trades").remove(2);
		myTab();
		IntegralShopActivity shop = open(main, R.id.my_integral, IntegralShopActivity.class);
		assertTrue(shows(shop, "200积分"));
		ForRecordActivity records = open(shop, R.id.exchange_record, ForRecordActivity.class);
		assertTrue(screen(records), shows(records, "暂无兑换记录"));
		IntegralSubsidiaryActivity history = open(shop, R.id.shop_srocedetail, IntegralSubsidiaryActivity.class);
		// Nothing is drawn for an empty history, so the test waits for the list and adapter to
		// exist before checking the count is 0.
		assertTrue(Host.waitFor(() -> history.listAll != null && history.adapter != null));
		assertEquals(0, history.adapter.getCount());

		MoeyActivity moey = open(main, R.id.my_moey, MoeyActivity.class);
		assertTrue(shows(moey, "0.00元"));
		// The spending page opens with no rows and reports it with the "no data" toast.
		open(moey, R.id.moey_expenditure, IncomeActivity.class);
		assertTrue(toasted("对不起，暂无数据！"));
	}

	/**
	 * Under Robolectric the WebView loads nothing, so only the requested URL and the page title
	 * are checked.
	 */
	@Test
	public void pointsRulesPageLoadsNothingUnderTest() throws Exception {
		myTab();
		IntegralShopActivity shop = open(main, R.id.my_integral, IntegralShopActivity.class);
		IntegrationRuleActivity rules = open(shop, R.id.integrationrule, IntegrationRuleActivity.class);
		WebView web = (WebView) rules.findViewById(R.id.rule_web);
		assertEquals(UrlPath.ViewGetScoreWay, shadowOf(web).getLastLoadedUrl());
		assertEquals("积分规则", ((TextView) rules.findViewById(R.id.web_name)).getText().toString());
	}

	@Test
	public void serviceCellsOpenTheirPagesNearThePosition() throws Exception {
		// `locate()` replaces login here; the first five cells need the position the app stored.
		locate();
		main = open(MainActivity.class, null);
		ServiceActivity services = open(main, R.id.service, ServiceActivity.class);
		assertTrue(screen(services).contains("附近加油站"));
		GridView grid = (GridView) services.findViewById(R.id.service_list);
		// Each entry must appear in the URL that cell `i` loads; entries are matched as written,
		// percent-encoding included.
		String[] pages = { "base/service/queryViolation.do", "page/distance/index.jsp", "typeName=%E9%93%B6%E8%A1%8C",
				"typeName=%E4%BD%8F%E5%AE%BF", "typeName=%E9%A4%90%E9%A5%AE", "typeName=%E5%8A%A0%E6%B2%B9%E7%AB%99",
				"typeName=%E6%B1%BD%E8%BD%A6%E7%BB%B4%E4%BF%AE" };
		for (int i = 0; i < pages.length; i++) {
			int toasts = ShadowToast.shownToastCount();
			grid.performItemClick(grid.getChildAt(i), i, i);
			WebInfoActivity web = open(services, WebInfoActivity.class);
			WebView view = (WebView) web.findViewById(R.id.web_info_web);
			assertTrue(pages[i], Host.waitFor(() -> shadowOf(view).getLastLoadedUrl() != null));
			assertTrue(shadowOf(view).getLastLoadedUrl().contains(pages[i]));
			// The first two pages carry no coordinates. Every later cell's URL must include the
			// located latitude and longitude, and no cell may raise a toast.
			assertTrue(i < 2 || shadowOf(view).getLastLoadedUrl().contains("latitude=39.959912&longitude=116.298056&"));
			assertEquals(toasts, ShadowToast.shownToastCount());
		}

		((LocationApplication) services.getApplication()).isLacation = false;
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("亲，抱歉，未能获取到您的位置，请确保打开定位功能，稍后再试!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(services).getNextStartedActivity());
	}

	@Test
	public void shopOpenedOfflineExchangesLaterAndReloadsPageOneOnReturn() throws Exception {
		eightMoreGifts();
		myTab();
		// Opening the shop offline gives the network toast and an empty list.
		network(false);
		IntegralShopActivity shop = open(main, R.id.my_integral, IntegralShopActivity.class);
		assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());
		network(true);
		// `callActivityOnRestart` runs the shop's restart handling directly, which reloads page
		// one.
		Instrumentation android = new Instrumentation();
		android.callActivityOnRestart(shop);
		assertTrue(screen(shop), shows(shop, "10元话费充值卡"));
		PullListView list = (PullListView) shop.findViewById(R.id.shop_kindlist);
		row(list, 0).findViewById(R.id.exchange_btn).performClick();
		assertTrue(toasted("兑换成功"));

		loadMore(list);
		assertTrue(Host.waitFor(() -> shop.listAll.size() == 12));
		// A restart after paging drops the list from 12 back to page one's 10 and resets the
		// footer text.
		android.callActivityOnRestart(shop);
		assertTrue(Host.waitFor(() -> shop.listAll.size() == 10));
		assertEquals("上拉加载更多", footer(list).getText().toString());
	}

	@Test
	public void tradeWithoutStatusShowsNoStatusAfterARefresh() throws Exception {
		myTab();
		MoeyActivity moey = open(main, R.id.my_moey, MoeyActivity.class);
		IncomeActivity spending = open(moey, R.id.moey_expenditure, IncomeActivity.class);
		assertTrue(shows(spending, "交易成功"));
		// Trade 2 is the spending row; without a status field the refreshed row shows no status
		// text but still shows its amount.
		server.store.list("trades").get(2).getAsJsonObject().remove("tradeStatus");
		ListView list = (ListView) spending.findViewById(R.id.income_listView);
		pullDown(list);
		assertTrue(screen(spending), Host.waitFor(() -> !screen(spending).contains("交易成功")));
		assertTrue(screen(spending).contains("-200.00"));
	}

	@Test
	public void addressFormTakesATouchOutsideItsFields() throws Exception {
		DeliveryInforActivity form = addressForm();
		// The down event at (300, 5) lands above the form's fields. The test only requires that
		// the form does not finish.
		long t = SystemClock.uptimeMillis();
		form.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 5, 0));
		assertFalse(form.isFinishing());
	}
}
