// Stand-in for the Baidu map SDK: geocode() answers from the table in the classpath resource
// /baidu-stub.properties (keys geo.<address>, else geo.<city>, value "lat,lng") and otherwise reports
// a not-found result (error RESULT_NOT_FOUND, location null). The answer goes to the listener set at
// delivery time, posted on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		final GeoCodeResult result = new GeoCodeResult();
		String value = lookup(option);
		if (value != null) {
			String[] ll = value.split(",");
			result.location = new LatLng(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
		} else {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	private static String lookup(GeoCodeOption option) {
		Properties p = new Properties();
		try {
			InputStream in = GeoCoder.class.getResourceAsStream("/baidu-stub.properties");
			if (in == null) {
				return null;
			}
			p.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (Exception e) {
			return null;
		}
		String value = option.address != null ? p.getProperty("geo." + option.address) : null;
		if (value == null && option.city != null) {
			value = p.getProperty("geo." + option.city);
		}
		return value;
	}
}
