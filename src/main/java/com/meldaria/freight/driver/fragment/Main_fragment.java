/*
 * Home screen fragment that shows the located city and the weather, an auto-advancing banner pager
 * of periodical items, and icons that open other activities, several of them only after login. A
 * broadcast receiver registered in onCreateView hands events to the handler by message number: 2
 * reloads banner data, 3 refreshes the city label and 4 advances the pager. The handler's case 5
 * requests weather for a city code. A Timer sends message 4 every 3 seconds; touching the pager
 * cancels it and lifting the finger restarts it. Choosing a city in the popup saves its codes and
 * names, geocodes it to stored coordinates and updates application.cityInfo.
 */
package com.meldaria.freight.driver.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;
import com.meldaria.freight.driver.LoginActivity;
import com.meldaria.freight.driver.MyFavoriteActivity;
import com.meldaria.freight.driver.OptionsActivity;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.RunCityActivity;
import com.meldaria.freight.driver.ServiceActivity;
import com.meldaria.freight.driver.ShowCarActivity;
import com.meldaria.freight.driver.ShowGoodsActivity;
import com.meldaria.freight.driver.adapter.PeriodicalAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.PageControlView;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.ViewPager;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.CityPopupWindow;
import com.meldaria.freight.driver.vo.Periodical;
import com.meldaria.freight.driver.vo.PeriodicalVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页页面
 *
 */
public class Main_fragment extends Fragment  implements View.OnClickListener{
	
	private TextView location; // 首页定位城市
	private TextView weather; // 天气
	/**
	 * Assigned only in message 3, from application.cityInfo; onCreateView fills the label through
	 * a local variable of the same name instead.
	 */
	private String address; // 定位信息

	ImageView collection;// 收藏
	ImageView options;// 设置
	ImageView mycar;// 我的车源
	ImageView run_city;// 跑同城
	ImageView nominate;// 提名
	ImageView custom_service;// 客服电话
	ImageView service; // 客服中心

	public ViewPager sGallery; // 滑动图片的容器
	
	private LocationApplication application;
	
	private PeriodicalAdapter adapter;
	private Context context;

	private List<Periodical> periodicalList;
	
	private PageControlView pageControlView;

	private LinearLayout main_ll;
	
	/**
	 * The "address" preferences hold the chosen city's codes, names and geocoded longitude and
	 * latitude; openPopupWindow reads the three codes to preselect the popup.
	 */
	private SharedPreferences sharedPreferences;
	
	String longitude = "";
	String latitude = "";  
	
	/**
	 * Reused across popup openings; openPopupWindow refills its three codes from preferences
	 * before each show.
	 */
	private CityPopupWindow.BackCity backCity = new CityPopupWindow.BackCity();
	
	private boolean isAutoPlay;// 自动轮播
	
	/**
	 * cancelAutoSlide nulls this, and startAutoSlide creates a new Timer, because a cancelled
	 * java.util.Timer cannot schedule tasks again.
	 */
	private Timer timer = new Timer();
	
	interface ScrollToScreenCallback{  
        void callback(int number);  
    }
	
	private TimerTask task = new TimerTask() {  

        @Override  
        public void run() {  
             handler.sendMessage(handler.obtainMessage(4));  
        }  
   };
	
   private ImageView main_city_icon;
   
   private LocationReceiver locationReceiver;
	
   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
			View v = inflater.inflate(R.layout.fragment_main, container, false);
			
			context = getActivity();
			// Requires the app's Application class to be LocationApplication, which supplies the
			// cached weatherInfo and cityInfo shown here.
			application = (LocationApplication) context.getApplicationContext();
			
			// The receiver is registered here and unregistered in onDestroyView.
			locationReceiver = new LocationReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.lzz.weather.success");
			intentFilter.addAction("com.lzz.Location.success");
			intentFilter.addAction("com.lzz.periodical.success");
			context.registerReceiver(locationReceiver, intentFilter);
			
			sharedPreferences = context.getSharedPreferences("address",Context.MODE_PRIVATE);
		
			main_ll = (LinearLayout) v.findViewById(R.id.main_ll);
			location = (TextView) v.findViewById(R.id.main_location);
			weather = (TextView) v.findViewById(R.id.main_weather);
			weather.setText(application.weatherInfo);
			
			main_city_icon = (ImageView) v.findViewById(R.id.main_city_icon); 
			
			// The saved city address wins; application.cityInfo is used only when the saved value
			// is null or empty.
			String address = NetWorkUtils.getCityAddress(context);
			
			if(address == null || "".equals(address)) {
				address = application.cityInfo;
			}
			
			location.setText(address);
			
			sGallery = (ViewPager) v.findViewById(R.id.gallery);
			run_city = (ImageView) v.findViewById(R.id.run_city);
			nominate = (ImageView) v.findViewById(R.id.nominate);
			options = (ImageView) v.findViewById(R.id.options);
			mycar = (ImageView) v.findViewById(R.id.mycar);
			collection = (ImageView) v.findViewById(R.id.collection);
			custom_service = (ImageView) v.findViewById(R.id.custom_service);
			service = (ImageView) v.findViewById(R.id.service);
			
			// The pager gets an adapter right away. The queued message 2 then loads periodicalList
			// and replaces this adapter with one that holds the list.
			adapter = new PeriodicalAdapter(context);
			sGallery.setAdapter(adapter);
			handler.sendMessage(handler.obtainMessage(2));
			
			//下方小点
			pageControlView = (PageControlView) v.findViewById(R.id.page_point);
			// The dots stay hidden here; message 2 sizes them to the list length.
			pageControlView.setVisibility(View.GONE);
			pageControlView.callback(0);
			
			startAutoSlide(); // 开启定时器执行广告自动轮播的功能
			
			//ViewPager滑动监听
			sGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					pageControlView.callback(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {

				}
				// 页面滑动状态发时生改变
				@Override
				public void onPageScrollStateChanged(int scrollState) {
					// Dragging clears isAutoPlay and settling sets it. Only when a scroll ends
					// idle with isAutoPlay false does a stop on the last page jump to the
					// first, or on the first page to the last, without animation.
					if (scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
						isAutoPlay = false;
					}
					if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
						isAutoPlay = true;
					}
					if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
						// Example with 5 pages: a drag that stops on page 4 without settling
						// leaves isAutoPlay false, so going idle jumps to page 0.
						if (sGallery.getCurrentItem() == sGallery.getAdapter()
								.getCount() - 1 && !isAutoPlay) {
							sGallery.setCurrentItem(0, false);
						} else if (sGallery.getCurrentItem() == 0 && !isAutoPlay) {
							sGallery.setCurrentItem(sGallery.getAdapter()
									.getCount() - 1, false);
						}
					}
				}
			});
			
			collection.setOnClickListener(this);
			options.setOnClickListener(this);
			mycar.setOnClickListener(this);
			run_city.setOnClickListener(this);
			nominate.setOnClickListener(this);
			custom_service.setOnClickListener(this);
			service.setOnClickListener(this);
			main_ll.setOnClickListener(this);
			
			// ACTION_DOWN stops the timer so auto-advance does not move the page under a finger.
			// ACTION_UP starts a fresh 3-second delay. Returning false leaves the touch for the
			// pager to handle as a swipe.
			sGallery.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							int eventaction = event.getAction();  
				            switch (eventaction) {  
				            case MotionEvent.ACTION_DOWN:  
				                 cancelAutoSlide();  
				                 break;  
				             case MotionEvent.ACTION_UP:  
				              // 拿起时重新启动定时器  
				                 startAutoSlide();  
				                 break;
				            default:
								break;
				           }  					
							return false;
						}
					});
			
			return v;
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Pairs with the registration in onCreateView; cancelling the timer stops message 4 from
		// reaching a pager whose view is gone.
		context.unregisterReceiver(locationReceiver);
		cancelAutoSlide();
	}


	/**
	 *  取消定时器执行广告自动轮播的功能
	 */
	public void cancelAutoSlide(){  
	      // The null check makes repeated calls harmless, for example onDestroyView after a touch
	      // has already cancelled the timer.
	      if (timer != null) {  
	             timer.cancel();  
	            timer = null;  
	       }  
	 }
	
	/**
	 *  开始定时器执行广告自动轮播的功能
	 */
	public void startAutoSlide(){  
		  
	      // Cancelling first keeps a single timer running. Without it, each ACTION_UP would add
	      // another timer and the pager would advance faster.
	      cancelAutoSlide();  
	      timer = new Timer();  
	       task = null;  
	      task = new TimerTask() {  
	    	  
			// 任务在指定的时间开始进行重复的固定延迟执行
	          @Override  
	          public void run() {  
		              handler.sendMessage(handler.obtainMessage(4));  
		          } 
	     };
		  
	    // First run after 3000 ms, then every 3000 ms. The task runs on the timer's thread, so it
	    // only sends message 4 and the page changes in handleMessage on the handler's thread.
	    timer.schedule(task, 3000, 3000);    
	 }
	
	    
	// 处理广告数据、定位城市和天气请求的消息
	Handler handler = new Handler(){
    	
    	
        @Override  
        public void handleMessage(Message msg) {
        	
        	super.handleMessage(msg);
        	
            switch (msg.what) {
           case 2:
                /**
                 * 解析广告轮播数据
                 */
           	   getCityInfo();
        		adapter = new PeriodicalAdapter(context);
        		adapter.setList(periodicalList);
        		sGallery.setAdapter(adapter);
        		pageControlView.init(context, periodicalList.size());
        		pageControlView.callback(0);
               break;
           
           case 4:
        	   // The modulo wraps the last page to the first: with 4 pages at index 3, (3 + 1) % 4
        	   // = 0.
        	   sGallery.setCurrentItem((sGallery.getCurrentItem() + 1) % sGallery.getAdapter().getCount());
        	   break;
           case 3:
        	   // Reads application.cityInfo rather than msg.obj; openPopupWindow sets that field
        	   // before it sends this message.
        	   address = application.cityInfo;
        	   location.setText(address+"");
        	   break;
           case 5:
        	   
        	   // msg.obj must be the city code string, which is appended to the query. On success
        	   // the JSON goes back to this handler as message 6. On failure
        	   // application.weatherInfo becomes 请稍后.., which the label shows the next time it
        	   // reads that field.
        	   String city = (String) msg.obj;
        	   
        	   String path = "http://www.freight-app.example/freight-driver/base/service/getWeatherInfo.do?";
        	   path = path+"source=02&cityCode="+city
			    		+"&accessToken=";
			    
				DownData.instance().downDataGet(path, new DownData.onDownListener() {
					
					@Override
					public void getValue(boolean isSuccess, String json) {
						
						if(isSuccess) {
							
							handler.sendMessage(handler.obtainMessage(6, json));
						} else {
							application.weatherInfo = "请稍后..";
						}
						
					}
				});
				
        	   break;
            }
        }
    };
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		// mycar, options, collection and run_city open LoginActivity when NetWorkUtils.isLogin is
		// false; nominate and service open without a login check.
		switch (v.getId()) {
		case R.id.main_ll: // 设置切换城市
			
			// Switches to the pressed icon; poponDismissListener restores the normal icon when the
			// popup closes.
			main_city_icon.setImageResource(R.drawable.select_city_click);
			openPopupWindow();
			break;
		case R.id.custom_service: // 客服电话
			DialogHint.showMobileDialog(context,"400-0000-000");
			break;
		case R.id.nominate: // 提名
				Intent intent_goods = new Intent(context, ShowGoodsActivity.class);
				startActivity(intent_goods);
			break;
		case R.id.mycar: // 我的车辆
			
			boolean tag = NetWorkUtils.isLogin(context);
			if(tag) {
				Intent intent = new Intent(context, ShowCarActivity.class);
				startActivity(intent);
			} else {
				Intent intent1 = new Intent(context, LoginActivity.class);
				startActivity(intent1);
			}
			break;
		case R.id.options: // 设置
			boolean isLogin = NetWorkUtils.isLogin(context);
			if(isLogin) {
				Intent intent2 = new Intent(context, OptionsActivity.class);
				startActivity(intent2);
			} else {
				Intent intent2 = new Intent(context, LoginActivity.class);
				startActivity(intent2);
			}
			break;
		case R.id.collection: // 收藏
			
			boolean isLogin1 = NetWorkUtils.isLogin(context);
			if(isLogin1) {
				Intent intent3 = new Intent(context, MyFavoriteActivity.class);
				startActivity(intent3);
			} else {
				Intent intent3 = new Intent(context, LoginActivity.class);
				startActivity(intent3);
			}
			break;
		case R.id.run_city: // 跑同城
			//判断用户是否登录，如果已经登录就进去同城跑模块，否则进入登录界面
			boolean isRun = NetWorkUtils.isLogin(context);
			if(isRun) {
				Intent run_city = new Intent(context, RunCityActivity.class);
				startActivity(run_city);
			} else {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.service: // 客服中心
			Intent intent_service = new Intent(context, ServiceActivity.class);
			startActivity(intent_service);
			break;
		default:
			break;
		}
}
	
	
	// 接收定位完成和广告数据加载完成的广播
	public class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Work is handed to handler by message number: location success is 3 and periodical
			// data is 2. The weather is shown at once.
			String action = intent.getAction();
			
			// The three actions are tested independently, so each one triggers only its own
			// update.
			if("com.lzz.Location.success".equals(action)) {
		 		handler.sendMessage(handler.obtainMessage(3));
		 	}
			
			if("com.lzz.periodical.success".equals(action)) {
				handler.sendMessage(handler.obtainMessage(2));
			}
			
			if("com.lzz.weather.success".equals(action)) {
				weather.setText(application.weatherInfo);
			}
	 		
		}

	}

	private void openPopupWindow(){
			    
			    // 获得Activity中定义的布局view
		        View view = ((Activity) context).findViewById(R.id.linearLayout1);
		        
		        // Codes saved by an earlier choice preselect the popup; on first use each defaults
		        // to "".
		        String fromPCode = sharedPreferences.getString("cityPCode", "");
				String fromCCode = sharedPreferences.getString("cityCCode", "");
				String fromTCode = sharedPreferences.getString("cityDCode", "");
				
				backCity.setCityCode1(fromPCode);
				backCity.setCityCode2(fromCCode);
				backCity.setCityCode3(fromTCode);

		        // 获得该定义布局在整个屏幕中的位置信息 
		        int[] location = new int[2];
		        view.getLocationInWindow(location);
		        
		        // seat is the y of the anchor's bottom edge in the window: a top of 200 px and a
		        // height of 96 px give 296, which is passed to showWindow.
		        int seat = (location[1] + view.getHeight()); 
		        
		        CityPopupWindow cityPopupWindow = CityPopupWindow.instance(context).showWindow(seat,backCity, new CityPopupWindow.onBackCityListener() {
					
					@Override
					public void setCityInfo(CityPopupWindow.BackCity city) {
						
						// All nine values are written, with null stored as "", so later reads with
						// a "" default behave the same either way. Name2 goes to
						// currentDistrictName and name3 to currentCityName.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						
						if(city.getCityCode1() != null) {
							editor.putString("cityPCode", city.getCityCode1());
						} else  {
							editor.putString("cityPCode", "");
						}
						
						if(city.getCityCode2() != null) {
							editor.putString("cityCCode", city.getCityCode2());
						} else  {
							editor.putString("cityCCode", "");
						}
						
						if(city.getCityCode3() != null) {
							editor.putString("cityDCode", city.getCityCode3());
						} else  {
							editor.putString("cityDCode", "");
						}
						
						if(city.getCityName1() != null) {
							editor.putString("currentPName", city.getCityName1());
						} else  {
							editor.putString("currentPName", "");
						}
						
						if(city.getCityName2() != null) {
							editor.putString("currentDistrictName",city.getCityName2());
						} else  {
							editor.putString("currentDistrictName", "");
						}
						
						
						
						if(city.getCityName3() != null) {
							editor.putString("currentCityName", city.getCityName3());
						} else  {
							editor.putString("currentCityName", "");
						}
						
						if(city.getCityFullName1() != null) {
							editor.putString("currentProvinceName",city.getCityFullName1());
						} else  {
							editor.putString("currentProvinceName", "");
						}
						
						if(city.getCityFullName2() != null) {
							editor.putString("currentDistrictFullName", city.getCityFullName2());
						} else  {
							editor.putString("currentDistrictFullName", "");
						}
						
						if(city.getCityFullName3() != null) {
							editor.putString("currentCityFullName", city.getCityFullName3());
						} else  {
							editor.putString("currentCityFullName", "");
						}
						// commit writes synchronously, so the codes and names are saved before the
						// geocode and the label update below.
						editor.commit();
						
						GeoCoder geoCoder = GeoCoder.newInstance();
						GeoCodeOption option = new GeoCodeOption();
						
						String currentCityName = "";
						
						// Geocodes the most specific level that has a non-empty full name. With
						// full names "A", "B" and "", the address is "AB", the city is "B" and
						// currentCityName is name2.
						if(city.getCityFullName3() != null && !"".equals(city.getCityFullName3())) {
							option.address(city.getCityFullName1()+city.getCityFullName2()+city.getCityFullName3());
							option.city(city.getCityFullName3());
							currentCityName = city.getCityName3();
						} else if(city.getCityFullName2() != null && !"".equals(city.getCityFullName2())) {
							option.address(city.getCityFullName1()+city.getCityFullName2());
							option.city(city.getCityFullName2());
							currentCityName = city.getCityName2();
						} else {
							option.address(city.getCityFullName1());
							option.city(city.getCityFullName1());
							currentCityName = city.getCityName1();
						}
						
						geoCoder.geocode(option);
						geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
							
							@Override
							public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
								
							}
							
							@Override
							public void onGetGeoCodeResult(GeoCodeResult result) {
								
								// These fixed coordinates are used when the result or its location
								// is null; either way both values are saved as strings under
								// longitude and latitude.
								double longitude = 116.315443;
								double latitude = 40.043934;
								
								if(result != null) {
									LatLng latLng = result.getLocation();
									if(latLng != null) {
										latitude = latLng.latitude;
										longitude = latLng.longitude;
									}
								}
								
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("longitude",longitude+"");
								editor.putString("latitude",latitude+"");
								editor.commit();
								
							}
						});
						
						// cityInfo is updated at once, without waiting for the geocode result, so
						// message 3 shows the new name immediately.
						application.cityInfo = currentCityName;
						handler.sendMessage(handler.obtainMessage(3, currentCityName));
						
					}
				});
		        
		        cityPopupWindow.setOnDismissListener(new poponDismissListener());
		        
		        //设置背景颜色变暗 
				WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes(); 
		        
		        // Dims the whole activity window while the popup is open; poponDismissListener
		        // sets alpha back to 1.0.
		        lp.alpha = 0.5f;
		        ((Activity) context).getWindow().setAttributes(lp); 
		        
		        cityPopupWindow.showAsDropDown(view);
			 
	 }  
	
	/**
	 * Undoes the dimming and the pressed icon when the popup closes; getActivity() requires the
	 * fragment to still be attached.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener
	 {
	  @Override
	  public void onDismiss()
	  { 
	    // 设置背景颜色变亮  
	    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
	    lp.alpha = 1.0f;
	    getActivity().getWindow().setAttributes(lp); 
	    
	    main_city_icon.setImageResource(R.drawable.select_city);
	    
	  }

	 }
	
   private void getCityInfo() {
		

		// Cached periodical JSON from storage is used first. NetWorkUtils.readPeridicalData is
		// read instead when the file is empty, the code is not "0", or the list is null or empty.
		// Without a list there either, the list is left empty and the default banner stays.
		Gson gson = new Gson();
		
		// The cache file name asfp_periodical.txt must match the name used where the periodical
		// JSON is saved.
		String json = ReadOrWriteData.readSDCard(context,"asfp_periodical.txt");
		
		if("".equals(json)){
			json = NetWorkUtils.readPeridicalData(context);
		}
		
		PeriodicalVo vo =  gson.fromJson(json, PeriodicalVo.class);
		
		if(vo != null && "0".equals(vo.getCode())) {
			periodicalList = vo.getPeriodicals();
			if(periodicalList == null || periodicalList.size() <= 0){
				json = NetWorkUtils.readPeridicalData(context);
				vo = gson.fromJson(json, PeriodicalVo.class);
				periodicalList = vo != null ? vo.getPeriodicals() : null;
			}
		} else {
			json = NetWorkUtils.readPeridicalData(context);
			vo = gson.fromJson(json, PeriodicalVo.class);
			periodicalList = vo != null ? vo.getPeriodicals() : null;
		}
		// Guarantees a non-null list so message 2 can call size(); an empty list gives zero dots.
		if (periodicalList == null) {
			periodicalList = new ArrayList<Periodical>();
		}
		
	}
 
}
