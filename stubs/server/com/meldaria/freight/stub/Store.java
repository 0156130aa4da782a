package com.meldaria.freight.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
	public static final int PAGE_SIZE = 10;
	public static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());

	public final JsonObject root = new JsonObject();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private long lastId = 100000;

	public Store() {
		merge("/stub-seed.json");
		merge("/stub-seed-more.json");
	}

	private void merge(String resource) {
		InputStream in = Store.class.getResourceAsStream(resource);
		if (in == null)
			return;
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			JsonObject seed = JsonParser.parseReader(r).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
				JsonElement old = root.get(e.getKey());
				if (old != null && old.isJsonArray() && e.getValue().isJsonArray())
					old.getAsJsonArray().addAll(e.getValue().getAsJsonArray());
				else
					root.add(e.getKey(), e.getValue().deepCopy());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized JsonArray list(String name) {
		JsonElement e = root.get(name);
		if (e == null || !e.isJsonArray()) {
			JsonArray a = new JsonArray();
			root.add(name, a);
			return a;
		}
		return e.getAsJsonArray();
	}

	public JsonObject find(String list, String key, String value) {
		for (JsonElement e : list(list)) {
			JsonObject o = e.getAsJsonObject();
			if (value != null && value.equals(str(o, key)))
				return o;
		}
		return null;
	}

	public List<JsonObject> where(String list, String key, String value) {
		List<JsonObject> all = new ArrayList<>();
		for (JsonElement e : list(list)) {
			JsonObject o = e.getAsJsonObject();
			if (value != null && value.equals(str(o, key)))
				all.add(o);
		}
		return all;
	}

	public synchronized String nextId() {
		return String.valueOf(++lastId);
	}

	public String saveFile(byte[] data) {
		String id = nextId();
		files.put(id, data);
		return id;
	}

	public byte[] file(String id) {
		if (id == null)
			return null;
		byte[] data = files.get(id);
		if (data != null)
			return data;
		File[] seeds = new File("stubs/data/files").listFiles();
		if (seeds != null)
			for (File f : seeds) {
				String n = f.getName();
				if (n.equals(id) || n.startsWith(id + "."))
					try {
						return Files.readAllBytes(f.toPath());
					} catch (IOException e) {
						return null;
					}
			}
		for (String ext : new String[] { ".jpg", ".png", ".apk" }) {
			InputStream in = Store.class.getResourceAsStream("/files/" + id + ext);
			if (in != null)
				try (InputStream i = in) {
					return i.readAllBytes();
				} catch (IOException e) {
					return null;
				}
		}
		return null;
	}

	public JsonObject user(String userId) {
		return find("users", "userId", userId);
	}

	public static JsonObject ok() {
		return fail("0", "成功");
	}

	public static JsonObject fail(String code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		return o;
	}

	public static JsonObject page(JsonObject answer, String field, List<JsonObject> all, Req req) {
		int pageSize = req.intParam("pageSize", PAGE_SIZE);
		int pageNo = Math.max(1, req.intParam("pageNo", 1));
		int total = all.size();
		int pages = Math.max(1, (total + pageSize - 1) / pageSize);
		JsonArray rows = new JsonArray();
		for (int i = (pageNo - 1) * pageSize; i < Math.min(total, pageNo * pageSize); i++)
			rows.add(all.get(i));
		answer.add(field, rows);
		answer.addProperty("totalPageNum", String.valueOf(pages));
		answer.addProperty("totalNum", String.valueOf(total));
		answer.addProperty("pageNo", String.valueOf(pageNo));
		return answer;
	}

	public static void log(String line) {
		System.out.println("[stub] " + line);
		logged.add(line);
	}

	public static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
