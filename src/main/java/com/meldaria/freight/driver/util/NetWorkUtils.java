/*
 * Groups static helpers used across the app: a connectivity check, login and location values read
 * from SharedPreferences, reading bundled assets and cached JSON, city-name lookup, image picking,
 * number formatting and a location upload. The string getters default to "" when nothing is
 * stored. selectCityName reads a cached base-data file through ReadOrWriteData and falls back to
 * the bundled basedata.json asset. addLocation combines the stored user ID and mobile number with
 * LocationApplication's static position fields and posts them through DownData.
 */
package com.meldaria.freight.driver.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.CityVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

/**
 * 网络、用户信息、本地数据等工具方法
 */
public class NetWorkUtils {

	/**
	 * 网络是否可用
	 */
	public static boolean isAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, and that counts as
		// unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 是否已登录
	 */
	public static boolean isLogin(Context context) {
		// The login flag is kept in its own preference file, "islogin", separate from the
		// "userinfo" file read by the user getters below.
		SharedPreferences share = context.getSharedPreferences("islogin", Context.MODE_PRIVATE);
		return share.getBoolean("is_login", false);
	}

	/**
	 * 登录用户ID
	 */
	public static String getuserID(Context context) {
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		return share.getString("userId", "");
	}

	/**
	 * 登录用户名
	 */
	public static String getusername(Context context) {
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		return share.getString("accountName", "");
	}

	/**
	 * 登录用户手机号
	 */
	public static String getMobile(Context context) {
		SharedPreferences share = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		return share.getString("mobilePhone", "");
	}

	/**
	 * 当前版本号
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 当前城市编码：区/县、市、省中最细的一级
	 */
	public static String getCityCode(Context context) {
		// Falls back from the district code to the city code to the province code, and the first
		// non-empty one wins. For example, with no district code but a city code, the city code is
		// returned.
		SharedPreferences share = context.getSharedPreferences("address", Context.MODE_PRIVATE);
		String code = share.getString("cityDCode", "");
		if ("".equals(code)) {
			code = share.getString("cityCCode", "");
		}
		if ("".equals(code)) {
			code = share.getString("cityPCode", "");
		}
		return code;
	}

	/**
	 * 当前城市名称：区/县、市、省中最细的一级
	 */
	public static String getCityAddress(Context context) {
		SharedPreferences share = context.getSharedPreferences("address", Context.MODE_PRIVATE);
		// Tries currentCityName first, then currentDistrictName, then currentPName, and returns
		// the first non-empty value or "".
		String name = share.getString("currentCityName", "");
		if ("".equals(name)) {
			name = share.getString("currentDistrictName", "");
		}
		if ("".equals(name)) {
			name = share.getString("currentPName", "");
		}
		return name;
	}

	/**
	 * 读取随应用发布的基础数据
	 */
	public static String readBaseData(Context context) {
		return readAssets(context, "basedata.json");
	}

	/**
	 * 读取随应用发布的期刊(广告)数据
	 */
	public static String readPeridicalData(Context context) {
		return readAssets(context, "periodical.json");
	}

	private static String readAssets(Context context, String name) {
		try {
			// Asset read errors, such as a missing file, become "" rather than an exception.
			return ReadOrWriteData.read(context.getAssets().open(name));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * 根据省/市/区全称在基础数据中查找最细一级的简称，找不到时返回该级全称
	 */
	public static String selectCityName(Context context, String province, String city, String district) {
		// The cached base-data file in the external data directory is tried first. Missing,
		// unparsable or district-less content falls back to the bundled asset.
		String json = ReadOrWriteData.readSDCard(context, "asfp_basedata.txt");
		Gson gson = new Gson();
		CityVo vo = null;
		try {
			vo = gson.fromJson(json, CityVo.class);
		} catch (JsonSyntaxException e) {
		}
		if (vo == null || vo.getDistrictList() == null) {
			vo = gson.fromJson(readBaseData(context), CityVo.class);
		}
		// This is the default result when a lookup fails: the finest name supplied. For example,
		// with district null and a city given, it is the city's full name.
		String name = district != null ? district : (city != null ? city : province);
		CityVo.City p = findCity(vo.getDistrictList(), province);
		if (p == null) {
			return name;
		}
		if (city == null) {
			return p.getDistName();
		}
		CityVo.City c = findCity(p.getChildDistricts(), city);
		// When city equals province and no child matches, the province entry stands in for the
		// city level. The district search then runs over the province's own children.
		if (c == null && city.equals(province)) {
			// 直辖市：市级即省级
			c = p;
		}
		if (c == null) {
			return name;
		}
		if (district == null) {
			return c.getDistName();
		}
		CityVo.City d = findCity(c.getChildDistricts(), district);
		if (d == null) {
			return name;
		}
		return d.getDistName();
	}

	/**
	 * Matches by exact full name. A null list gives null, and fullName must be non-null because
	 * equals is called on it.
	 */
	private static CityVo.City findCity(List<CityVo.City> list, String fullName) {
		if (list == null) {
			return null;
		}
		for (CityVo.City city : list) {
			if (fullName.equals(city.getFullName())) {
				return city;
			}
		}
		return null;
	}

	/**
	 * 删除下载的旧安装包
	 */
	public static void deleFile(Context context) {
		// Deletes each file in the public Downloads folder whose name starts with "driver-" and
		// ends with ".apk". listFiles gives null when the folder cannot be listed, and the method
		// then returns.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.getName().startsWith("driver-") && f.getName().endsWith(".apk")) {
				f.delete();
			}
		}
	}

	/**
	 * 记录接口错误
	 */
	public static void recordBug(String msg) {
		Log.w("recordBug", msg);
	}

	/**
	 * 上传用户位置
	 */
	public static void addLocation(LocationApplication application) {
		String userId = getuserID(application);
		// Without a stored user ID, nothing is uploaded.
		if (userId == null || "".equals(userId)) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("driver", userId);
		// The coordinates and address come from static fields on LocationApplication, so whatever
		// position was last stored there is sent.
		map.put("longitude", LocationApplication.longitude + "");
		map.put("latitude", LocationApplication.latitude + "");
		map.put("locationName", LocationApplication.address);
		map.put("mobile", getMobile(application));
		DownData.instance().downDataPost("http://www.freight-app.example/freight-driver/user/location/addUserLocation.do?", map, new DownData.onDownListener() {
			@Override
			public void getValue(boolean isSuccess, String value) {
				// The callback only logs the server's response.
				Log.i("", value);
			}
		});
	}

	/**
	 * 数值去掉多余的小数点后加上单位，无值时显示提示文字
	 */
	public static String setInfoToPoint(String value, String emptyText, String unit) {
		// Empty, "null" or zero values show emptyText. The unit is appended unless it is empty or
		// the text "null". For example, ("12.50", "-", "t") gives "12.5t".
		String info = setInfoToPoint(value);
		if (info == null) {
			return emptyText;
		}
		if (unit == null || "".equals(unit) || "null".equals(unit)) {
			return info;
		}
		return info + unit;
	}

	/**
	 * 数值去掉多余的小数点，无值时返回null
	 */
	public static String setInfoToPoint(String value) {
		if (value == null || "".equals(value.trim()) || "null".equals(value)) {
			return null;
		}
		try {
			// Zero counts as no value. Otherwise trailing zeros are stripped, and toPlainString
			// avoids exponent form, so "100.00" becomes "100" rather than "1E+2". Non-numeric text
			// is returned unchanged.
			BigDecimal d = new BigDecimal(value.trim());
			if (d.signum() == 0) {
				return null;
			}
			return d.stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/**
	 * SD卡是否可用
	 */
	public static boolean isUserSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 显示选择的图片，并压缩保存为 image/<tag>.jpg
	 * @return 保存的路径，失败时返回null
	 */
	public static String showImgAndgetpath(Context context, Uri uri, ImageView imageView, String tag) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The stream is opened twice: this first decode reads only the bounds and consumes the
			// stream, and the second decodes pixels at the chosen sample size.
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int size = 1;
			// Uses the same doubling rule as ImageUtil.compressFile. For example, a 3000x2000
			// photo gets size 4 and decodes to 750x500.
			while (opts.outWidth / size > 1024 || opts.outHeight / size > 1024) {
				size *= 2;
			}
			opts.inSampleSize = size;
			opts.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (bitmap == null) {
				return null;
			}
			File file = new File(context.getExternalFilesDir("image"), tag + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			// The view shows the downsampled bitmap that was saved, not the original. Any earlier
			// exception returns null before the view is touched.
			imageView.setImageBitmap(bitmap);
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 复制文件
	 */
	public static void CopyFile(String src, String dst) {
		try {
			// ReadOrWriteData.copy closes both streams once every byte is written. An IOException
			// is only printed.
			ReadOrWriteData.copy(new FileInputStream(src), new FileOutputStream(dst));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * json转换为对象，失败时返回null
	 */
	public static <T> T gsonToData(T t, Class<T> cls, String json) {
		// cls alone decides the result type, and any parse error gives null.
		try {
			return new Gson().fromJson(json, cls);
		} catch (Exception e) {
			return null;
		}
	}
}
