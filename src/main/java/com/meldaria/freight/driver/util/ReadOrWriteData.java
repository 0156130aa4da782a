/*
 * Reads and writes UTF-8 text files in the app's external "data" files directory, used by the JSON
 * caches and the saved image paths. readSDCard and saveToSDCard build the same path from a file
 * name. read and copy are also used by NetWorkUtils for assets and file copies.
 */
package com.meldaria.freight.driver.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 读写外部存储 data 目录下的文件
 */
public class ReadOrWriteData {

	/**
	 * 读取文件内容，文件不存在时返回""
	 */
	public static String readSDCard(Context context, String name) {
		File file = new File(context.getExternalFilesDir("data"), name);
		// A missing file and a read error both give "", which callers treat as no data.
		if (!file.exists()) {
			return "";
		}
		try {
			return read(new FileInputStream(file));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * 读完并关闭流，按UTF-8返回内容
	 */
	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// All bytes are decoded at once, so a multi-byte character split across 4096-byte chunks
		// stays intact.
		return out.toString("UTF-8");
	}

	/**
	 * 把流的内容写到out，之后关闭两者
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * 保存内容到文件
	 */
	public static void saveToSDCard(Context context, String data, String name) throws IOException {
		File file = new File(context.getExternalFilesDir("data"), name);
		// FileOutputStream truncates an existing file, so each save replaces the whole content.
		FileOutputStream out = new FileOutputStream(file);
		out.write(data.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * 保存车辆照片路径
	 */
	public static void savecarImgpath(Context context, String path) throws IOException {
		saveToSDCard(context, path, "carimgpath.txt");
	}

	/**
	 * 保存行驶证照片路径
	 */
	public static void savelicImgpath(Context context, String path) throws IOException {
		saveToSDCard(context, path, "licimgpath.txt");
	}
}
