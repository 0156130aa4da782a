/*
 * Collects the consignee's name, phone, postal code and address for a physical gift exchange. It
 * posts them together with the gift details received in the "kindinfo" string array, using gift
 * type "02". ExChangeDetailsActivity fills that array in the order user id, gift id, gift name,
 * exchange score, login user name, and it must hold at least five entries. Fields are checked in
 * order and only the first empty one is reported; the server reply either closes the screen or
 * shows a message for known error codes.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.ResgiterVO;

import java.util.HashMap;
import java.util.Map;

/**
 * 发货信息
 */
public class DeliveryInforActivity extends Activity implements View.OnClickListener {
	LinearLayout delivery_back;
	EditText delivery_persion; //收货人
	EditText delivery_phone;//联系电话
	EditText delivery_Zipcode;//邮编
	EditText delivery_address;//收货地址
	Button sure_exchange;//确定兑换
	private LoadDialog loadDialog;
	private String[] infos;
	Handler handler = new Handler(){
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deliveryinfor);
		LocationApplication application = (LocationApplication) getApplication();
		// Registers this screen with the application object, as the exchange details screen also
		// does.
		application.addActivity(this);
		delivery_back=(LinearLayout) findViewById(R.id.delivery_back);
		delivery_persion=(EditText) findViewById(R.id.delivery_persion);
		delivery_phone=(EditText) findViewById(R.id.delivery_phone);
		delivery_Zipcode=(EditText) findViewById(R.id.delivery_Zipcode);
		delivery_address=(EditText) findViewById(R.id.delivery_address);
		sure_exchange=(Button)findViewById(R.id.sure_exchange);
		// May be null if the extra is missing; it is only read when the exchange button is
		// pressed.
		infos = getIntent().getStringArrayExtra("kindinfo");
		delivery_back.setOnClickListener(this);
		sure_exchange.setOnClickListener(this);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
		View focus = getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
         
		return super.onTouchEvent(event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delivery_back:
			finish();
			break;
		case R.id.sure_exchange:
			String name=delivery_persion.getText().toString();
			String phone=delivery_phone.getText().toString();
			String zipcode=delivery_Zipcode.getText().toString();
			String address=delivery_address.getText().toString();
			Map<String,String> map=new HashMap<String,String>();
			// The map is built from infos before any field is checked, so the array indexes are
			// read on every press of the button.
			map.put("userId", infos[0]);
			map.put("giftId", infos[1]);
			map.put("giftName", infos[2]);
			map.put("exchangeScore", infos[3]);
			map.put("loginUserName", infos[4]);
			map.put("giftType", "02");
			// Each field must be non-empty before the next is checked; e.g. with the name filled
			// and the phone empty, only the phone toast appears and nothing is sent.
			if (null != name && !"".equals(name)) {
				map.put("consigneeName",name);
				if (null != phone && !"".equals(phone)) {
					map.put("consigneePhone",phone);
					if (null != zipcode && !"".equals(zipcode)) {
						map.put("zipCode",zipcode);
						if (null != address && !"".equals(address)) {
							map.put("consigneeAddress",address);
							// Without a network no dialog is shown and no request is sent.
							if (NetWorkUtils.isAvailable(this)){
								loadDialog = new LoadDialog(DeliveryInforActivity.this, R.style.dialog);
								loadDialog.setView(R.layout.loading_layout);
								loadDialog.show();
								String url = "http://freight.example/freight-driver/user/score/exchange.do";
								DownData.instance().downDataPost(url,map,new DownData.onDownListener() {
								@Override
								public void getValue(boolean isSuccess, String value) {
									if (isSuccess) {
										ResgiterVO r=NetWorkUtils.gsonToData(new ResgiterVO(), ResgiterVO.class, value);
										if (r!=null) {
												// Code 0 closes the screen without a message; 30001,
												// 30006, 30007 and 30008 show their own messages,
												// and any other code leaves the screen open
												// silently.
												if (r.getCode()==0) {
													finish();
	
												} else if(r.getCode()==30001){
													Toast.makeText(DeliveryInforActivity.this, "系统处理异常", Toast.LENGTH_SHORT).show();
												}else if(r.getCode()==30006){
													Toast.makeText(DeliveryInforActivity.this, "礼品兑换中", Toast.LENGTH_SHORT).show();
												}else if(r.getCode()==30007){
													Toast.makeText(DeliveryInforActivity.this, "礼品库存不足", Toast.LENGTH_SHORT).show();
												}else if(r.getCode()==30008){
													Toast.makeText(DeliveryInforActivity.this, "礼品积分不足", Toast.LENGTH_SHORT).show();
												}
										}
										// The dialog is dismissed on both the success and failure
										// branches, including when the reply does not parse.
										loadDialog.dismiss();
									} else {
										Toast.makeText(DeliveryInforActivity.this, value+"", Toast.LENGTH_SHORT).show();
											loadDialog.dismiss();
									}
								}
							});

								}else{
									Toast.makeText(this, "网络异常",Toast.LENGTH_SHORT).show();
							}

						}else{
							Toast.makeText(this, "收货地址不能为空",Toast.LENGTH_SHORT).show();
						}

					}else{
						Toast.makeText(this, "邮编不能为空",Toast.LENGTH_SHORT).show();
					}

				}else{
					Toast.makeText(this, "联系电话不能为空",Toast.LENGTH_SHORT).show();
				}

			}else{
				Toast.makeText(this, "收货人不能为空",Toast.LENGTH_SHORT).show();
			}

			break;

		default:
			break;
		}
	}

}
