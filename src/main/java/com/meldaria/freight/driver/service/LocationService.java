/*
 * Runs a background service that configures the application's shared location client and caches
 * each usable fix in the "address" shared preferences. The connectivity receiver registered in
 * onCreate starts the client when a network is available and stops it otherwise. For each fix that
 * has a province and a district, a worker thread does several steps in order. It writes names,
 * coordinates and region codes (through selectCityCode) into one editor and commits it. It may
 * then post an upload through the main-thread handler, and finally broadcasts a success action.
 * The stored upload time limits uploads to at most one per hour.
 */
package com.meldaria.freight.driver.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.CityVo;

import java.util.HashMap;
import java.util.List;

public class LocationService extends Service{
	/**
	 * Application instance cast in onCreate; it owns the location client and the static latitude,
	 * longitude and address fields that the worker fills.
	 */
	private LocationApplication locationApplication;
	
	/**
	 * The client is taken from the application rather than created here, so the options and
	 * listener set in location() apply to that shared instance.
	 */
	private LocationClient mLocationClient;
	
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Battery_Saving;
	private String tempcoor="bd09ll"; //国测局经纬度坐标系 gcj02 百度墨卡托坐标系：bd09 百度经纬度坐标系：bd09ll
	
	/**
	 * Timestamp of the latest accepted fix, set on the callback before the worker starts; the
	 * worker uses it for the upload interval and the stored locationTime.
	 */
	private long locationTime;
	
	/**
	 * Created with the service so onCreate and onDestroy register and unregister the same
	 * instance.
	 */
	private NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	@Override
	public void onCreate() {
		// The cast requires LocationApplication to be the manifest's application class, otherwise
		// it throws ClassCastException.
		locationApplication = (LocationApplication) getApplication();
		mLocationClient = locationApplication.mLocationClient;
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");  
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY); 
		registerReceiver(networkStateReceiver, filter);
		
		// Only configures the client and adds the listener; starting the client is left to the
		// connectivity receiver.
		location();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate; skipping it would leak the receiver.
		unregisterReceiver(networkStateReceiver);
		super.onDestroy();
	}
	
	/**
	 * 定位方式
	 */
	private void location(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);
		option.setCoorType(tempcoor);
		// 3600000 ms means one request per hour while the client runs.
		option.setScanSpan(3600000);
		// Address details are needed because the listener reads province, city and district names.
		option.setIsNeedAddress(true);
		option.setAddrType("all");
		option.SetIgnoreCacheException(true);
		
		mLocationClient.setLocOption(option);

		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation bdLocation) {
				final String districtF = bdLocation.getDistrict();
				final String cityF = bdLocation.getCity();
				final String provinceF = bdLocation.getProvince();
				
				final String address = bdLocation.getAddrStr();
				final double longitude = bdLocation.getLongitude();
				final double latitude = bdLocation.getLatitude();
				
				// A fix is used only when both district and province are non-empty; otherwise only
				// the application flag is cleared and cached values stay as they were.
				if(districtF != null && !"".equals(districtF) && provinceF!= null && !"".equals(provinceF)){
					locationTime = System.currentTimeMillis();
					// Preference writes, the base-data lookup and the upload decision run off the
					// callback thread.
					new Thread(){
						public void run() {
							
							String district = districtF;
							String city = cityF;
							final String province = provinceF;
							
							locationApplication.isLacation = true;
							LocationApplication.latitude = latitude + "";
							LocationApplication.longitude = longitude + "";
							LocationApplication.address = address + "";
							
							//获得缓存中的位置信息
							SharedPreferences share = locationApplication.getSharedPreferences("address", Context.MODE_PRIVATE);
							//距上次上传的时间间隔
							long time = locationTime - share.getLong("uploadTime", 0l);
							// With no stored uploadTime the default 0 makes the interval huge, so
							// the first fix after login uploads at once.
							SharedPreferences.Editor editor = share.edit();
							
							//城市为行政单位时，用区/县作城市，区/县置空
							if(city.contains("行政单位")){
								// After this swap district is null, so the branch below blanks the
								// currentCity keys and selectCityCode resolves only province and
								// city codes.
								city = district;
								district = null;
							}
							
							editor.putString("address", address);
							editor.putLong("locationTime", locationTime);
							// When city equals province the area is treated as city-level;
							// selectCityCode then matches the city at the top level and the
							// district beneath it.
							if(!city.equals(province)){//区/县/市
								//省-市-省Code-市CODE
								editor.putString("currentProvinceName", province);//省Name/id
								editor.putString("currentPName", NetWorkUtils.selectCityName(locationApplication, province,null,null));//省Name
								
								//区/县 Name/id
								editor.putString("currentDistrictFullName", city);//区/县
								editor.putString("currentDistrictName", NetWorkUtils.selectCityName(locationApplication, province,city,null));//区/县
								//市Name/id
								//有可能区为空
								if(district != null){
									editor.putString("currentCityFullName", district);
									editor.putString("currentCityName", NetWorkUtils.selectCityName(locationApplication, province,city,district));
								}else{
									editor.putString("currentCityFullName", "");
									editor.putString("currentCityName", "");
								}
								// Adds cityPCode, cityCCode and cityDCode to this same editor; if
								// no entry matches, the previously stored codes are left as they
								// were.
								selectCityCode(locationApplication, editor, province, city, district);
							}else{//位置在市级下
									//省-市-省Code-市CODE
									editor.putString("currentDistrictFullName", district);//区/县 Name/id
									editor.putString("currentDistrictName", NetWorkUtils.selectCityName(locationApplication, province,city,district));//区/县
									
									//市Name/id
									editor.putString("currentProvinceName", province);//省Name/id
									editor.putString("currentPName", NetWorkUtils.selectCityName(locationApplication, province,null,null));//省Name

									editor.putString("currentCityFullName", "");
									editor.putString("currentCityName", "");
									
									selectCityCode(locationApplication, editor, null, city, district);
							}
							editor.putString("longitude", longitude +"");
								
							editor.putString("latitude", latitude +"");
							// Synchronous commit on the worker thread, so all values are stored
							// before the success broadcast below.
							editor.commit();
								
							//判断上传时间间隔
							//登陆状态下与更新时间相差 大于3600000
							if(NetWorkUtils.isLogin(locationApplication) && time > 3600000){
								String userId = NetWorkUtils.getuserID(getApplicationContext());
								String mobile = NetWorkUtils.getMobile(getApplicationContext());
								if(userId != null && ! "".equals(userId)){
									// uploadTime is saved before sending, so even a failed request
									// waits another hour before the next attempt.
									share.edit().putLong("uploadTime", locationTime).commit();
									final HashMap<String, String> map =new HashMap<String, String>();
									map.put("driver",userId);
									map.put("longitude",longitude + "");
									map.put("latitude",latitude + "");
									map.put("locationName", address);
									map.put("mobile", mobile);
									
									// The handler was created on the service's main thread, so
									// DownData is called there instead of on this worker.
									handler.post(new Runnable() {
										@Override
										public void run() {
											DownData.instance().downDataPost("http://www.freight-app.example/freight-driver/user/location/addUserLocation.do?", map,new DownData.onDownListener() {
												@Override
												public void getValue(boolean isSuccess, String value) {
													// Both outcomes are only logged; nothing is retried.
													if(isSuccess){
														Log.i("", value);
													}else{
														Log.i("", value);
													}
												}
											} );
										}
									});
								}
							}
								
							locationApplication.cityInfo = district;
							Intent intent = new Intent();
							intent.setAction("com.lzz.Location.success");
							// Sent after the commit and after any upload is posted.
							sendBroadcast(intent);
						};
						
					} .start();
				}else{
					locationApplication.isLacation = false;
				}
			}
		});
	}
	
	/**
	 * 根据省/市/区名称查找对应的编码并写入editor
	 * @param context
	 */
	public void selectCityCode(Context context,SharedPreferences.Editor editor,String pName,String cName,String dName){
		
		/**
		 * 城市基础数据
		 */
		String json =  ReadOrWriteData.readSDCard(context, "asfp_basedata.txt");
		// Base data comes from the file first; NetWorkUtils.readBaseData is used when the file
		// text is empty, fails to parse, or has no district list.
		if("".equals(json)){
			json = NetWorkUtils.readBaseData(context);
		}
		Gson gson = new Gson();
		CityVo vo ;
		try {
			vo = gson.fromJson(json, CityVo.class);
		} catch (JsonSyntaxException e) {
			json = NetWorkUtils.readBaseData(context);
			vo = gson.fromJson(json, CityVo.class);
		}
		if(vo == null || vo.getDistrictList() == null){
			json = NetWorkUtils.readBaseData(context);
			vo = gson.fromJson(json, CityVo.class);
		}
		// Lookup walks up to three levels of children, each matched by full name.
		List<CityVo.City> cityOneInfo = vo.getDistrictList();
		
		//省有值
		if(pName != null){
			// With a province, codes are written on a full province-city-district match, or with
			// an empty district code when no district was given or the city has no children; a
			// district missing from the children writes nothing.
			for (CityVo.City district : cityOneInfo) {
				if(pName.equals(district.getFullName())){
					List<CityVo.City> cityTwoInfo = district.getChildDistricts();
					String cityPCode = district.getDistCode();
					String cityCCode = null;
					String cityDCode = null;
					
					for (CityVo.City cityInfo : cityTwoInfo) {
						if(cName.equals(cityInfo.getFullName())){
							List<CityVo.City> cityThreeInfo = cityInfo.getChildDistricts();
							cityCCode = cityInfo.getDistCode();
							//区/县有值
							if(dName != null && cityThreeInfo != null){
								for (CityVo.City cityOne : cityThreeInfo) {
									if(dName.equals(cityOne.getFullName())){
										cityDCode = cityOne.getDistCode();
										editor.putString("cityPCode", cityPCode);
										editor.putString("cityCCode", cityCCode);
										editor.putString("cityDCode", cityDCode);
										// Returns at the first full match.
										return;
									}
								}
							}else{
								editor.putString("cityPCode", cityPCode);
								editor.putString("cityCCode", cityCCode);
								editor.putString("cityDCode", "");
								// These puts override the currentCity values the caller wrote
								// earlier into the same editor.
								editor.putString("currentCityFullName", "");
								editor.putString("currentCityName", "");
								return;
							}
						}
					}
				}
			}
		}else{//省null
			// Without a province, the city is matched at the top level and the district at the
			// second level, so the district's code lands in cityCCode; a null district writes
			// nothing.
			for (CityVo.City district : cityOneInfo) {
				if(cName.equals(district.getFullName())){
					List<CityVo.City> cityTwoInfo = district.getChildDistricts();
					String cityPCode = district.getDistCode();
					String cityCCode = null;
					
					for (CityVo.City cityInfo : cityTwoInfo) {
						//dName有值
						if(dName != null && dName.equals(cityInfo.getFullName())){
							cityCCode = cityInfo.getDistCode();
							editor.putString("cityPCode", cityPCode);
							editor.putString("cityCCode", cityCCode);
							editor.putString("cityDCode", "");
							editor.putString("currentCityFullName", "");
							editor.putString("currentCityName", "");
							return;
						}
					}
				}
			}
		
		}
	}
	
	class NetworkStateReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) {  
			String action = intent.getAction();  
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {  
				// Toggles the client on each connectivity change, so fixes stop while no network
				// is reported.
				if (NetWorkUtils.isAvailable(locationApplication)) {  
					mLocationClient.start();
				} else {  
					mLocationClient.stop();
				}  
			}  
		}  
	}
	
	/**
	 * Created with the service on the main thread; only used to post the upload runnable.
	 */
	private Handler handler = new Handler(){};
}
