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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeRoutes {
	static final String BASE_DATA_FILE = "src/main/assets/basedata.json";
	static final String PERIODICAL_FILE = "src/main/assets/periodical.json";

	static void register(StubServer s) {
		Store st = s.store;

		s.route("base/data/getBaseDataVersion.do", req -> {
			JsonArray versions = new JsonArray();
			for (JsonElement e : st.list("dataVersions")) {
				JsonObject v = e.getAsJsonObject();
				if (matches(v, "belongProduct", req) && matches(v, "terminalType", req))
					versions.add(v);
			}
			JsonObject ok = Store.ok();
			ok.add("baseDatas", versions);
			return ok;
		});

		s.route("base/data/getAllDictVals.do", req -> dataFile(st, BASE_DATA_FILE, "BASE_DATA"));

		s.route("base/data/getPeriodicals.do", req -> dataFile(st, PERIODICAL_FILE, "PERIODICAL_DATA"));

		s.route("base/server/getAppVersion.do", req -> {
			JsonObject latest = null;
			for (JsonElement e : st.list("appVersions")) {
				JsonObject v = e.getAsJsonObject();
				if (matches(v, "appCode", req) && matches(v, "appSystem", req))
					latest = v;
			}
			if (latest == null)
				return Store.fail("20001", "暂无版本信息");
			JsonObject ok = Store.ok();
			ok.add("appInfo", latest);
			return ok;
		});

		s.route("base/server/downLoad.do", req -> {
			byte[] data = st.file(req.param("id"));
			if (data == null)
				return null;
			return new Raw(200, contentType(data), data);
		});

		s.route("base/service/getWeatherInfo.do", req -> {
			JsonObject weather = null;
			for (String code : chain(req.param("cityCode"))) {
				JsonObject w = st.find("weather", "cityCode", code);
				if (w != null)
					weather = w;
			}
			if (weather == null)
				return Store.fail("20002", "暂无该城市的天气信息");
			JsonObject ok = Store.ok();
			ok.add("weatherInfo", weather);
			return ok;
		});

		s.route("base/validateUserJumpPage.do", req -> {
			JsonObject user = st.user(req.param("userId"));
			if (user == null)
				return Store.fail("10002", "用户不存在");
			JsonObject ok = Store.ok();
			ok.addProperty("isJumpPage", Store.str(user, "isJumpPage"));
			return ok;
		});

		s.route("user/location/addUserLocation.do", req -> {
			if (st.user(req.param("driver")) == null)
				return Store.fail("10002", "用户不存在");
			JsonObject loc = new JsonObject();
			loc.addProperty("locationId", st.nextId());
			loc.addProperty("userId", req.param("driver"));
			for (String key : new String[] { "longitude", "latitude", "locationName", "mobile" })
				loc.addProperty(key, req.param(key));
			loc.addProperty("locationTime", System.currentTimeMillis());
			st.list("locations").add(loc);
			return Store.ok();
		});
	}

	private static boolean matches(JsonObject o, String key, Req req) {
		String want = req.param(key);
		return want == null || want.isEmpty() || want.equals(Store.str(o, key));
	}

	private static Object dataFile(Store st, String file, String dataCode) throws IOException {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))
				.getAsJsonObject();
		JsonObject version = st.find("dataVersions", "dataCode", dataCode);
		if (version != null)
			data.addProperty("dataVersion", Store.str(version, "version"));
		data.addProperty("code", "0");
		data.addProperty("msg", "成功");
		return data;
	}

	private static String contentType(byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
			return "image/png";
		if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8)
			return "image/jpeg";
		if (d.length > 1 && d[0] == 'P' && d[1] == 'K')
			return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	// ---- the district tree of the app's base data: code -> region

	static class Region {
		String code, name, fullName, parent;
		int level;
	}

	private static Map<String, Region> regions;

	static synchronized Map<String, Region> regions() {
		if (regions == null) {
			Map<String, Region> map = new HashMap<>();
			try {
				JsonObject data = JsonParser.parseString(
						new String(Files.readAllBytes(Paths.get(BASE_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
				index(map, data.getAsJsonArray("districtList"), null, 1);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			regions = map;
		}
		return regions;
	}

	private static void index(Map<String, Region> map, JsonArray list, String parent, int level) {
		if (list == null)
			return;
		for (JsonElement e : list) {
			JsonObject o = e.getAsJsonObject();
			Region r = new Region();
			r.code = Store.str(o, "distCode");
			r.name = Store.str(o, "distName");
			r.fullName = Store.str(o, "fullName");
			r.parent = parent;
			r.level = level;
			map.put(r.code, r);
			JsonElement kids = o.get("childDistricts");
			if (kids != null && kids.isJsonArray())
				index(map, kids.getAsJsonArray(), r.code, level + 1);
		}
	}

	/** the code and its ancestors, top level first; just the code itself when the tree does not know it */
	static List<String> chain(String code) {
		List<String> out = new ArrayList<>();
		if (code == null || code.isEmpty())
			return out;
		Map<String, Region> map = regions();
		for (String c = code; c != null; c = map.containsKey(c) ? map.get(c).parent : null)
			out.add(0, c);
		return out;
	}
}
