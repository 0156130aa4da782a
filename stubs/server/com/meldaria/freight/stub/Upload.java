package com.meldaria.freight.stub;

public class Upload {
	public String filename;
	public byte[] data;

	public Upload(String filename, byte[] data) {
		this.filename = filename;
		this.data = data;
	}
}
