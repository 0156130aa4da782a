package com.meldaria.freight.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Waybills (list "waybills"). Each element belongs to a driver ("userId") and carries
 * "waybillStatus": "grab" (grabbed by the driver, MyWayBill shape), "shipper" (addressed to the
 * driver by a shipper, ShipperWaybill shape), "deal" (dealt: DealWaybill shape plus the shipper
 * fields it came from, and "dealStatus" "1" success / "2" failed, as WaybiDeal_fragment reads it).
 */
public class WaybillRoutes {

	static final String GRAB = "grab";
	static final String SHIPPER = "shipper";
	static final String DEAL = "deal";
	static final String DEAL_SUCCESS = "1";
	static final String DEAL_FAIL = "2";

	static void register(final StubServer s) {
		final Store store = s.store;

		s.route("order/transport/getMyWaybillNumInfo.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				JsonObject num = new JsonObject();
				num.addProperty("noDealNum", String.valueOf(mine(store, userId, GRAB).size()));
				num.addProperty("dealNum", String.valueOf(mine(store, userId, DEAL).size()));
				JsonObject answer = Store.ok();
				answer.add("waybillNumInfo", num);
				return answer;
			}
		});

		s.route("order/transport/myGrabWaybill.do", new Route() {
			public Object handle(Req req) {
				List<JsonObject> all = mine(store, req.param("userId"), GRAB);
				sortDesc(all, "createTime");
				return Store.page(Store.ok(), "waybills", all, req);
			}
		});

		s.route("order/transport/finishWaybill.do", new Route() {
			public Object handle(Req req) {
				List<JsonObject> all = mine(store, req.param("userId"), DEAL);
				sortDesc(all, "dealTime");
				return Store.page(Store.ok(), "waybills", all, req);
			}
		});

		s.route("order/transport/shipperWaybill.do", new Route() {
			public Object handle(Req req) {
				List<JsonObject> all = mine(store, req.param("userId"), SHIPPER);
				sortDesc(all, "creatTime");
				return Store.page(Store.ok(), "waybills", all, req);
			}
		});

		s.route("order/transport/waybillDeal.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				JsonObject w = null;
				for (JsonObject o : store.where("waybills", "waybillId", req.param("waybillId")))
					if (userId != null && userId.equals(Store.str(o, "userId")))
						w = o;
				if (w == null)
					return Store.fail("41001", "运单不存在");
				String status = Store.str(w, "waybillStatus");
				if (DEAL.equals(status) && DEAL_SUCCESS.equals(Store.str(w, "dealStatus")))
					return Store.fail("41002", "该运单已成交");
				if (!SHIPPER.equals(status) && !DEAL.equals(status))
					return Store.fail("41003", "该运单不能成交");
				deal(w, DEAL_SUCCESS, System.currentTimeMillis());
				return Store.ok();
			}
		});
	}

	/** Turns a shipper waybill into a dealt one: adds the DealWaybill fields from the shipper fields. */
	static void deal(JsonObject w, String dealStatus, long time) {
		w.addProperty("waybillStatus", DEAL);
		w.addProperty("dealStatus", dealStatus);
		w.addProperty("dealTime", time);
		w.addProperty("createTime", Store.str(w, "creatTime"));
		if (w.has("sengGoodsDate"))
			w.addProperty("loadDate", w.get("sengGoodsDate").getAsLong());
		w.addProperty("linkman", Store.str(w, "sendGoodsPerson"));
		w.addProperty("linkMobile1", Store.str(w, "sendGoodsMobile"));
		w.addProperty("carTypeNeedName", Store.str(w, "carType"));
		w.addProperty("carLengthNeedName", Store.str(w, "carLength"));
		if (!w.has("goodsType"))
			w.addProperty("goodsType", Store.str(w, "goodsName"));
		if (!w.has("infoContent")) {
			StringBuilder info = new StringBuilder();
			info.append(Store.str(w, "fromPlace")).append("-->").append(Store.str(w, "toPlace"));
			String goods = Store.str(w, "goodsName");
			if (goods != null && !goods.isEmpty())
				info.append("，").append(goods);
			String weight = Store.str(w, "weight");
			if (weight != null && !weight.isEmpty())
				info.append(" ").append(weight).append(nz(Store.str(w, "weightUnit")));
			w.addProperty("infoContent", info.toString());
		}
	}

	static List<JsonObject> mine(Store store, String userId, String... statuses) {
		List<JsonObject> all = new ArrayList<>();
		for (JsonObject o : store.where("waybills", "userId", userId)) {
			String st = Store.str(o, "waybillStatus");
			for (String want : statuses)
				if (want.equals(st))
					all.add(o);
		}
		return all;
	}

	static void sortDesc(List<JsonObject> all, final String key) {
		Collections.sort(all, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(time(b, key), time(a, key));
			}
		});
	}

	/** A time field as millis: a number, or text "yyyy-MM-dd HH:mm:ss". */
	static long time(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull())
			return 0;
		String v = e.getAsString();
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException ex) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime();
			} catch (Exception ex2) {
				return 0;
			}
		}
	}

	static String text(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static String nz(String v) {
		return v == null ? "" : v;
	}
}
