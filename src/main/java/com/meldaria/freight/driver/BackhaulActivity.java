/*
 * Shows the signed-in driver's published return-trip vehicles in a pull-to-refresh list, and
 * refreshes it when the activity is created and each time it resumes. A refresh first requests the
 * user's vehicles. Only when the reported vehicle count is present and not "0" does it go on to
 * request the return-trip listings. Each network callback hands its JSON body to the shared
 * handler under a message code: 2 for the vehicle reply, 1 for the listings and 3 for an
 * unparsable vehicle reply. When there are no vehicles or no listings, a dimmed dialog sends the
 * user to add a car or publish a listing and closes this screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.ShowBackCarsAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.BackCars;
import com.meldaria.freight.driver.vo.CarVo;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class BackhaulActivity extends Activity implements View.OnClickListener{
	LinearLayout lin_back;
	RelativeLayout rel_add;
	ListView lv;
	
	/**
	 * Holds the last listing set taken from a reply; it is replaced by a new empty list when the
	 * reply carries none.
	 */
	private List<BackCars.source> list;
	private PtrClassicFrameLayout ptrClassicFrameLayout;
	ShowBackCarsAdapter adapter;
	/**
	 * Handle of whichever request started last, vehicles or listings; it is cancelled before each
	 * new refresh and in onDestroy.
	 */
	private RequestHandle requestHandle;
	/**
	 * Built with the looper of the thread that constructs the activity, so every case below
	 * updates views on that thread.
	 */
	private Handler handler =  new Handler() {
		
		public void handleMessage(Message msg) {
			Gson gson = new Gson();
			switch (msg.what) {			
				// Listings reply: a non-empty list reuses the existing adapter or creates one on
				// first use. A null reply or a null carSource leaves the list as it was. An empty
				// carSource installs an empty adapter and asks whether to publish, with isbackhaul
				// true.
				case 1:
					BackCars backcar = gson.fromJson((String) msg.obj, BackCars.class);
					if(backcar!=null){
						list = backcar.getCarSource();
						if(list!=null){
							if(list.size()>0){
								if(adapter==null){
									adapter = new ShowBackCarsAdapter(BackhaulActivity.this,lv);
									adapter.setList(list);
									lv.setAdapter(adapter);
								}else{
									adapter.setList(list);
									adapter.notifyDataSetChanged();
								}
							}else{
								// A fresh adapter over an empty list clears rows from an earlier
								// refresh before the dialog opens.
								adapter = new ShowBackCarsAdapter(BackhaulActivity.this,lv);
								list = new ArrayList<BackCars.source>();
								adapter.setList(list);
								lv.setAdapter(adapter);
								showDialog("亲,您还未发布回程车,\n是否发布回程车？", "1", true);
							}
						}
					}
					break;
				// Vehicle reply: a count such as "2" moves on to getdata, while "0" or a missing
				// count opens the add-car dialog with isbackhaul false; a reply that gives no
				// CarVo falls through to case 3.
				case 2:
					String CarStr = (String) msg.obj;
					CarVo vo = NetWorkUtils.gsonToData(new CarVo(), CarVo.class, CarStr);
					if(vo!=null){
						String num = vo.getCarCount();
						if(num!=null&&!num.equals("0")){
							getdata();
						}else{
							showDialog("亲,抱歉,\n请先添加车辆,再发布回程车", "1", false);
						}
					}else{
						handler.sendMessage(handler.obtainMessage(3));
					}				
					break;
				// Shows the failure toast, waits 500 ms on a worker thread, then posts finish()
				// back through the handler so it runs on the handler's thread.
				case 3:
					Toast.makeText(BackhaulActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_backhaul);
		
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);
		
		lin_back = (LinearLayout) findViewById(R.id.backhaul_back);
		rel_add = (RelativeLayout) findViewById(R.id.backhaul_add);
		lv = (ListView) findViewById(R.id.backhaul_listView);

		ptrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.ptrClassicFrameLayout);
		
		lin_back.setOnClickListener(this);
		rel_add.setOnClickListener(this);
		
		// The header keeps its last-update time keyed to this activity and takes 1000 ms to close.
		// A pull allowed by the default check starts hmcars, which is also what autoRefresh
		// triggers.
		ptrClassicFrameLayout.setLastUpdateTimeRelateObject(this);
		ptrClassicFrameLayout.setDurationToCloseHeader(1000);
		ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				hmcars();
			}
		});
		// onResume follows onCreate and calls refurbish as well; each call cancels the outstanding
		// request before starting again.
		refurbish();	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(requestHandle!=null){
			requestHandle.cancel(true);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		refurbish();
	}
	/**
	 * 用ptr默认主题  此方法为自动刷新
	 */
	private void refurbish() {
		// Cancels any pending request and closes an open header so the auto-refresh starts fresh.
		// Without network only a toast is shown and the list keeps its current rows.
		if(requestHandle!=null){
			requestHandle.cancel(true);
		}
		ptrClassicFrameLayout.refreshComplete();
		if(NetWorkUtils.isAvailable(this)){
			// autoRefresh is posted to the layout's queue 10 ms later instead of running inline.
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
	 * 请求我的车辆信息
	 */
	private void hmcars() {
		// On success the raw body goes out as message 2 and the header stays open for getdata to
		// close. On failure the header closes and the error text is shown. Without network the
		// screen closes.
		if(NetWorkUtils.isAvailable(this)){
			String id = NetWorkUtils.getuserID(this);
			String url = "http://www.freightapp.example/freight-driver/user/car/getUserCars.do?userId="
					+ id + "&accessToken=";
			requestHandle = DownData.instance().downDataGet(url,
					new DownData.onDownListener() {

						@Override
						public void getValue(boolean isSuccess, String value) {
							if(isSuccess){
								handler.sendMessage(handler.obtainMessage(2, value));
							}else{
								ptrClassicFrameLayout.refreshComplete();
								Toast.makeText(BackhaulActivity.this, value+"", Toast.LENGTH_SHORT).show();
							}
						}
					});
		}else{
			ptrClassicFrameLayout.refreshComplete();
			Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	/**
	 * 请求回程车数据
	 */
	private void getdata() {
		if(NetWorkUtils.isAvailable(this)){
			String id = NetWorkUtils.getuserID(this);
			String url = "http://www.freightapp.example/freight-driver/carsource/getBackCars.do?userId="+id+"&sourceType=02&accessToken=";
			requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {

				@Override
				public void getValue(boolean isSuccess, String value) {
					// The refresh header is closed whatever the outcome; a failed request keeps
					// the rows already shown.
					if(isSuccess){
						handler.sendMessage(handler.obtainMessage(1, value));
					}else{
						Toast.makeText(BackhaulActivity.this,value+"", Toast.LENGTH_SHORT).show();
					}	
					ptrClassicFrameLayout.refreshComplete();
				}
			});
		
		}else{
			Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			ptrClassicFrameLayout.refreshComplete();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backhaul_back:
			finish();
			break;
		case R.id.backhaul_add:
			Intent intent = new Intent(BackhaulActivity.this,PublishBackCarActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * 对话框提示
	 */
	private void showDialog(String str,final String position,final boolean isbackhaul) {
		// Dims the activity window to alpha 0.8 while the dialog is open; the dismiss listener
		// sets it back to 1.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.alpha = 0.8f;
		getWindow().setAttributes(layoutParams);

		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_layout, null);
		TextView message = (TextView) view.findViewById(R.id.dialog_message);
		TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);
		TextView cancal = (TextView) view.findViewById(R.id.dialog_cancal);

		message.setText(str);

		final LoadDialog dialog = new LoadDialog(this,
				R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				WindowManager.LayoutParams layoutParams = getWindow()
						.getAttributes();
				layoutParams.alpha = 1f;
				getWindow().setAttributes(layoutParams);
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm path opens the next screen and closes this one; cancel also closes
				// it, so either button ends the activity.
				if(isbackhaul){
					Intent intent = new Intent(BackhaulActivity.this,PublishBackCarActivity.class);
					intent.putExtra("publishoverTomain", "1");
					startActivity(intent);
					dialog.dismiss();
					finish();
				}else{
					Intent intent = new Intent(BackhaulActivity.this,AddCarActivity.class);
					intent.putExtra("mainToaddcar", position);
					startActivity(intent);
					dialog.dismiss();
					BackhaulActivity.this.finish();
				}
			}
		});
		cancal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		// Skips showing the dialog when the activity is already finishing, for example when a
		// reply arrives after the user has left.
		if(!isFinishing()){
			dialog.show();
		}
		
	}
}
