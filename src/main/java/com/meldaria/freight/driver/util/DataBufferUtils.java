/*
 * Caches the data behind several list screens as JSON text files through ReadOrWriteData, with one
 * fixed file name per list and one for the logged-in user. Each public read or write method
 * forwards to the private read and write, which use Gson to turn JSON into typed lists and back. A
 * read returns null when the file is missing, blank or unparsable, or holds an empty list, so
 * callers treat null as "no cache". Writing null stores an empty string, and the next read reports
 * that as null too.
 */
package com.meldaria.freight.driver.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldaria.freight.driver.vo.Goods;
import com.meldaria.freight.driver.vo.LoginVO;
import com.meldaria.freight.driver.vo.MyWayBill;
import com.meldaria.freight.driver.vo.ShipperWaybill;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Random;

/**
 * 列表数据缓存(外部存储 data 目录下的json文件)
 */
public class DataBufferUtils {

	private static final String FIND_GOODS = "buffer_findgoods.txt";
	private static final String RECOMMEND_GOODS = "buffer_recommendgoods.txt";
	private static final String FAVORITE_GOODS = "buffer_favoritegoods.txt";
	private static final String MY_WAYBILL = "buffer_mywaybill.txt";
	private static final String SHIPPER_WAYBILL = "buffer_shipperwaybill.txt";
	private static final String USER = "buffer_user.txt";

	/**
	 * The three goods caches share this type because all three files hold List<Goods>; a TypeToken
	 * keeps the generic element type, which a plain class literal would lose.
	 */
	private static Type goodsType = new TypeToken<List<Goods>>() {}.getType();

	public static List<Goods> readFindGoods(Context context) {
		return read(context, FIND_GOODS, goodsType);
	}

	public static void writeFindGoods(Context context, List<Goods> list) {
		write(context, FIND_GOODS, list);
	}

	public static List<Goods> readRecommendGoods(Context context) {
		return read(context, RECOMMEND_GOODS, goodsType);
	}

	public static void writeRecommendGoods(Context context, List<Goods> list) {
		write(context, RECOMMEND_GOODS, list);
	}

	public static List<Goods> readFavoriteGoods(Context context) {
		return read(context, FAVORITE_GOODS, goodsType);
	}

	public static void writeFavoriteGoods(Context context, List<Goods> list) {
		write(context, FAVORITE_GOODS, list);
	}

	public static List<MyWayBill> readMyWayBill(Context context) {
		return read(context, MY_WAYBILL, new TypeToken<List<MyWayBill>>() {}.getType());
	}

	public static void writeMyWayBill(Context context, List<MyWayBill> list) {
		write(context, MY_WAYBILL, list);
	}

	public static List<ShipperWaybill> readShipperWaybill(Context context) {
		return read(context, SHIPPER_WAYBILL, new TypeToken<List<ShipperWaybill>>() {}.getType());
	}

	public static void writeShipperWaybill(Context context, List<ShipperWaybill> list) {
		write(context, SHIPPER_WAYBILL, list);
	}

	/**
	 * 保存登录用户，传null时清除
	 */
	public static void writeUser(Context context, LoginVO user) {
		write(context, USER, user);
	}

	/**
	 * 随机文件名
	 */
	public static String getRandomString() {
		// Builds a 16-character string by drawing each character from the 36 lowercase letters and
		// digits, using a new Random on every call.
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(base.charAt(random.nextInt(base.length())));
		}
		return sb.toString();
	}

	/**
	 * A missing or empty file (readSDCard gives "") returns null without parsing. Any Gson
	 * exception from malformed content also gives null instead of propagating.
	 */
	private static <T> List<T> read(Context context, String name, Type type) {
		String json = ReadOrWriteData.readSDCard(context, name);
		if ("".equals(json)) {
			return null;
		}
		try {
			List<T> list = new Gson().fromJson(json, type);
			// An empty array such as [] is also turned into null, so callers never receive an
			// empty list.
			if (list == null || list.size() == 0) {
				return null;
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null data writes an empty file, which clears that cache. An IOException is only printed, so
	 * the caller is not told that a write failed.
	 */
	private static void write(Context context, String name, Object data) {
		try {
			ReadOrWriteData.saveToSDCard(context, data == null ? "" : new Gson().toJson(data), name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
