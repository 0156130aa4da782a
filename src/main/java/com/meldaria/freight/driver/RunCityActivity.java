/*
 * Lets a driver view, add and delete frequently run cities shown in a grid whose last cell is an
 * add placeholder. onCreate fetches the list, appends the placeholder and sends message 1, which
 * builds the adapter and the click listener. Tapping a city cell posts a delete request and
 * removes that cell locally on success, while tapping the placeholder opens the city picker. The
 * picker callback stores province, city and area codes into shared fields and sends message 5,
 * which rejects duplicates, posts the addition and then refetches the list, looping back through
 * message 1. One loading dialog field and one request handle are shared by all these requests.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.RunCity_GridViewAdapter;
import com.meldaria.freight.driver.adapter.RunCity_popchildlistAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.CityPopupWindow;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.RunCity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunCityActivity extends Activity {
	private GridView gridview;
	/**
	 * Server cities followed by one placeholder entry at the end; the grid and the click positions
	 * rely on that last slot being the placeholder, so every reload must append it again.
	 */
	private List<RunCity.runcity> list = new ArrayList<RunCity.runcity>();
	private RunCity_GridViewAdapter adapter;
	private TextView add_number;
	LinearLayout back_img;
	public RunCity_popchildlistAdapter popChildListAdapter;
	
	/**
	 * Handle of the most recent request; the loading dialog's back-key listener cancels whichever
	 * request was stored here last.
	 */
	private RequestHandle requestHandle;
	private String Id;
	/**
	 * Codes and display name of the last picker selection, filled by opencity's callback and read
	 * by message 5; unused levels are set to empty strings.
	 */
	String cityCode,areaCode,cityName;
	String ProvinceCode;
	/**
	 * Set during the duplicate scan in message 5 and reset right after the check, so it does not
	 * carry over to the next selection.
	 */
	private boolean ishasCity;
	/**
	 * Carries the last chosen codes back into the picker the next time it opens.
	 */
	private CityPopupWindow.BackCity fromBackCity = new CityPopupWindow.BackCity();
	LoadDialog loadDialog;
	/**
	 * Created without a Looper argument, so it binds to the thread constructing the activity, the
	 * main thread; the what codes are 0 failure, 1 list loaded, 2 and 3 message toasts, 5 add the
	 * selected city.
	 */
	private Handler handler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(loadDialog!=null){
					closeLoadDialog();
				}
				Toast.makeText(RunCityActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if(loadDialog!=null){
					closeLoadDialog();
				}
				// A fresh adapter and listener are installed on each reload because list may have
				// been replaced by a new object parsed from the server response.
				adapter = new RunCity_GridViewAdapter(RunCityActivity.this,list);
				gridview.setAdapter(adapter);
				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position,
							long id) {

						// the last cell is the "add" entry
						if(position == list.size()-1){
							// The size counts the placeholder: five cities plus the placeholder
							// give 6 and adding is refused, while four cities give 5 and one more
							// is allowed, so the list holds at most five cities.
							if(list.size()<6){
								opencity((TextView) view.findViewById(R.id.add_number2));
							}else{
								Toast.makeText(RunCityActivity.this, "最多五条", Toast.LENGTH_SHORT).show();
							}
						}else{
							showLoadDialog();
							String cityid = list.get(position).getRunCityId();
							// position is final so the success callback below can remove that same
							// index later.
							String url = "http://www.driver-app.example/freight-driver/user/runcity/delOftenRunCity.do?runCityId="+cityid+"&accessToken=";
							requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
								@Override
								public void getValue(boolean isSuccess,
										String value) {
									if(isSuccess){
										Gson gson = new Gson();
										BackVo back = gson.fromJson(value, BackVo.class);
										if(back!=null&&"0".equals(back.getCode())){
											Log.i("runciry", "------常跑城市--删除--------"+value);
											// The removal is posted to the handler so the list and
											// adapter change on the main thread; the empty string
											// sent as message 2 closes the dialog without a toast.
											handler.post(new Runnable() {
												public void run() {
													list.remove(position);
													adapter.setList(list);
													adapter.notifyDataSetChanged();
													handler.sendMessage(handler.obtainMessage(2, ""));
												}
											});
										}else{
											handler.sendMessage(handler.obtainMessage(0));
										}
									}else{
										Toast.makeText(RunCityActivity.this, value+"", Toast.LENGTH_SHORT).show();
										closeLoadDialog();
									}
								}
							});
						}
					}
				});
				break;
			case 2: 
				String massage  = (String) msg.obj;
				closeLoadDialog();
				if(!"".equals(massage)){
					Toast.makeText(RunCityActivity.this, massage+"", Toast.LENGTH_SHORT).show();
				}
				// A request-timeout text also closes the screen, while any other non-empty text
				// only shows a toast.
				if("请求超时".equals(massage)){
					finish();
				}
				break;
			case 3:
				String mess  = (String) msg.obj;
				closeLoadDialog();
				if(!"".equals(mess)){
					Toast.makeText(RunCityActivity.this, mess+"", Toast.LENGTH_SHORT).show();
				}
				// Unlike message 2, this finishes the activity after the toast whatever the text.
				finish();
				break;
			case 5:
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", Id);
				map.put("cityCode", cityCode);
				map.put("loginUserName", getusername());
				map.put("toProvinceCode", ProvinceCode);
				map.put("areaCode",areaCode );
				if (NetWorkUtils.isAvailable(RunCityActivity.this)) {
					// Matches the selection against each saved entry at the same level only: a
					// province name counts as a duplicate when that entry has no city, a city name
					// when that entry has no area, and an area name in every case. For example,
					// picking a province that already appears only as the parent of a saved city
					// is allowed.
					for (RunCity.runcity run : list) {
						if (cityName.equals(run.getRunCityParentName())) {
							if (run.getRunCity()==null||"".equals(run.getRunCity())) {
								ishasCity = true;
								break;
							}
						} else if (cityName.equals(run.getRunCity())) {
							if (run.getAreaCodeName()==null||"".equals(run.getAreaCodeName())) {
								ishasCity = true;
								break;
							}
						} else if (cityName.equals(run.getAreaCodeName())) {
							ishasCity = true;
							break;
						}
					}
					if (ishasCity) {
						ishasCity = false;
						Toast.makeText(RunCityActivity.this, "该城市已存在", Toast.LENGTH_SHORT).show();
					} else {
						showLoadDialog();
								// On success the whole list is fetched again rather than appended
								// locally, so the grid shows the list as the server stores it.
								requestHandle = DownData.instance().downDataPost("http://www.driver-app.example/freight-driver/user/runcity/addOftenRunCity.do", map, new DownData.onDownListener() {
										@Override
										public void getValue(boolean isSuccess,
												String value) {
											if(isSuccess){
												if (NetWorkUtils.isAvailable(RunCityActivity.this)) {
													String url = "http://www.driver-app.example/freight-driver/user/runcity/getOftenRunCitys.do?userId="+Id+"&accessToken=";
													requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
														@Override
														public void getValue(boolean isSuccess,
																String value) {
															if(isSuccess){
																Gson gson = new Gson();
																RunCity city =  gson.fromJson(value, RunCity.class);
																// The fetched list replaces the field and gets a new
																// placeholder at its end before message 1 rebuilds
																// the grid.
																list = city.getRunCityList();
																RunCity.runcity r = new RunCity.runcity();
																r.setRunCity("添加");
																list.add(r);
																Message msg = handler.obtainMessage(1);
																handler.sendMessage(msg);
															}else{
																Toast.makeText(RunCityActivity.this, value+"", Toast.LENGTH_SHORT).show();
																closeLoadDialog();
															}
														}
													});
												}else{
													Toast.makeText(RunCityActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
													closeLoadDialog();
												}
											}else{
												Toast.makeText(RunCityActivity.this, value+"", Toast.LENGTH_SHORT).show();
												closeLoadDialog();
											}
										}
									});
							}
						
				}else{
					if(loadDialog!=null){
						closeLoadDialog();
					}
					Toast.makeText(RunCityActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call stays ahead of the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_citiy);
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(RunCityActivity.this);
		gridview = (GridView) findViewById(R.id.gridView2);
		back_img = (LinearLayout) findViewById(R.id.city_back);
		add_number = (TextView) findViewById(R.id.add_number);
		Id = getuserID();
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunCityActivity.this.finish();
			}
		});

		if (NetWorkUtils.isAvailable(RunCityActivity.this)) {
			// The initial load uses the dialog variant whose back key also finishes the activity,
			// so backing out of the first load leaves the screen.
			showLoadDialog2();
			String url = "http://www.driver-app.example/freight-driver/user/runcity/getOftenRunCitys.do?userId="+Id+"&accessToken=";
			requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
				@Override
				public void getValue(boolean isSuccess, String value) {
					if(isSuccess){
						Gson gson = new Gson();
						RunCity city =  gson.fromJson(value, RunCity.class);
						list = city.getRunCityList();
						RunCity.runcity r = new RunCity.runcity();
						r.setRunCity("添加");
						list.add(r);
						Message msg = handler.obtainMessage(1);
						handler.sendMessage(msg);
					}else{
						Toast.makeText(RunCityActivity.this, value+"", Toast.LENGTH_SHORT).show();
						closeLoadDialog();
					}
				}
			});
		}else{
			Toast.makeText(RunCityActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Opens the city picker under the given cell and turns its answer into the shared selection
	 * fields, taking the deepest non-empty level.
	 */
	private void opencity(TextView v) {
		int location[] = new int[2];
		v.getLocationInWindow(location);
		// Vertical window coordinate of the cell's bottom edge; a cell at y 300 with height 120
		// gives 420, which is passed to the picker as its position.
		int seat = location[1] + v.getHeight();
		CityPopupWindow popcity = CityPopupWindow.instance(RunCityActivity.this).showRunWindow(seat, fromBackCity, new CityPopupWindow.onBackCityListener(){
			@Override
			public void setCityInfo(CityPopupWindow.BackCity back) {
				if(back!=null){
					// Checks area, then city, then province name; the first non-empty one becomes
					// cityName and the deeper codes are blanked, so a province-only choice leaves
					// cityCode and areaCode empty.
					if(back.getCityName3()!=null&&!"".equals(back.getCityName3())){
						ProvinceCode = back.getCityCode1();
						cityCode = back.getCityCode2();
						areaCode = back.getCityCode3();
						cityName = back.getCityName3();
					}else if(back.getCityName2()!=null&&!"".equals(back.getCityName2())){
						ProvinceCode = back.getCityCode1();
						cityCode = back.getCityCode2();
						areaCode = "";
						cityName = back.getCityName2();
					}else if(back.getCityName1()!=null&&!"".equals(back.getCityName1())){
						ProvinceCode = back.getCityCode1();
						cityCode = "";
						areaCode = "";
						cityName = back.getCityName1();
					}else{
						ProvinceCode = "";
						cityCode = "";
						areaCode = "";
						cityName = "";
					}
				}else{
					ProvinceCode = "";
					cityCode = "";
					areaCode = "";
					cityName = "";
				}
				// Stores the codes back so the next showRunWindow call receives this selection;
				// message 5 is sent even when nothing was chosen.
				fromBackCity.setCityCode1(ProvinceCode);
				fromBackCity.setCityCode2(cityCode);
				fromBackCity.setCityCode3(areaCode);
				handler.sendMessage(handler.obtainMessage(5));
			}
		});
		popcity.setOnDismissListener(new poponDismissListener());
		popcity.showAsDropDown(v);
	}

	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {

			// Restores full window opacity when the picker closes.
			backgroundAlpha(1f);

		}

	}

	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
	/**
	 * Both getters read the userinfo preferences and return an empty string when the key is
	 * absent.
	 */
	private String getuserID(){
		SharedPreferences sharedPreferences = getSharedPreferences("userinfo",MODE_PRIVATE);
		String userid = sharedPreferences.getString("userId", "");
		return userid;
	}
	private String getusername(){
		SharedPreferences sharedPreferences = getSharedPreferences("userinfo",MODE_PRIVATE);
		String user = sharedPreferences.getString("accountName", "");
		return user;
	}
	/**
	 * Nulls the field after dismissing, so later calls from other callbacks do nothing.
	 */
	private void closeLoadDialog(){
		if(loadDialog!=null){
			loadDialog.dismiss();
			loadDialog = null;
		}
	}
	private void showLoadDialog(){
		loadDialog = new LoadDialog(RunCityActivity.this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back event cancels the stored request and returns false so the
				// dialog's own back handling still runs; repeated back events and all other keys
				// are consumed by returning true.
				if(keyCode == KeyEvent.KEYCODE_BACK &&event.getRepeatCount() == 0){
					if(requestHandle!=null){
						requestHandle.cancel(true);
					}
					return false;
				}else{
					return true;
				}
			}
		});
		loadDialog.show();
	}
	private void showLoadDialog2() {
		loadDialog = new LoadDialog(RunCityActivity.this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK &&event.getRepeatCount() == 0){
					if(requestHandle!=null){
						requestHandle.cancel(true);
					}
					// Besides cancelling the request, this variant also closes the activity.
					finish();
					return false;
				}else{
					return true;
				}
			}
		});
		loadDialog.show();
	}
}
