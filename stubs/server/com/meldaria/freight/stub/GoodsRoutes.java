package com.meldaria.freight.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GoodsRoutes {
	private static final String[] LEVELS = { "PCode", "CCode", "TCode" };
	private static final String[] COPIED = { "publishId", "fromPlace", "toPlace", "infoContent", "goodsClass", "goodsName",
			"weight", "weightUnit", "volume", "volumeUnit", "price", "priceUnit", "carTypeNeedName", "carLengthNeedName",
			"loadDate", "publishTime", "mark", "linkMobile1", "linkMobile2", "enterpriseName", "address", "isAuth",
			"isStruct" };

	static void register(StubServer s) {
		Store st = s.store;

		s.route("goodsSource/getGoodsSources.do", req -> {
			String userId = req.param("userId");
			List<JsonObject> all = new ArrayList<>();
			for (JsonElement e : st.list("goods")) {
				JsonObject g = e.getAsJsonObject();
				if (placeMatches(g, req) && keywordsMatch(g, req.param("keywords")))
					all.add(forUser(st, g, userId));
			}
			all.sort((a, b) -> Long.compare(b.get("publishTime").getAsLong(), a.get("publishTime").getAsLong()));
			JsonObject answer = Store.page(Store.ok(), "goodsSources", all, req);
			answer.addProperty("goodsSourcesCount", String.valueOf(all.size()));
			return answer;
		});

		s.route("goodsSource/addGoodsSourceBrowses.do", req -> {
			JsonObject g = st.find("goods", "goodsSourceId", req.param("infoId"));
			if (g == null)
				return Store.fail("40001", "货源不存在");
			JsonObject b = new JsonObject();
			b.addProperty("browseId", st.nextId());
			b.addProperty("userId", req.param("userId"));
			b.addProperty("infoId", req.param("infoId"));
			b.addProperty("browseTerminal", req.param("browseTerminal"));
			b.addProperty("browseTime", System.currentTimeMillis());
			st.list("browses").add(b);
			int count = st.where("browses", "infoId", req.param("infoId")).size();
			g.addProperty("browseCount", String.valueOf(count));
			JsonObject ok = Store.ok();
			ok.addProperty("browseCount", String.valueOf(count));
			return ok;
		});

		s.route("order/transport/grabWaybill.do", req -> {
			String userId = req.param("userId");
			JsonObject user = st.user(userId);
			if (user == null)
				return Store.fail("10002", "用户不存在");
			JsonObject g = st.find("goods", "goodsSourceId", req.param("infoId"));
			if (g == null)
				return Store.fail("40001", "货源不存在");
			List<JsonObject> cars = st.where("cars", "userId", userId);
			if (cars.isEmpty())
				return Store.fail("40002", "请先添加车辆再抢单");
			if (grabbed(st, userId, Store.str(g, "goodsSourceId")))
				return Store.fail("40003", "您已抢过该货源，请勿重复抢单");
			long now = System.currentTimeMillis();
			String id = st.nextId();
			JsonObject w = new JsonObject();
			w.addProperty("waybillId", id);
			w.addProperty("waybillNo", "YD" + new SimpleDateFormat("yyyyMMdd").format(new Date(now)) + id);
			w.addProperty("userId", userId);
			w.addProperty("waybillStatus", WaybillRoutes.GRAB);
			w.addProperty("goodsSourceId", Store.str(g, "goodsSourceId"));
			w.addProperty("shipperId", Store.str(g, "userId"));
			w.addProperty("createTime", now);
			for (String key : COPIED)
				if (g.has(key))
					w.add(key, g.get(key).deepCopy());
			w.addProperty("goodsType", Store.str(g, "goodsTypeName"));
			w.addProperty("linkman", Store.str(g, "linkMan"));
			w.addProperty("linkPhone", Store.str(g, "linkMobile2"));
			w.addProperty("distance", Store.str(g, "transportDistance"));
			JsonObject car = cars.get(0);
			w.addProperty("carId", Store.str(car, "id"));
			w.addProperty("carNo", Store.str(car, "carNo"));
			st.list("waybills").add(w);
			JsonObject ok = Store.ok();
			ok.addProperty("waybillId", id);
			return ok;
		});

		s.route("user/favorite/favoriteInfo.do", req -> {
			String userId = req.param("userId");
			if (st.user(userId) == null)
				return Store.fail("10002", "用户不存在");
			if (st.find("goods", "goodsSourceId", req.param("infoId")) == null)
				return Store.fail("40001", "货源不存在");
			JsonObject fav = favorite(st, userId, req.param("infoId"));
			if (fav == null) {
				fav = new JsonObject();
				fav.addProperty("favoriteId", st.nextId());
				fav.addProperty("userId", userId);
				fav.addProperty("infoId", req.param("infoId"));
				fav.addProperty("infoType", req.param("infoType"));
				fav.addProperty("favoriteTime", System.currentTimeMillis());
				st.list("favorites").add(fav);
			}
			JsonObject ok = Store.ok();
			ok.addProperty("favoriteId", Store.str(fav, "favoriteId"));
			return ok;
		});

		s.route("user/favorite/cancelFavorite.do", req -> {
			JsonObject fav = null;
			for (JsonObject f : st.where("favorites", "favoriteId", req.param("favoriteId")))
				if (f.get("userId").getAsString().equals(req.param("userId")))
					fav = f;
			if (fav == null)
				return Store.fail("40004", "收藏不存在");
			st.list("favorites").remove(fav);
			JsonObject ok = Store.ok();
			ok.addProperty("favoriteId", "0");
			return ok;
		});

		s.route("user/favorite/getFavoriteInfos.do", req -> {
			String userId = req.param("userId");
			List<JsonObject> favs = st.where("favorites", "userId", userId);
			favs.sort((a, b) -> Long.compare(b.get("favoriteTime").getAsLong(), a.get("favoriteTime").getAsLong()));
			List<JsonObject> all = new ArrayList<>();
			for (JsonObject f : favs) {
				JsonObject g = st.find("goods", "goodsSourceId", Store.str(f, "infoId"));
				if (g != null && placeMatches(g, req))
					all.add(forUser(st, g, userId));
			}
			return Store.page(Store.ok(), "favorites", all, req);
		});

		s.route("complain/addComplain.do", req -> {
			String person = req.param("complainPerson");
			if (st.user(person) == null)
				return Store.fail("10002", "用户不存在");
			if (st.find("goods", "goodsSourceId", req.param("infoId")) == null)
				return Store.fail("40001", "货源不存在");
			if (complained(st, person, req.param("infoId")))
				return Store.fail("70000", "您已投诉过该货源，请勿重复投诉");
			JsonObject c = new JsonObject();
			c.addProperty("complainId", st.nextId());
			for (String key : new String[] { "complainPerson", "infoId", "infoType", "complainItem", "complainContent" })
				c.addProperty(key, req.param(key));
			c.addProperty("complainTime", System.currentTimeMillis());
			st.list("complaints").add(c);
			return Store.ok();
		});
	}

	/** the goods source as the given user sees it: grab, favourite and complaint marks */
	static JsonObject forUser(Store st, JsonObject g, String userId) {
		JsonObject o = g.deepCopy();
		String id = Store.str(g, "goodsSourceId");
		JsonObject fav = favorite(st, userId, id);
		o.addProperty("isGrabPublish", grabbed(st, userId, id) ? "0" : "1");
		o.addProperty("favoriteId", fav == null ? "0" : Store.str(fav, "favoriteId"));
		o.addProperty("isComplain", complained(st, userId, id) ? "1" : "0");
		return o;
	}

	static boolean grabbed(Store st, String userId, String goodsSourceId) {
		for (JsonObject w : st.where("waybills", "goodsSourceId", goodsSourceId))
			if (userId != null && userId.equals(Store.str(w, "userId")))
				return true;
		return false;
	}

	static JsonObject favorite(Store st, String userId, String infoId) {
		for (JsonObject f : st.where("favorites", "infoId", infoId))
			if (userId != null && userId.equals(Store.str(f, "userId")))
				return f;
		return null;
	}

	static boolean complained(Store st, String userId, String infoId) {
		for (JsonObject c : st.where("complaints", "infoId", infoId))
			if (userId != null && userId.equals(Store.str(c, "complainPerson")))
				return true;
		return false;
	}

	/** each region code the request gives (from/to, province/city/district) must equal the goods' code at that level */
	static boolean placeMatches(JsonObject g, Req req) {
		for (String side : new String[] { "from", "to" })
			for (String level : LEVELS) {
				String want = req.param(side + level);
				if (want != null && !want.isEmpty() && !"null".equals(want) && !want.equals(Store.str(g, side + level)))
					return false;
			}
		return true;
	}

	/** every comma-separated keyword must occur in the goods' text: places (all levels), car needs, goods, content */
	static boolean keywordsMatch(JsonObject g, String keywords) {
		if (keywords == null || keywords.trim().isEmpty())
			return true;
		StringBuilder text = new StringBuilder();
		for (String key : new String[] { "fromPlace", "toPlace", "carTypeNeedName", "carLengthNeedName", "goodsName",
				"goodsTypeName", "infoContent", "enterpriseName" })
			text.append(AccountRoutes.nz(Store.str(g, key))).append(',');
		Map<String, HomeRoutes.Region> regions = HomeRoutes.regions();
		for (String side : new String[] { "from", "to" })
			for (String level : LEVELS) {
				HomeRoutes.Region r = regions.get(Store.str(g, side + level));
				if (r != null)
					text.append(r.name).append(',').append(r.fullName).append(',');
			}
		for (String k : keywords.split(","))
			if (!k.trim().isEmpty() && text.indexOf(k.trim()) < 0)
				return false;
		return true;
	}
}
