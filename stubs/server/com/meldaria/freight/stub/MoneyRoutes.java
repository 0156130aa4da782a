package com.meldaria.freight.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Wallet (user "accountMoney", list "trades": TradeVo.Trade shape plus userId, tradeId, tradeNo, tradeType
 * "1" income / "2" spending; tradeStatus "1" failed / "2" succeeded / "3" processing), points (user
 * "accountScore", lists "gifts", "scoreRecs", "exchangeRecs") and the service pages.
 */
public class MoneyRoutes {

	static final String INCOME = "1";
	static final String SPENDING = "2";
	static final String TRADE_FAILED = "1";
	static final String TRADE_DONE = "2";
	static final String TRADE_UNPAID = "3";
	static final String EXCHANGING = "1";

	static void register(final StubServer s) {
		final Store store = s.store;

		s.route("pay/getUserBalance.do", new Route() {
			public Object handle(Req req) {
				JsonObject user = store.user(req.param("userId"));
				if (user == null)
					return Store.fail("10002", "用户不存在");
				BigDecimal fill = BigDecimal.ZERO, consume = BigDecimal.ZERO;
				for (JsonObject t : store.where("trades", "userId", Store.str(user, "userId"))) {
					if (!TRADE_DONE.equals(Store.str(t, "tradeStatus")))
						continue;
					if (INCOME.equals(Store.str(t, "tradeType")))
						fill = fill.add(money(Store.str(t, "tradeMoney")));
					else
						consume = consume.add(money(Store.str(t, "tradeMoney")));
				}
				JsonObject answer = Store.ok();
				answer.addProperty("remainMoney", text(money(Store.str(user, "accountMoney"))));
				answer.addProperty("fillTotal", text(fill));
				answer.addProperty("consumeTotal", text(consume));
				return answer;
			}
		});

		s.route("pay/startTrade.do", new Route() {
			public Object handle(Req req) {
				JsonObject user = store.user(req.param("userId"));
				if (user == null)
					return Store.fail("10002", "用户不存在");
				BigDecimal amount;
				try {
					amount = new BigDecimal(CarRoutes.nz(req.param("tradeMoney")).trim());
				} catch (NumberFormatException e) {
					return Store.fail("50001", "请输入正确的充值金额");
				}
				if (amount.signum() <= 0 || amount.scale() > 2)
					return Store.fail("50001", "请输入正确的充值金额");
				JsonObject t = new JsonObject();
				String id = store.nextId();
				long now = System.currentTimeMillis();
				t.addProperty("tradeId", id);
				t.addProperty("tradeNo", "T" + now + id);
				t.addProperty("userId", Store.str(user, "userId"));
				String type = SPENDING.equals(req.param("tradeType")) ? SPENDING : INCOME;
				t.addProperty("tradeType", type);
				t.addProperty("tradeName", INCOME.equals(type) ? "账户充值" : "账户支付");
				t.addProperty("tradeMoney", text(amount));
				t.addProperty("tradeTime", now);
				t.addProperty("tradeStatus", TRADE_UNPAID);
				store.list("trades").add(t);
				JsonObject answer = Store.ok();
				answer.addProperty("tradeId", id);
				answer.addProperty("tradeNo", Store.str(t, "tradeNo"));
				answer.addProperty("tradeMoney", Store.str(t, "tradeMoney"));
				answer.addProperty("tradeStatus", TRADE_UNPAID);
				return answer;
			}
		});

		s.route("pay/checkTrade.do", new Route() {
			public Object handle(Req req) {
				JsonObject t = store.find("trades", "tradeNo", req.param("tradeNo"));
				if (t == null)
					t = store.find("trades", "tradeId", req.param("tradeId"));
				String userId = req.param("userId");
				if (t == null || userId != null && !userId.equals(Store.str(t, "userId")))
					return Store.fail("50002", "交易不存在");
				String status = Store.str(t, "tradeStatus");
				JsonObject answer = Store.ok();
				answer.addProperty("msg", TRADE_DONE.equals(status) ? "交易成功" : TRADE_FAILED.equals(status) ? "交易失败" : "交易未支付");
				answer.addProperty("tradeId", Store.str(t, "tradeId"));
				answer.addProperty("tradeNo", Store.str(t, "tradeNo"));
				answer.addProperty("tradeMoney", Store.str(t, "tradeMoney"));
				answer.addProperty("tradeStatus", status);
				return answer;
			}
		});

		s.route("pay/queryUserTrade.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				List<JsonObject> all = new ArrayList<>();
				for (JsonObject t : store.where("trades", "userId", userId))
					if (CarRoutes.matches(t, "tradeType", req.param("tradeType")))
						all.add(t);
				WaybillRoutes.sortDesc(all, "tradeTime");
				return Store.page(Store.ok(), "trades", all, req);
			}
		});

		s.route("user/score/scoreGifts.do", new Route() {
			public Object handle(Req req) {
				JsonObject user = store.user(req.param("userId"));
				if (user == null)
					return Store.fail("10002", "用户不存在");
				int score = score(user);
				List<JsonObject> all = new ArrayList<>();
				for (JsonElement e : store.list("gifts")) {
					JsonObject g = e.getAsJsonObject();
					JsonObject kind = g.deepCopy();
					String button;
					if (exchanging(store, Store.str(user, "userId"), Store.str(g, "id")))
						button = "4";
					else if (num(Store.str(g, "surplusNum")) <= 0)
						button = "2";
					else if (score < num(Store.str(g, "exchangeScore")))
						button = "3";
					else
						button = "1";
					kind.addProperty("scoreGiftButton", button);
					all.add(kind);
				}
				JsonObject answer = Store.ok();
				answer.addProperty("accountScore", String.valueOf(score));
				return Store.page(answer, "scoreGifts", all, req);
			}
		});

		s.route("user/score/exchange.do", new Route() {
			public Object handle(Req req) {
				JsonObject user = store.user(req.param("userId"));
				JsonObject gift = store.find("gifts", "id", req.param("giftId"));
				if (user == null || gift == null)
					return Store.fail("30001", "系统处理异常");
				String giftType = Store.str(gift, "giftType");
				String[] address = { "consigneeName", "consigneePhone", "consigneeAddress" };
				if ("02".equals(giftType))
					for (String key : address)
						if (CarRoutes.nz(req.param(key)).trim().isEmpty())
							return Store.fail("30001", "请填写收货信息");
				String userId = Store.str(user, "userId");
				if (exchanging(store, userId, Store.str(gift, "id")))
					return Store.fail("30006", "礼品兑换中");
				int stock = num(Store.str(gift, "surplusNum"));
				if (stock <= 0)
					return Store.fail("30007", "礼品库存不足");
				int cost = num(Store.str(gift, "exchangeScore"));
				int score = score(user);
				if (score < cost)
					return Store.fail("30008", "礼品积分不足");
				user.addProperty("accountScore", String.valueOf(score - cost));
				gift.addProperty("surplusNum", String.valueOf(stock - 1));
				long now = System.currentTimeMillis();
				JsonObject rec = new JsonObject();
				rec.addProperty("exchangeId", store.nextId());
				rec.addProperty("userId", userId);
				rec.addProperty("giftId", Store.str(gift, "id"));
				rec.addProperty("giftName", Store.str(gift, "giftName"));
				rec.addProperty("giftImg", Store.str(gift, "giftImg"));
				rec.addProperty("giftType", giftType);
				rec.addProperty("exchangeScore", String.valueOf(cost));
				rec.addProperty("exchangeTime", WaybillRoutes.text(now));
				rec.addProperty("exchangeStatus", EXCHANGING);
				if ("02".equals(giftType)) {
					for (String key : address)
						rec.addProperty(key, req.param(key));
					rec.addProperty("zipCode", req.param("zipCode"));
				}
				store.list("exchangeRecs").add(rec);
				JsonObject sr = new JsonObject();
				sr.addProperty("scoreRecId", store.nextId());
				sr.addProperty("userId", userId);
				sr.addProperty("scoreItemName", "兑换礼品：" + Store.str(gift, "giftName"));
				sr.addProperty("scoreValue", "-" + cost);
				sr.addProperty("getScoreTime", WaybillRoutes.text(now));
				store.list("scoreRecs").add(sr);
				return Store.ok();
			}
		});

		s.route("user/score/userScoreRec.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				List<JsonObject> all = store.where("scoreRecs", "userId", userId);
				WaybillRoutes.sortDesc(all, "getScoreTime");
				return Store.page(Store.ok(), "userScoreRecs", all, req);
			}
		});

		s.route("user/score/userScoreExchangeRec.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				List<JsonObject> all = store.where("exchangeRecs", "userId", userId);
				WaybillRoutes.sortDesc(all, "exchangeTime");
				return Store.page(Store.ok(), "userScoreExchangeRec", all, req);
			}
		});

		s.route("base/service/queryViolation.do", new Route() {
			public Object handle(Req req) {
				String carNo = CarRoutes.nz(req.param("carNo")).trim();
				StringBuilder body = new StringBuilder();
				body.append("<form method=\"get\" action=\"queryViolation.do\">车牌号：<input name=\"carNo\" value=\"")
						.append(esc(carNo)).append("\"/> <input type=\"submit\" value=\"查询\"/></form>");
				if (!carNo.isEmpty()) {
					List<JsonObject> found = store.where("violations", "carNo", carNo);
					if (found.isEmpty())
						body.append("<p>车辆 ").append(esc(carNo)).append(" 暂无违章记录</p>");
					else {
						body.append("<p>车辆 ").append(esc(carNo)).append(" 共 ").append(found.size()).append(" 条违章记录</p><ul>");
						for (JsonObject v : found)
							body.append("<li>").append(esc(Store.str(v, "time"))).append(" ").append(esc(Store.str(v, "place")))
									.append("：").append(esc(Store.str(v, "reason"))).append("，罚款").append(esc(Store.str(v, "fine")))
									.append("元，扣").append(esc(Store.str(v, "points"))).append("分</li>");
						body.append("</ul>");
					}
				}
				return Raw.html(page("违章查询", body.toString()));
			}
		});

		s.route("base/service/searchNear.do", new Route() {
			public Object handle(Req req) {
				String typeName = CarRoutes.nz(req.param("typeName"));
				double lat, lng;
				try {
					lat = Double.parseDouble(req.param("latitude"));
					lng = Double.parseDouble(req.param("longitude"));
				} catch (RuntimeException e) {
					return Raw.html(page("附近" + esc(typeName), "<p>未能获取到您的位置</p>"));
				}
				List<JsonObject> near = new ArrayList<>();
				for (JsonObject p : store.where("places", "typeName", typeName)) {
					double km = CarRoutes.km(lat, lng, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
					if (km <= NEAR_KM) {
						JsonObject o = p.deepCopy();
						o.addProperty("km", km);
						near.add(o);
					}
				}
				near.sort((a, b) -> Double.compare(a.get("km").getAsDouble(), b.get("km").getAsDouble()));
				StringBuilder body = new StringBuilder();
				body.append("<p>您的位置：").append(lat).append(", ").append(lng).append("</p>");
				if (near.isEmpty())
					body.append("<p>附近").append(NEAR_KM).append("公里内没有找到").append(esc(typeName)).append("</p>");
				else {
					body.append("<ul>");
					for (JsonObject p : near)
						body.append("<li>").append(esc(Store.str(p, "name"))).append("（")
								.append(String.format("%.1f", p.get("km").getAsDouble())).append("公里）<br/>")
								.append(esc(Store.str(p, "address"))).append(" ").append(esc(Store.str(p, "phone"))).append("</li>");
					body.append("</ul>");
				}
				return Raw.html(page("附近" + esc(typeName), body.toString()));
			}
		});

		s.route("page/distance/index.jsp", new Route() {
			public Object handle(Req req) {
				String from = CarRoutes.nz(req.param("from")).trim(), to = CarRoutes.nz(req.param("to")).trim();
				StringBuilder body = new StringBuilder();
				body.append("<form method=\"get\" action=\"index.jsp\">出发地：<input name=\"from\" value=\"").append(esc(from))
						.append("\"/><br/>目的地：<input name=\"to\" value=\"").append(esc(to))
						.append("\"/><br/><input type=\"submit\" value=\"计算里程\"/></form>");
				if (!from.isEmpty() && !to.isEmpty()) {
					JsonObject a = place(store, from), b = place(store, to);
					if (a == null || b == null)
						body.append("<p>未找到").append(esc(a == null ? from : to)).append("</p>");
					else
						body.append("<p>").append(esc(Store.str(a, "name"))).append(" 到 ").append(esc(Store.str(b, "name")))
								.append(" 直线距离约 ").append(Math.round(CarRoutes.km(a, b))).append(" 公里</p>");
				}
				return Raw.html(page("里程计算", body.toString()));
			}
		});

		s.route("userScoreRec/viewGetScoreWay.do", req -> Raw.html(page("积分规则",
				"<p>一、新注册的账号积分为 0。</p>"
						+ "<p>二、兑换礼品时扣除该礼品所需的积分，并在积分记录中记下“兑换礼品：礼品名称”及扣除的分值。</p>"
						+ "<p>三、以下情况不能兑换，积分不扣除：积分少于礼品所需积分；礼品库存不足；同一礼品正在兑换中；"
						+ "实物礼品未填写收货人、联系电话和收货地址。</p>")));
	}

	static final int NEAR_KM = 10;

	/** A point of list "regionPoints" by its name, full name or code. */
	static JsonObject place(Store store, String nameOrCode) {
		for (String key : new String[] { "name", "fullName", "distCode" }) {
			JsonObject p = store.find("regionPoints", key, nameOrCode);
			if (p != null)
				return p;
		}
		return null;
	}

	static boolean exchanging(Store store, String userId, String giftId) {
		for (JsonObject r : store.where("exchangeRecs", "giftId", giftId))
			if (userId.equals(Store.str(r, "userId")) && EXCHANGING.equals(Store.str(r, "exchangeStatus")))
				return true;
		return false;
	}

	static int score(JsonObject user) {
		return num(Store.str(user, "accountScore"));
	}

	static int num(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static BigDecimal money(String v) {
		try {
			return new BigDecimal(v.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	static String text(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String esc(String v) {
		if (v == null)
			return "";
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}
}
