/*
 * Lists the cars the driver may publish and lets one be picked as a single choice. onCreate
 * decides the source type from the intent extras, requests the car list and hands the response
 * text to the handler. Its message 1 parses that text and either fills the list view or shows a
 * notice that no car is available. The loading dialog and request handle are shared between the
 * request and the dialog's back-key listener.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.SelectCarAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.CanPublishCar;

import java.util.List;

public class SelectCarNumActivity extends Activity {
	ListView lv;
	/**
	 * The car number passed to the adapter, taken from whichever intent extra decided the type.
	 */
	private String carNo;
	private List<CanPublishCar.publishCar> carList;
	LinearLayout lin_back;
	private Handler handler;
	String type;
	private LoadDialog loadDialog;
	private RequestHandle requestHandle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_car_num);
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);
		lv = (ListView) findViewById(R.id.selectcar_listView);
		lin_back = (LinearLayout) findViewById(R.id.selectcar_back);
		lin_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A non-empty carno extra selects type 02 and uses that number; otherwise type 01 is used
		// with the optionno extra, which may be null.
		String backno = getIntent().getStringExtra("carno");
		String opno = getIntent().getStringExtra("optionno");
		if(backno!=null&&!backno.equals("")){
			carNo = backno;
			type = "02";
		}else{
			carNo = opno;
			type = "01";
		}
		if (NetWorkUtils.isAvailable(SelectCarNumActivity.this)) {
			showLoadDialog();
			String url = "http://www.driver-app.example/freight-driver/carsource/getCanPublishCars.do?sourceType="+type+"&userId="+NetWorkUtils.getuserID(SelectCarNumActivity.this)+"&accessToken=";
			requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
				@Override
				public void getValue(boolean isSuccess, String value) {
					if(isSuccess){
						handler.sendMessage(handler.obtainMessage(1,value));
					}else{
						Toast.makeText(SelectCarNumActivity.this, value+"", Toast.LENGTH_SHORT).show();
						closeLoadDialog();
					}
				}
			});
		}else{
			Toast.makeText(SelectCarNumActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
		}
		// Built without a Looper, so it runs on the thread executing onCreate, the main thread,
		// where parsing and adapter setup happen.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					closeLoadDialog();
					Gson gson = new Gson();
					String CarStr = (String) msg.obj;
					CanPublishCar car = gson.fromJson(CarStr, CanPublishCar.class);
					carList = car.getPublishCars();
					// A null or empty car list shows the notice dialog instead of an empty list
					// view.
					if (carList != null && carList.size() > 0) {
						SelectCarAdapter adapter = new SelectCarAdapter(SelectCarNumActivity.this, carList,carNo);
						lv.setAdapter(adapter);
						lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					}else{
						showDialog();
					}
					break;
				default:
					break;
				}
			}
		};

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a loading dialog that is still showing when the activity goes away.
		closeLoadDialog();
	}

	/**
	 * Dims the window to 0.8 alpha and shows a notice; both buttons dismiss it and finish the
	 * activity, and the dismiss listener restores full opacity.
	 */
	private void showDialog() {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.alpha=0.8f;
		getWindow().setAttributes(layoutParams);
		View view =LayoutInflater.from(SelectCarNumActivity.this).inflate(R.layout.dialog_layout, null);
		TextView tv_msg = (TextView) view.findViewById(R.id.dialog_message);
		TextView tv_confirm = (TextView) view.findViewById(R.id.dialog_confirm);
		TextView tv_cancal = (TextView) view.findViewById(R.id.dialog_cancal);
		tv_msg.setText("亲，抱歉，\n您没有可供发布的车辆");
		final LoadDialog dialog = new LoadDialog(SelectCarNumActivity.this, R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogDismissListener());
		dialog.show();
		
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		
		tv_cancal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		
	}
	class DialogDismissListener implements DialogInterface.OnDismissListener{

		@Override
		public void onDismiss(DialogInterface dialog) {
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.alpha=1f;
			getWindow().setAttributes(layoutParams);
		}
		
	}
	/**
	 * Nulling the field after dismissal makes a second call do nothing.
	 */
	private void closeLoadDialog(){
		if(loadDialog!=null){
			loadDialog.dismiss();
			loadDialog = null;
		}
	}
	private void showLoadDialog(){
		loadDialog = new LoadDialog(SelectCarNumActivity.this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The first back press cancels the pending request and finishes the activity,
				// returning false so the dialog still handles the key; other keys and repeated
				// presses are consumed.
				if(keyCode == KeyEvent.KEYCODE_BACK &&event.getRepeatCount() == 0){
					if(requestHandle!=null){
						requestHandle.cancel(true);
					}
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
