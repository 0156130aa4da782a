/*
 * Profile form with name, phone and QQ prefilled from the "userinfo" preferences. Saving requires
 * a name and a phone, posts the profile, and on code "0" writes the returned phone and nickname
 * back to preferences before requesting the user's cars. Replies travel through the handler as
 * message 1 for the save result and message 4 for the car list. With no cars the user goes to
 * AddCarActivity flagged "logintoadd" = "1", otherwise to MainActivity, and this screen finishes
 * in both cases. The back key is disabled, so leaving happens through that flow.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.CarVo;
import com.meldaria.freight.driver.vo.PersonMsgVo;

import java.util.HashMap;

/**
 * 填写信息
 *
 */
public class FillInforActivity extends Activity {

	EditText edi_person_name;
	EditText edi_person_phone;
	EditText edi_person_QQ;
	Button btn_infosure;
	/**
	 * One dialog covers both the save and the car request; it is dismissed in case 4, on a request
	 * failure, or when the save code is not "0".
	 */
	private LoadDialog loadDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fillmemberinfo);
		
		edi_person_name = (EditText) findViewById(R.id.edi_person_name);
		edi_person_phone = (EditText) findViewById(R.id.edi_person_phone);
		edi_person_QQ = (EditText) findViewById(R.id.edi_person_QQ);
		btn_infosure = (Button) findViewById(R.id.btn_infosure);
		
		//查询本地个人信息
		SharedPreferences share = getSharedPreferences("userinfo",MODE_PRIVATE);
		String nickName = share.getString("nickName", "");
		String mobilePhone = share.getString("mobilePhone", "");
		String qq = share.getString("QQ", "");
		edi_person_name.setText(nickName);
		edi_person_phone.setText(mobilePhone);
		edi_person_QQ.setText(qq);
		
		btn_infosure.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String name = edi_person_name.getText().toString();
				String phone = edi_person_phone.getText().toString();
				String QQ = edi_person_QQ.getText().toString();
				//判定姓名是否为空
				if(name == null || "".equals(name)) {
					Toast.makeText(FillInforActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
					
				} else if (phone == null || "".equals(phone)) {	//判断电话是否为空
					Toast.makeText(FillInforActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				
				} else {
					//调用保存信息接口
					if(NetWorkUtils.isAvailable(FillInforActivity.this)) {
						loadDialog = new LoadDialog(FillInforActivity.this, R.style.dialog);  
						loadDialog.setView(R.layout.loading_layout);
						loadDialog.show();
						
				        HashMap<String, String> map = new HashMap<String, String>();
				        // The id and login name are read through NetWorkUtils helpers.
				        map.put("userId", NetWorkUtils.getuserID(FillInforActivity.this));
				        map.put("nickName", name);	//用户昵称
				        map.put("mobilePhone", phone);	//用户手机号
				        map.put("QQ", QQ);	//用户QQ
				        // User type is sent as a fixed value and the head image is sent empty.
				        map.put("userType", "1");	//用户类型
				        map.put("headImage", "");	//用户头像
				        map.put("loginUserName", NetWorkUtils.getusername(FillInforActivity.this));	//登录用户名
				        

				        String url = "http://www.driverapp.example/freight-driver/user/updateUserInfo.do";
				        DownData.instance().downDataPost(url, map, new DownData.onDownListener() {
				            @Override
				            public void getValue(boolean success, String str) {
				                if (success) {
				                	Gson gson = new Gson();
				                	PersonMsgVo pv = gson.fromJson(str, PersonMsgVo.class);
				                	// The dialog stays open here, because case 1 goes on to start
				                	// the car request.
				                	handler.sendMessage(handler.obtainMessage(1, pv));
				                } else {
									Toast.makeText(FillInforActivity.this, str + "", Toast.LENGTH_SHORT).show();
									loadDialog.dismiss();
				                }
				            }
				        });
					} else {
						Toast.makeText(FillInforActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		
	}

		/** 
		 * 消息机制
		 * 
		 **/
		Handler handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				// Created as a field, so it exists before any click; what 1 carries the parsed
				// save reply, 4 the raw car-list JSON, and 0 only a timeout toast.
				switch (msg.what) {
				case 0:
					if (loadDialog != null) {
						loadDialog.dismiss();
					}
					Toast.makeText(FillInforActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					PersonMsgVo permsg = (PersonMsgVo) msg.obj;
					if(permsg != null) {	//验证信息正确性
						// On success, the returned phone and nickname are stored and isJumpPage is
						// set to "0"; commit writes synchronously before the car request starts.
						if(permsg.getCode().equals("0")) {	//"0"代表接口返回成功
							Toast.makeText(FillInforActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
							SharedPreferences share = getSharedPreferences("userinfo",MODE_PRIVATE);
							SharedPreferences.Editor edi = share.edit();
							edi.putString("mobilePhone", permsg.getUserInfo().getMobilePhone());
							edi.putString("realName", permsg.getUserInfo().getNickName());
							edi.putString("isJumpPage", "0");
							edi.commit();
							// The car request is chained only after a successful save; its raw
							// body is parsed later in case 4.
							String url = "http://www.driverapp.example/freight-driver/user/car/getUserCars.do?userId=" + NetWorkUtils.getuserID(FillInforActivity.this) + "&accessToken=";
							DownData.instance().downDataGet(url, new DownData.onDownListener() {
						            @Override
						            public void getValue(boolean success, String str) {
						                if (success) {
						                	handler.sendMessage(handler.obtainMessage(4, str));
						                } else {
											Toast.makeText(FillInforActivity.this, str + "", Toast.LENGTH_SHORT).show();
											loadDialog.dismiss();
						                }
						            }
							});	
						} else {
							if (loadDialog != null) {
								loadDialog.dismiss();
							}
							Toast.makeText(FillInforActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
						}	
					}
					break;
				case 4:
					//获取车辆
					if (loadDialog != null) {
						loadDialog.dismiss();
					}
					Gson gson = new Gson();
					CarVo vo = gson.fromJson((String)msg.obj, CarVo.class);
					// carCount is compared as a string: "0" opens the add-car screen, any other
					// value opens the main screen, and both finish this activity.
					if (vo.getCarCount().equals("0")) {//没有车，新增车
						Intent it = new Intent(FillInforActivity.this, AddCarActivity.class);
						it.putExtra("logintoadd", "1");
						startActivity(it);
						finish();
					}else if (!vo.getCarCount().equals("0")) {
						Intent it = new Intent(FillInforActivity.this, MainActivity.class);
						startActivity(it);
						finish();
					}
					break;	
				default:
					break;
				}
			}
			
		};
		
	/**
	 * The empty override swallows back presses, keeping the user on this form until the save flow
	 * moves on.
	 */
	@Override
	public void onBackPressed() {
		//不让其返回
	}
	
	/**
	 * Touches not consumed by child views hide the soft keyboard for the focused view, then fall
	 * through to default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//点击空白处时隐藏输入法
		InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = this.getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
		
	}
}
