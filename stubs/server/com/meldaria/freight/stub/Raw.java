package com.meldaria.freight.stub;

import java.nio.charset.StandardCharsets;

public class Raw {
	public final int status;
	public final String contentType;
	public final byte[] body;

	public Raw(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Raw html(String text) {
		return new Raw(200, "text/html; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
