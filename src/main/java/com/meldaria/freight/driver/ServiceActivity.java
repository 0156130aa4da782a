/*
 * Shows a grid of service tiles and opens the chosen tile's web page in WebInfoActivity. onCreate
 * builds two parallel lists, titles and urls, where the same index names a tile and its address.
 * The adapter renders titles, and the click handler looks up urls by the clicked position, so both
 * lists must keep the same length and order. The nearby-search addresses embed the longitude and
 * latitude read once, at creation, from the "address" preferences, so a later location change is
 * not reflected until the activity is recreated.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.meldaria.freight.driver.adapter.ServiceAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceActivity extends Activity {

	private LinearLayout service_back;
	private GridView service_list;
	private List<String> titles;
	private List<String> urls;
	/**
	 * Holds the "address" preferences, read for the coordinates at creation and for
	 * currentCityFullName on a later tile click.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Its isLacation flag decides whether the location-based tiles (positions 2 and up) may open.
	 */
	private LocationApplication application;

	/*** 当前城市编码*/
	private String code = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);

		application = (LocationApplication) getApplication();
		application.addActivity(this);
		
		sharedPreferences = getSharedPreferences("address", MODE_PRIVATE);
		code = NetWorkUtils.getCityCode(ServiceActivity.this);
		// A missing key yields an empty string, which then goes into the query as an empty
		// latitude or longitude parameter.
		String longitude = sharedPreferences.getString("longitude", "");
		String latitude = sharedPreferences.getString("latitude", "");
		
		Log.i("longitude", "---  " +longitude + "  " +latitude);
		
		titles = new ArrayList<String>();
		urls = new ArrayList<String>();
		titles.add("违章查询");
		titles.add("里程计算");
		titles.add("附近银行");
		titles.add("附近酒店");
		titles.add("附近餐饮");
		titles.add("附近加油站");
		titles.add("附近汽修");
		// The two blank titles pad the grid; the empty urls entries at the same indexes make
		// clicks on them do nothing.
		titles.add("");
		titles.add("");
		
		// Indexes 0 and 1 do not depend on location; the click handler exempts exactly these two
		// positions from the location check.
		urls.add("http://www.freight-service.example/freight-driver/base/service/queryViolation.do?");
		urls.add("http://www.freight-service.example/freight-driver/page/distance/index.jsp");
		
		// Each typeName value is percent-encoded with Uri.encode so the non-ASCII category text
		// survives in the query string.
		urls.add("http://www.freight-service.example/freight-driver/base/service/searchNear.do?latitude="+latitude +
				"&longitude=" + longitude +
				"&typeName="+Uri.encode("银行"));
		urls.add("http://www.freight-service.example/freight-driver/base/service/searchNear.do?latitude="+latitude +
				"&longitude=" + longitude +
				"&typeName="+Uri.encode("住宿"));
		urls.add("http://www.freight-service.example/freight-driver/base/service/searchNear.do?latitude="+latitude +
				"&longitude=" + longitude +
				"&typeName="+Uri.encode("餐饮"));
		urls.add("http://www.freight-service.example/freight-driver/base/service/searchNear.do?latitude="+latitude +
				"&longitude=" + longitude +
				"&typeName="+Uri.encode("加油站"));
		urls.add("http://www.freight-service.example/freight-driver/base/service/searchNear.do?latitude="+latitude +
				"&longitude=" + longitude +
				"&typeName="+Uri.encode("汽车维修"));
		urls.add("");
		urls.add("");
		
		service_list = (GridView) findViewById(R.id.service_list);
		service_back = (LinearLayout) findViewById(R.id.service_back);
		ServiceAdapter adapter = new ServiceAdapter(this, titles);
		service_list.setAdapter(adapter);
		service_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Checks run in order: network first, then an empty address (padding tiles), then
				// location for every position except 0 and 1.
				if(!NetWorkUtils.isAvailable(ServiceActivity.this)){
					Toast.makeText(ServiceActivity.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
				}else if(!"".equals(urls.get(position))){
					if( ( position!=0 && position !=1 ) && (!application.isLacation )){
						Toast.makeText(ServiceActivity.this, "亲，抱歉，未能获取到您的位置，请确保打开定位功能，稍后再试!", Toast.LENGTH_SHORT).show();
					}else{
						// For the distance page with no city code, a toast is shown and code is
						// reloaded from preferences, but the page still opens right after.
						if(position==1 && (code == null || "".equals(code) ) ){
							Toast.makeText(ServiceActivity.this, "定位中,请稍后重试!", Toast.LENGTH_SHORT).show();
							code = sharedPreferences.getString("currentCityFullName", "");
						}
						Intent intent = new Intent(ServiceActivity.this, WebInfoActivity.class);
						intent.putExtra("url", urls.get(position));
						intent.putExtra("title", titles.get(position));
						// Every tile passes the same "get" value of "1" alongside its own address
						// and title.
						intent.putExtra("get", "1");
						startActivity(intent);
					}
				}
			}
		});
		service_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
