/*
 * Shows one gift from the Serializable "kinddetail" extra and, when its button state is "1", lets
 * the user exchange points for it. Virtual gifts (type "01") are posted straight to the exchange
 * endpoint, and the parsed reply goes to the main-thread handler as message 2, which reports the
 * outcome. Other gift types open DeliveryInforActivity with a five-entry array so the shipping
 * details can be collected there. initview must run before any listener or text is set, since it
 * fills every view field.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.IntegrationShop;
import com.meldaria.freight.driver.vo.ResgiterVO;

import java.util.HashMap;
import java.util.Map;

/**
 * 兑换详情
 */
public class ExChangeDetailsActivity extends Activity {
	ImageView img;
	TextView exchange_name;
	TextView amount;
	TextView surplus;
	TextView integral;
	TextView tv_mark;
	Button btn_exchange_state;
	String giftId;
	String GiftType;
	LinearLayout exchange_back;
	LoadDialog loadDialog;
	/**
	 * Created in onCreate; message 2 carries the parsed reply and message 3 reports a timeout.
	 */
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchangedetails);
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// obj may be null when the reply could not be parsed, in which case only the
				// dialog is closed. Code 0 shows success and closes the screen, and codes other
				// than the listed ones show nothing.
				case 2:
					loadDialog.dismiss();
					ResgiterVO r = (ResgiterVO) msg.obj;
					if (r != null) {
						if (r.getCode() == 0) {
							Toast.makeText(ExChangeDetailsActivity.this, "兑换成功", Toast.LENGTH_SHORT).show();
							finish();
						} else if(r.getCode()==30001){
							Toast.makeText(ExChangeDetailsActivity.this, "系统处理异常", Toast.LENGTH_SHORT).show();
						}else if(r.getCode()==30006){
							Toast.makeText(ExChangeDetailsActivity.this, "礼品兑换中", Toast.LENGTH_SHORT).show();
						}else if(r.getCode()==30007){
							Toast.makeText(ExChangeDetailsActivity.this, "礼品库存不足", Toast.LENGTH_SHORT).show();
						}else if(r.getCode()==30008){
							Toast.makeText(ExChangeDetailsActivity.this, "礼品积分不足", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case 3:// 超时
					if (loadDialog != null) {
						loadDialog.dismiss();
					}
					Toast.makeText(ExChangeDetailsActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
					break;
				}

			}
		};
		initview();
		exchange_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		// With no extra, the screen keeps its layout defaults and the button gets no listener.
		final IntegrationShop.Kind k = (IntegrationShop.Kind) getIntent().getSerializableExtra("kinddetail");
		if (k != null) {
			exchange_name.setText(k.getGiftName());
			amount.setText(k.getTotalNum());
			surplus.setText(k.getSurplusNum());
			integral.setText(k.getExchangeScore());
			tv_mark.setText(k.getMark());
			giftId = k.getId();
			GiftType = k.getGiftType();
			// The gift image is only requested when a network is available.
			if (NetWorkUtils.isAvailable(this)) {
				String id = k.getGiftImg();
				DownData.instance().downImage(this, img, id, R.drawable.img_photo, null);
			} else {
				Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
			}
			// Only state "1" gets a click listener; "2", "3" and any other value just set a
			// background, so tapping the button then does nothing.
			String btnstate = k.getScoreGiftButton();
			if (btnstate.equals("1")) {
				btn_exchange_state.setBackgroundResource(R.drawable.bg_exchange);// 兑换
				btn_exchange_state.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A new dialog is created on each tap and stored in the field shared with
						// the handler and the reply callback.
						loadDialog = new LoadDialog(ExChangeDetailsActivity.this, R.style.dialog);
						loadDialog.setView(R.layout.loading_layout);
						loadDialog.show();
						Map<String, String> map = new HashMap<String, String>();
						map.put("userId", getuserID());
						map.put("giftId", giftId);
						map.put("giftName", k.getGiftName());
						map.put("exchangeScore", k.getExchangeScore());
						map.put("loginUserName", getusername());
						// Any type other than "01" is treated as a physical gift.
						if (GiftType.equals("01")) {// 虚拟商品
							map.put("giftType", "01");
							String url = "http://freight.example/freight-driver/user/score/exchange.do";
							DownData.instance().downDataPost(url, map, new DownData.onDownListener() {
								@Override
								public void getValue(boolean isSuccess, String value) {
									if (isSuccess) {
										Gson gson = new Gson();
										ResgiterVO rv = gson.fromJson(value, ResgiterVO.class);
										// The reply is forwarded to the handler, which shows the
										// result on the main thread; the callback itself also
										// closes the dialog afterwards.
										handler.sendMessage(handler.obtainMessage(2, rv));
									} else {
										/* 错误 */
										Toast.makeText(ExChangeDetailsActivity.this, value + "", Toast.LENGTH_SHORT).show();
									}
									if (loadDialog != null) {
										loadDialog.dismiss();
									}
								}

							});
						} else {// 实物
							// No request is made here; the dialog is closed at once and the
							// exchange is completed on the delivery screen.
							if (loadDialog != null) {
								loadDialog.dismiss();
							}
							// The order matters: DeliveryInforActivity reads index 0 as userId, 1
							// as giftId, 2 as giftName, 3 as exchangeScore and 4 as loginUserName.
							String[] kindinfo = { getuserID(), giftId, k.getGiftName(), k.getExchangeScore(),
									getusername() };
							Intent intent = new Intent(ExChangeDetailsActivity.this, DeliveryInforActivity.class);
							intent.putExtra("kindinfo", kindinfo);
							startActivity(intent);
						}
					}
				});
			} else if (btnstate.equals("2")) {
				btn_exchange_state.setBackgroundResource(R.drawable.bg_understock);// 库存不足
			} else if (btnstate.equals("3")) {
				btn_exchange_state.setBackgroundResource(R.drawable.bg_lackofintegral);// 积分不足
			} else {
				btn_exchange_state.setBackgroundResource(R.drawable.bg_changeinthe);// 兑换中
			}
		}
	}

	private void initview() {
		img = (ImageView) findViewById(R.id.exchange_img);
		exchange_name = (TextView) findViewById(R.id.exchange_name);
		amount = (TextView) findViewById(R.id.amount);
		surplus = (TextView) findViewById(R.id.surplus);
		integral = (TextView) findViewById(R.id.integral);
		tv_mark = (TextView) findViewById(R.id.exchange_mark);
		btn_exchange_state = (Button) findViewById(R.id.btn_exchange_state);
		exchange_back = (LinearLayout) findViewById(R.id.exchange_back);
	}

	/**
	 * Reads the stored user id from the private "userinfo" preferences, returning an empty string
	 * when none is saved.
	 */
	private String getuserID() {
		SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
		String id = shared.getString("userId", "");
		return id;
	}

	/**
	 * Uses the same store as getuserID and reads the account name that is sent as loginUserName.
	 */
	private String getusername() {
		SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
		String name = shared.getString("accountName", "");
		return name;
	}
}
