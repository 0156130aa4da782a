/*
 * Lists the signed-in user's vehicles in a pull-to-refresh list and offers to add one. Every
 * refresh, whether the user pulls it or refurbish starts it on create and on resume, runs netData.
 * netData fetches the car list over HTTP and passes the JSON body to the handler as message 1. The
 * handler parses it and puts the shared carList into the adapter. It asks the user to add a car
 * when the count is "0", and on an unreadable reply it shows a failure toast and closes the
 * screen.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.ShowCarAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.CarVo;
import com.meldaria.freight.driver.vo.Cars;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

/**
 * 显示/管理车辆
 */

public class ShowCarActivity extends Activity implements View.OnClickListener{

	
	private PtrClassicFrameLayout ptrClassicFrameLayout;//下拉刷新
	ListView lv;
	TextView car_image;
	LinearLayout car_show_back;
	Handler handler;
	
	private ShowCarAdapter adapter;
	/**
	 * Kept so refurbish can cancel the previous fetch before starting a new one.
	 */
	private RequestHandle requestHandle;
	/**
	 * Same list reference the adapter is given; the count-"0" branch clears it in place before
	 * handing it back.
	 */
	private List<Cars> carList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_show);
		
		LocationApplication application = (LocationApplication)getApplication();
		application.addActivity(this);
		
		ptrClassicFrameLayout=(PtrClassicFrameLayout)findViewById(R.id.ptrClassicFrameLayout);
		lv = (ListView) findViewById(R.id.listView1);
		car_image = (TextView) findViewById(R.id.show_car_image);
		car_show_back = (LinearLayout) findViewById(R.id.car_show_back);
		
		//车辆 返回，
		car_image.setOnClickListener(this);
		car_show_back.setOnClickListener(this);
		
		//下拉刷新设置
		ptrClassicFrameLayout.setLastUpdateTimeRelateObject(this);
		ptrClassicFrameLayout.setDurationToCloseHeader(1000);
		// Pulling the list down calls netData; checkCanDoRefresh allows the pull only when the
		// content can be pulled down, that is, when it is scrolled to its top.
		ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
			//开始刷新时请求数据
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				netData();
			}
			//是否可以下拉刷新
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		//第一次进入自动加载
		refurbish();
		
		//处理网络返回结果
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 1:
					String CarStr = (String)msg.obj;
					// Parses the body into CarVo; a null result or a missing car count goes to
					// message 2 directly through handleMessage, without queuing.
					CarVo vo = NetWorkUtils.gsonToData(new CarVo(), CarVo.class, CarStr);
					if (vo !=null) {
						String num = vo.getCarCount();
						if (num !=null) {
							// The count is compared as text: "0" means no cars, and any other
							// value, e.g. "2", shows vo.getCars(). The adapter is created on the
							// first non-empty reply and reused after that.
							if (!num.equals("0")) {
								carList = vo.getCars();
								if (adapter ==null) {
									adapter = new ShowCarAdapter(ShowCarActivity.this);
									adapter.setCarList(carList);
									lv.setAdapter(adapter);
								}else {
									adapter.setCarList(carList);
									adapter.notifyDataSetChanged();
								}
							}else {
								// With no cars, a list shown earlier is emptied before the add-car
								// prompt; if there is no adapter yet, there is nothing to clear.
								if (adapter !=null) {
									carList.clear();
									adapter.setCarList(carList);
									adapter.notifyDataSetChanged();
								}
								showDialog("亲,您还未添加车辆,\n是否添加车辆？");
							}
						}else {
							handler.handleMessage(handler.obtainMessage(2));
						}
					}else {
						handler.handleMessage(handler.obtainMessage(2));
					}
					break;
				case 2:
					Toast.makeText(ShowCarActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
					
					// Waits 500 ms off the main thread, then finishes on the main thread through
					// handler.post, so the failure toast appears before the screen closes.
					new Thread(){
						@Override
						public void run() {
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									finish();
								}
							});
						}
					}.start();
					break;
				}
			};
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen comes back to the foreground, e.g. after returning from
		// AddCarActivity.
		refurbish();
	}
	
	/**
	 * 取消上次请求并自动刷新
	 */
	private void refurbish(){
		if (requestHandle !=null) {
			requestHandle.cancel(true);
		}
		// Closes any header still open from an earlier refresh before a new one starts.
		ptrClassicFrameLayout.refreshComplete();
		if (NetWorkUtils.isAvailable(this)) {
			// autoRefresh is deferred by 10 ms onto the view's message queue; without a network
			// only a toast is shown and nothing is fetched.
			ptrClassicFrameLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					ptrClassicFrameLayout.autoRefresh();
				}
			}, 10);
		}else{
			Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 请求网络数据
	 */
	private void netData() {

		if (NetWorkUtils.isAvailable(this)) {
			String id = NetWorkUtils.getuserID(this);
			String url = "http://www.driver-service.example/freight-driver/user/car/getUserCars.do"+"?userId="+id+"&accessToken=";
			requestHandle=DownData.instance().downDataGet(url, new DownData.onDownListener() {

				@Override
				public void getValue(boolean isSuccess, String value) {
					// On success the body goes to message 1; on failure, value is used as the
					// toast text. Either way the refresh header is closed.
					if (isSuccess) {
						handler.sendMessage(handler.obtainMessage(1, value));
					}else {
						Toast.makeText(ShowCarActivity.this, ""+value, Toast.LENGTH_SHORT).show();
					}
					ptrClassicFrameLayout.refreshComplete();
				}
			});
		}else {
			Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			// Closes the header that onRefreshBegin opened, since no request was started.
			ptrClassicFrameLayout.refreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_car_image://车辆
			Intent intent = new Intent(this,AddCarActivity.class);
			startActivity(intent);
			break;
		case R.id.car_show_back://返回
			finish();
			break;
		}
	}
	
	private void showDialog(String msg) {
		//灰色蒙版
		WindowManager.LayoutParams lp=getWindow().getAttributes();
		// Dims the activity window to 0.8 alpha while the dialog is showing; onDismiss restores it
		// to 1.
		lp.alpha=0.8f;
		getWindow().setAttributes(lp);
		//添加自定义布局，绑定事件
		View view=LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
		TextView message=(TextView) view.findViewById(R.id.dialog_message);
		TextView confirm=(TextView) view.findViewById(R.id.dialog_confirm);
		TextView cancal=(TextView) view.findViewById(R.id.dialog_cancal);
		message.setText(msg);
		final LoadDialog dialog=new LoadDialog(this,R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				WindowManager.LayoutParams lp=getWindow().getAttributes();
				lp.alpha=1f;
				getWindow().setAttributes(lp);
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowCarActivity.this,AddCarActivity.class);
				// Unlike the toolbar button, this start passes "mainToaddcar" = "3"; both dialog
				// buttons then finish this screen.
				intent.putExtra("mainToaddcar", "3");
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});
		cancal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//返回
				dialog.dismiss();
				finish();
			}
		});
		// Skips showing the dialog when the activity is already finishing.
		if (!isFinishing()) {
			dialog.show();
		}
		
	}
	
}
