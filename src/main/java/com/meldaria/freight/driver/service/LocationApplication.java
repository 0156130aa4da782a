/*
 * Application subclass that holds app-wide location state: a LocationClient built in onCreate, the
 * located city, weather text, a success flag, static coordinates and address, and a list of
 * activities. Creating the application also starts the base-data and location services.
 */
package com.meldaria.freight.driver.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.baidu.location.LocationClient;

import java.util.LinkedList;
import java.util.List;

/**
 * 全局Application：定位客户端、定位/天气信息、打开的Activity
 */
public class LocationApplication extends Application {

	public LocationClient mLocationClient;
	
	public String cityInfo;// 定位城市
	public String weatherInfo;// 天气信息
	public boolean isLacation;// 是否定位成功
	
	/**
	 * Static, so they can be read without an Application reference; they are plain strings, not
	 * numbers.
	 */
	public static String latitude;
	public static String longitude;
	public static String address;
	
	/**
	 * Activities registered through addActivity, kept in the order they were added.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Built on the application context, so the client is not tied to any one activity.
		mLocationClient = new LocationClient(getApplicationContext());
		
		// 基础数据、定位服务
		startService(new Intent(this, BaseDataService.class));
		// Both services start once per process, when the application is created.
		startService(new Intent(this, LocationService.class));
	}
	
	/**
	 * 添加Activity到容器中
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
}
