package com.meldaria.freight.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Cars (list "cars"), car sources (list "carSources": BackCars.source shape, sourceType "01" / "02",
 * status "3" published / "4" closed), often-run cities (list "runCities") and the real-name
 * application (list "auths": userId, authStatus, ydIdCardPhoto1, ydDrivingPhoto).
 */
public class CarRoutes {

	static final String OPEN = "3";
	static final String CLOSED = "4";
	static final int MAX_RUN_CITIES = 5;

	static void register(final StubServer s) {
		final Store store = s.store;

		s.route("user/car/getUserCars.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				List<JsonObject> cars = store.where("cars", "userId", userId);
				JsonObject answer = Store.ok();
				answer.addProperty("carCount", String.valueOf(cars.size()));
				answer.add("cars", array(cars));
				return answer;
			}
		});

		s.route("user/car/addCar.do", new Route() {
			public Object handle(Req req) throws IOException {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				String carNo = nz(req.param("carNo")).trim();
				String carType = nz(req.param("carType"));
				String carLength = nz(req.param("carLength"));
				if (carNo.length() < 2 || carType.isEmpty() || carLength.isEmpty())
					return Store.fail("20001", "车牌号、车型、车长不能为空");
				String id = req.param("id");
				JsonObject car = null;
				if (id != null && !id.isEmpty()) {
					car = store.find("cars", "id", id);
					if (car == null || !userId.equals(Store.str(car, "userId")))
						return Store.fail("20002", "车辆不存在");
				}
				JsonObject same = store.find("cars", "carNo", carNo);
				if (same != null && same != car)
					return Store.fail("20003", "该车牌号已登记");
				if (car == null) {
					car = new JsonObject();
					car.addProperty("id", store.nextId());
					car.addProperty("userId", userId);
					store.list("cars").add(car);
				}
				car.addProperty("carNo", carNo);
				car.addProperty("firstNoCode", req.param("firstNo"));
				JsonObject type = dict("carTypeList", carType);
				car.addProperty("carTypeCode", type != null ? Store.str(type, "valCode") : carType);
				car.addProperty("carTypeName", type != null ? Store.str(type, "valName") : carType);
				JsonObject length = dict("carLengthList", carLength);
				car.addProperty("carLength", length != null ? Store.str(length, "valName").replace("米", "") : carLength);
				car.addProperty("loadWeight", req.param("loadWeight"));
				car.addProperty("driver", req.param("driver"));
				car.addProperty("driverPhone", req.param("driverPhone"));
				Upload photo = req.files.get("carPhoto");
				if (photo != null && photo.data.length > 0)
					car.addProperty("carPhoto", store.saveFile(photo.data));
				Upload licence = req.files.get("drivingLicencePhoto");
				if (licence != null && licence.data.length > 0) {
					JsonArray ids = new JsonArray();
					ids.add(store.saveFile(licence.data));
					car.add("drivingLicensePhoto", ids);
				}
				for (JsonObject src : store.where("carSources", "carId", Store.str(car, "id")))
					fillCar(src, car);
				return Store.ok();
			}
		});

		s.route("user/car/deleteCar.do", new Route() {
			public Object handle(Req req) {
				JsonObject car = store.find("cars", "id", req.param("carId"));
				if (car == null)
					return Store.fail("20002", "车辆不存在");
				for (JsonObject src : store.where("carSources", "carId", Store.str(car, "id")))
					src.addProperty("status", CLOSED);
				store.list("cars").remove(car);
				return Store.ok();
			}
		});

		s.route("carsource/getBackCars.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				List<JsonObject> all = new ArrayList<>();
				for (JsonObject src : store.where("carSources", "userId", userId))
					if (matches(src, "sourceType", req.param("sourceType")))
						all.add(src);
				WaybillRoutes.sortDesc(all, "publishTime");
				JsonObject answer = Store.ok();
				answer.add("carSource", array(all));
				return answer;
			}
		});

		s.route("carsource/getCanPublishCars.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				List<JsonObject> free = new ArrayList<>();
				for (JsonObject car : store.where("cars", "userId", userId))
					if (openSource(store, Store.str(car, "id"), req.param("sourceType")) == null)
						free.add(car);
				JsonObject answer = Store.ok();
				answer.add("publishCars", array(free));
				return answer;
			}
		});

		s.route("carsource/publishCarSource.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				String sourceType = req.param("sourceType");
				if (!"01".equals(sourceType) && !"02".equals(sourceType))
					return Store.fail("20010", "车源类型有误");
				JsonObject car = store.find("cars", "id", req.param("carId"));
				if (car == null || !userId.equals(Store.str(car, "userId")))
					return Store.fail("20011", "请选择车辆");
				if (nz(req.param("fromPlace")).isEmpty() || nz(req.param("toPlace")).isEmpty())
					return Store.fail("20012", "请选择出发地和目的地");
				JsonObject src = null;
				String carSourceId = req.param("carSourceId");
				if (carSourceId != null && !carSourceId.isEmpty()) {
					src = store.find("carSources", "carSourceId", carSourceId);
					if (src == null || !userId.equals(Store.str(src, "userId")))
						return Store.fail("20013", "车源不存在");
				}
				JsonObject open = openSource(store, Store.str(car, "id"), sourceType);
				if (open != null && open != src)
					return Store.fail("20014", "该车辆已有发布中的车源");
				if (src == null) {
					src = new JsonObject();
					src.addProperty("carSourceId", store.nextId());
					src.addProperty("publishId", store.nextId());
					src.addProperty("userId", userId);
					store.list("carSources").add(src);
				}
				src.addProperty("sourceType", sourceType);
				for (String key : new String[] { "fromPlace", "fromPCode", "fromCCode", "fromTCode", "toPlace", "toPCode",
						"toCCode", "toTCode", "returnBackDate", "commonPhrase", "infoContent", "mark" })
					if (req.param(key) != null)
						src.addProperty(key, req.param(key));
				if (req.param("linkman") != null)
					src.addProperty("linkMan", req.param("linkman"));
				if (req.param("linkMobile1") != null)
					src.addProperty("linkMobile", req.param("linkMobile1"));
				fillCar(src, car);
				src.addProperty("status", OPEN);
				src.addProperty("publishTime", WaybillRoutes.text(System.currentTimeMillis()));
				src.addProperty("transportDistance", distance(store, deepest(src, "from"), deepest(src, "to")));
				return Store.ok();
			}
		});

		s.route("carsource/closeBackCar.do", new Route() {
			public Object handle(Req req) {
				JsonObject src = store.find("carSources", "publishId", req.param("publishId"));
				if (src == null)
					return Store.fail("20013", "车源不存在");
				if (!OPEN.equals(Store.str(src, "status")))
					return Store.fail("20015", "该车源已关闭");
				src.addProperty("status", CLOSED);
				return Store.ok();
			}
		});

		s.route("carsource/deletePublishInfo.do", new Route() {
			public Object handle(Req req) {
				JsonObject src = store.find("carSources", "publishId", req.param("publishId"));
				if (src == null)
					return Store.fail("20013", "车源不存在");
				store.list("carSources").remove(src);
				return Store.ok();
			}
		});

		s.route("user/runcity/getOftenRunCitys.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				JsonObject answer = Store.ok();
				answer.add("runCityList", array(store.where("runCities", "userId", userId)));
				return answer;
			}
		});

		s.route("user/runcity/addOftenRunCity.do", new Route() {
			public Object handle(Req req) {
				String userId = req.param("userId");
				if (store.user(userId) == null)
					return Store.fail("10002", "用户不存在");
				String p = nz(req.param("toProvinceCode")), c = nz(req.param("cityCode")), a = nz(req.param("areaCode"));
				if (p.isEmpty())
					return Store.fail("20020", "请选择城市");
				List<JsonObject> mine = store.where("runCities", "userId", userId);
				for (JsonObject r : mine)
					if (p.equals(Store.str(r, "toProvinceCode")) && c.equals(nz(Store.str(r, "cityCode")))
							&& a.equals(nz(Store.str(r, "areaCode"))))
						return Store.fail("20021", "该城市已存在");
				if (mine.size() >= MAX_RUN_CITIES)
					return Store.fail("20022", "常跑城市最多五条");
				JsonObject r = new JsonObject();
				r.addProperty("runCityId", store.nextId());
				r.addProperty("userId", userId);
				r.addProperty("toProvinceCode", p);
				r.addProperty("cityCode", c);
				r.addProperty("areaCode", a);
				r.addProperty("runCityParentName", regionName(p));
				r.addProperty("runCity", regionName(c));
				r.addProperty("areaCodeName", regionName(a));
				store.list("runCities").add(r);
				return Store.ok();
			}
		});

		s.route("user/runcity/delOftenRunCity.do", new Route() {
			public Object handle(Req req) {
				JsonObject r = store.find("runCities", "runCityId", req.param("runCityId"));
				if (r == null)
					return Store.fail("20023", "常跑城市不存在");
				store.list("runCities").remove(r);
				return Store.ok();
			}
		});

		s.route("user/auth/applyAuth.do", new Route() {
			public Object handle(Req req) {
				JsonObject user = store.user(req.param("userId"));
				if (user == null)
					return Store.fail("10002", "用户不存在");
				Upload idcard = req.files.get("att.auth.idcard");
				Upload driver = req.files.get("att.auth.driver");
				if (idcard == null || idcard.data.length == 0 || driver == null || driver.data.length == 0)
					return Store.fail("20030", "身份证，驾驶证不能为空");
				String userId = Store.str(user, "userId");
				JsonObject auth = store.find("auths", "userId", userId);
				String status = auth != null ? Store.str(auth, "authStatus") : Store.str(user, "authStatus");
				if ("1".equals(status))
					return Store.fail("20031", "认证审核中，请勿重复提交");
				if ("2".equals(status))
					return Store.fail("20032", "已通过实名认证");
				if (auth == null) {
					auth = new JsonObject();
					auth.addProperty("userId", userId);
					store.list("auths").add(auth);
				}
				auth.addProperty("authStatus", "1");
				JsonArray card = new JsonArray();
				card.add(store.saveFile(idcard.data));
				auth.add("ydIdCardPhoto1", card);
				JsonArray licence = new JsonArray();
				licence.add(store.saveFile(driver.data));
				auth.add("ydDrivingPhoto", licence);
				auth.addProperty("applyTime", System.currentTimeMillis());
				user.addProperty("authStatus", "1");
				return Store.ok();
			}
		});
	}

	static void fillCar(JsonObject src, JsonObject car) {
		src.addProperty("carId", Store.str(car, "id"));
		src.addProperty("carNo", Store.str(car, "carNo"));
		src.addProperty("carLength", Store.str(car, "carLength"));
		src.addProperty("carTypeName", Store.str(car, "carTypeName"));
		src.addProperty("loadWeight", Store.str(car, "loadWeight"));
	}

	static JsonObject openSource(Store store, String carId, String sourceType) {
		for (JsonObject src : store.where("carSources", "carId", carId))
			if (OPEN.equals(Store.str(src, "status")) && matches(src, "sourceType", sourceType))
				return src;
		return null;
	}

	/** Straight-line kilometres between two regions, from the points in list "regionPoints" (nearest ancestor with a point). */
	static String distance(Store store, String from, String to) {
		JsonObject a = point(store, from);
		JsonObject b = point(store, to);
		if (a == null || b == null)
			return "";
		return String.valueOf(Math.round(km(a, b)));
	}

	static JsonObject point(Store store, String code) {
		List<String> chain = HomeRoutes.chain(code);
		for (int i = chain.size() - 1; i >= 0; i--) {
			JsonObject p = store.find("regionPoints", "distCode", chain.get(i));
			if (p != null)
				return p;
		}
		return null;
	}

	static String deepest(JsonObject o, String prefix) {
		for (String level : new String[] { "TCode", "CCode", "PCode" }) {
			String code = Store.str(o, prefix + level);
			if (code != null && !code.isEmpty())
				return code;
		}
		return null;
	}

	static double km(JsonObject a, JsonObject b) {
		return km(a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble(), b.get("latitude").getAsDouble(),
				b.get("longitude").getAsDouble());
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
		double dLat = r2 - r1, dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(r1) * Math.cos(r2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static String regionName(String code) {
		if (code == null || code.isEmpty())
			return "";
		HomeRoutes.Region r = HomeRoutes.regions().get(code);
		return r == null ? "" : r.name;
	}

	/** An entry of a base-data list ("carTypeList", "carLengthList") by its valCode (or the code's last part). */
	static JsonObject dict(String list, String code) throws IOException {
		JsonObject data = JsonParser.parseString(
				new String(Files.readAllBytes(Paths.get(HomeRoutes.BASE_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray all = data.getAsJsonArray(list);
		if (all == null)
			return null;
		for (JsonElement e : all) {
			JsonObject o = e.getAsJsonObject();
			String val = Store.str(o, "valCode");
			if (val != null && (val.equals(code) || val.endsWith("_" + code)))
				return o;
		}
		return null;
	}

	static boolean matches(JsonObject o, String key, String want) {
		return want == null || want.isEmpty() || want.equals(Store.str(o, key));
	}

	static JsonArray array(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		for (JsonObject o : list)
			a.add(o);
		return a;
	}

	static String nz(String v) {
		return v == null ? "" : v;
	}
}
