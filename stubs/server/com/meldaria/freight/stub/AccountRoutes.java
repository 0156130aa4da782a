package com.meldaria.freight.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Random;

public class AccountRoutes {
	private static final Random RANDOM = new Random();

	static void register(StubServer s) {
		Store st = s.store;

		s.route("base/login.do", req -> {
			JsonObject user = account(st, req.param("accountName"));
			if (user == null)
				return Store.fail("10002", "账号不存在");
			if (!nz(Store.str(user, "password")).equalsIgnoreCase(nz(req.param("password"))))
				return Store.fail("10001", "用户名或密码错误");
			return loginAnswer(st, user, req);
		});

		s.route("base/server/sendValidCode.do", req -> {
			String mobile = req.param("mobileNo");
			if (mobile == null || !mobile.matches("1\\d{10}"))
				return Store.fail("10010", "手机号码有误");
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			JsonObject rec = st.find("validCodes", "mobile", mobile);
			if (rec == null) {
				rec = new JsonObject();
				rec.addProperty("mobile", mobile);
				st.list("validCodes").add(rec);
			}
			rec.addProperty("code", code);
			rec.addProperty("sendType", req.param("sendType"));
			rec.addProperty("sendTime", System.currentTimeMillis());
			Store.log("SMS to " + mobile + ": " + code);
			return Store.ok();
		});

		s.route("base/validCodeLogin.do", req -> {
			String mobile = req.param("accountName");
			if (!useCode(st, mobile, req.param("validCode")))
				return Store.fail("10003", "验证码错误");
			JsonObject user = account(st, mobile);
			if (user == null)
				user = newUser(st, mobile, "", req);
			return loginAnswer(st, user, req);
		});

		s.route("base/register.do", req -> {
			String mobile = req.param("accountName");
			if (account(st, mobile) != null)
				return Store.fail("10004", "该手机号已注册");
			if (!useCode(st, mobile, req.param("validCode")))
				return Store.fail("10003", "验证码错误");
			JsonObject user = newUser(st, mobile, nz(req.param("password")), req);
			JsonObject ok = Store.ok();
			ok.addProperty("userId", Store.str(user, "userId"));
			return ok;
		});

		s.route("user/getUserInfo.do", req -> {
			JsonObject user = st.user(req.param("userId"));
			if (user == null)
				return Store.fail("10002", "用户不存在");
			JsonObject ok = Store.ok();
			ok.add("userInfo", userInfo(st, user));
			return ok;
		});

		s.route("user/updateUserInfo.do", req -> {
			JsonObject user = st.user(req.param("userId"));
			if (user == null)
				return Store.fail("10002", "用户不存在");
			for (String key : new String[] { "nickName", "mobilePhone", "QQ" })
				if (req.param(key) != null)
					user.addProperty(key, req.param(key));
			Upload head = req.files.get("headImage");
			if (head != null && head.data.length > 0) {
				JsonArray ids = new JsonArray();
				ids.add(st.saveFile(head.data));
				user.add("headImage", ids);
			}
			user.addProperty("isJumpPage", "0");
			JsonObject ok = Store.ok();
			ok.add("userInfo", userInfo(st, user));
			return ok;
		});

		s.route("user/updatePwd.do", req -> {
			JsonObject user = account(st, req.param("accountName"));
			if (user == null)
				return Store.fail("10002", "账号不存在");
			if (!nz(Store.str(user, "password")).equalsIgnoreCase(nz(req.param("oldPwd"))))
				return Store.fail("10005", "原密码错误");
			user.addProperty("password", nz(req.param("newPwd")).toLowerCase());
			return Store.ok();
		});

		s.route("user/feedBack.do", req -> {
			if (st.user(req.param("userId")) == null)
				return Store.fail("10002", "用户不存在");
			JsonObject fb = new JsonObject();
			fb.addProperty("feedbackId", st.nextId());
			for (String key : new String[] { "userId", "userRealName", "userMobile", "opinion", "source", "loginUserName" })
				fb.addProperty(key, req.param(key));
			fb.addProperty("createTime", System.currentTimeMillis());
			st.list("feedbacks").add(fb);
			return Store.ok();
		});

		s.route("user/auth/getAuthInfo.do", req -> {
			JsonObject user = st.user(req.param("userId"));
			if (user == null)
				return Store.fail("10002", "用户不存在");
			JsonObject auth = st.find("auths", "userId", Store.str(user, "userId"));
			JsonObject info = new JsonObject();
			info.addProperty("userId", Store.str(user, "userId"));
			info.addProperty("realName", Store.str(user, "realName"));
			info.addProperty("mobilePhone", Store.str(user, "mobilePhone"));
			String status = Store.str(user, "authStatus");
			if (auth != null) {
				for (java.util.Map.Entry<String, JsonElement> e : auth.entrySet())
					if (!"authStatus".equals(e.getKey()))
						info.add(e.getKey(), e.getValue().deepCopy());
				status = Store.str(auth, "authStatus");
			}
			JsonObject ok = Store.ok();
			ok.addProperty("authStatus", status == null ? "0" : status);
			ok.add("userInfo", info);
			return ok;
		});

		s.route("page/jsp/about_us.jsp", req -> Raw.html(page("关于我们",
				"<p>货运通司机版：为货车司机找货源、抢单、管理车辆与运单的移动应用。</p>"
						+ "<p>客服电话：400-000-0000</p>")));

		s.route("page/jsp/register_service.jsp", req -> Raw.html(page("服务协议",
				"<p>一、用户注册时须提供真实的手机号码，并对账号下的一切行为负责。</p>"
						+ "<p>二、司机发布的车源与抢单信息须真实有效，不得恶意抢单。</p>"
						+ "<p>三、平台依法保护用户的个人信息，不向第三方出售。</p>")));
	}

	static JsonObject account(Store st, String name) {
		if (name == null || name.isEmpty())
			return null;
		JsonObject user = st.find("users", "accountName", name);
		return user != null ? user : st.find("users", "mobilePhone", name);
	}

	private static boolean useCode(Store st, String mobile, String code) {
		JsonObject rec = st.find("validCodes", "mobile", mobile);
		if (rec == null || code == null || !code.trim().equals(Store.str(rec, "code")))
			return false;
		st.list("validCodes").remove(rec);
		return true;
	}

	private static JsonObject newUser(Store st, String mobile, String password, Req req) {
		JsonObject user = new JsonObject();
		user.addProperty("userId", st.nextId());
		user.addProperty("accountName", mobile);
		user.addProperty("mobilePhone", mobile);
		user.addProperty("password", password.toLowerCase());
		user.addProperty("userType", req.param("userType") != null ? req.param("userType") : nz(req.param("accountType")));
		user.addProperty("nickName", "");
		user.addProperty("realName", "");
		user.addProperty("QQ", "");
		user.add("headImage", null);
		user.addProperty("authStatus", "0");
		user.addProperty("accountMoney", "0.00");
		user.addProperty("accountScore", "0");
		user.addProperty("isJumpPage", "1");
		for (String key : new String[] { "registerPCode", "registerCCode", "registerTCode", "registerName" })
			if (req.param(key) != null)
				user.addProperty(key, req.param(key));
		user.addProperty("createTime", System.currentTimeMillis());
		st.list("users").add(user);
		return user;
	}

	private static JsonObject loginAnswer(Store st, JsonObject user, Req req) {
		user.addProperty("lastLoginArea", req.param("loginArea"));
		user.addProperty("lastLoginTime", System.currentTimeMillis());
		JsonObject ok = Store.ok();
		ok.add("userInfo", userInfo(st, user));
		return ok;
	}

	static JsonObject userInfo(Store st, JsonObject user) {
		JsonObject info = user.deepCopy();
		info.remove("password");
		String id = Store.str(user, "userId");
		int back = 0, local = 0;
		for (JsonObject src : st.where("carSources", "userId", id)) {
			if ("01".equals(Store.str(src, "sourceType")))
				local++;
			else
				back++;
		}
		info.addProperty("carCount", String.valueOf(st.where("cars", "userId", id).size()));
		info.addProperty("carSourceBackCount", String.valueOf(back));
		info.addProperty("carSourceLocalCount", String.valueOf(local));
		info.addProperty("favoriteCount", String.valueOf(st.where("favorites", "userId", id).size()));
		return info;
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}
}
