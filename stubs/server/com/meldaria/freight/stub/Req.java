package com.meldaria.freight.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Req {
	public String path;
	public Map<String, String> params = new HashMap<>();
	public Map<String, Upload> files = new HashMap<>();

	public Req(String path) {
		this.path = path;
	}

	public String param(String name) {
		return params.get(name);
	}

	public int intParam(String name, int def) {
		String v = params.get(name);
		if (v == null || v.trim().isEmpty())
			return def;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static Req parse(String path, String query, String contentType, InputStream in) throws IOException {
		Req req = new Req(path);
		if (query != null)
			req.parseForm(query);
		byte[] body = readAll(in);
		if (body.length > 0 && contentType != null) {
			String ct = contentType.toLowerCase();
			if (ct.startsWith("multipart/form-data"))
				req.parseMultipart(body, boundary(contentType));
			else if (ct.startsWith("application/x-www-form-urlencoded"))
				req.parseForm(new String(body, StandardCharsets.UTF_8));
		}
		return req;
	}

	void parseForm(String text) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String b = part.substring(9);
				if (b.startsWith("\"") && b.endsWith("\""))
					b = b.substring(1, b.length() - 1);
				return b;
			}
		}
		return null;
	}

	void parseMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipCrlf(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			readPart(body, start, end);
			pos = next;
		}
	}

	private void readPart(byte[] body, int start, int end) {
		int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		if (headerEnd < 0 || headerEnd > end)
			return;
		String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
		String name = null, filename = null;
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:"))
				continue;
			name = attr(line, "name");
			filename = attr(line, "filename");
		}
		if (name == null)
			return;
		int dataStart = headerEnd + 4;
		byte[] data = new byte[Math.max(0, end - dataStart)];
		System.arraycopy(body, dataStart, data, 0, data.length);
		if (filename != null)
			files.put(name, new Upload(filename, data));
		else
			params.put(name, new String(data, StandardCharsets.UTF_8));
	}

	private static String attr(String line, String key) {
		for (String part : line.split(";")) {
			part = part.trim();
			if (part.startsWith(key + "=")) {
				String v = part.substring(key.length() + 1);
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int skipCrlf(byte[] b, int i) {
		if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n')
			return i + 2;
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
