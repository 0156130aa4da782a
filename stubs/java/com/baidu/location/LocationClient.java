// Stand-in for the Baidu location SDK: reports the position written in the classpath resource
// /baidu-stub.properties (latitude, longitude, province, city, district, addrStr) to the
// registered listeners on the main thread after start()/requestLocation(), then again every scan span
// (when it is at least 1000 ms) until stop(). Without the resource it reports an empty position.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			deliver();
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				deliver();
			}
		});
		return 0;
	}

	private void deliver() {
		BDLocation location = read();
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private static BDLocation read() {
		BDLocation location = new BDLocation();
		Properties p = new Properties();
		try {
			InputStream in = LocationClient.class.getResourceAsStream("/baidu-stub.properties");
			if (in == null) {
				return location;
			}
			p.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		} catch (Exception e) {
			return location;
		}
		location.latitude = Double.parseDouble(p.getProperty("latitude", "4.9E-324"));
		location.longitude = Double.parseDouble(p.getProperty("longitude", "4.9E-324"));
		location.province = p.getProperty("province");
		location.city = p.getProperty("city");
		location.district = p.getProperty("district");
		location.addrStr = p.getProperty("addrStr");
		return location;
	}
}
