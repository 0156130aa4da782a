/*
 * Collects a free-text opinion of up to 200 characters and posts it with the user's identity to a
 * feedback endpoint. On creation it reads the stored user id and account name from the "userinfo"
 * preferences, then requests auth info. When that reply reports auth status "2", its real name and
 * mobile number replace the defaults that are sent with the opinion. Network callbacks pass parsed
 * replies to a Handler created on the main thread, as message 1 for auth info and message 2 for
 * the submit result. The shared loadDialog field is replaced by each request and dismissed by
 * whichever reply arrives.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.AuthInfo;
import com.meldaria.freight.driver.vo.ResgiterVO;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈
 * 
 *
 */
public class FeedBackActivity extends Activity implements View.OnClickListener {

	LinearLayout feedback_back;
	EditText idea;
	Button feedback_save;
	TextView maxinputnum;
	
	/**
	 * Stays empty unless the auth reply shows status "2"; it is sent as-is with the feedback
	 * either way.
	 */
	String userRealName = "";
	/**
	 * Starts as the stored account name and may be overwritten by the mobile number from the auth
	 * reply.
	 */
	String userMobile;
	
	/**
	 * Assigned in onCreate after the auth request is started; both network callbacks reach it
	 * through this field.
	 */
	Handler handler;
	/**
	 * A new dialog is built for every request; the handler and failure callbacks dismiss the one
	 * most recently shown.
	 */
	private LoadDialog loadDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		LocationApplication application = (LocationApplication) getApplication();
	    application.addActivity(this);//添加到全部Acitivity中
		
		feedback_back = (LinearLayout) findViewById(R.id.feedback_back);
		idea = (EditText) findViewById(R.id.idea);
		feedback_save = (Button) findViewById(R.id.feedback_save);
		maxinputnum = (TextView) findViewById(R.id.maxinputnum);
		
		// Default contact value, used until the auth reply supplies a mobile number.
		userMobile = getusername();
		
		//获取用户信息
		if(NetWorkUtils.isAvailable(this)) {	
			loadDialog = new LoadDialog(FeedBackActivity.this, R.style.dialog);  
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.show();
			// The user id comes from preferences, and the accessToken parameter is sent empty.
			String url = "http://www.driverapp.example/freight-driver/user/auth/getAuthInfo.do?userId=" + getuserID() + "&accessToken=";
			DownData.instance().downDataGet(url, new DownData.onDownListener() {
	            @Override
	            public void getValue(boolean success, String str) {
	                if (success) {
	                	Gson gson = new Gson();
	                	// Parsed here and forwarded as message 1; the dialog is dismissed right
	                	// after sending, before the handler reads the result.
	                	AuthInfo au = gson.fromJson(str, AuthInfo.class);
	                	handler.sendMessage(handler.obtainMessage(1, au));
	                	loadDialog.dismiss();
	                } else {
						Toast.makeText(FeedBackActivity.this, str + "", Toast.LENGTH_SHORT).show();
						loadDialog.dismiss();
	                }
	            }
	        });
		} else {
			Toast.makeText(FeedBackActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
		}
		
		/** 
		 * 消息机制
		 * 
		 **/
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (loadDialog != null) {
						loadDialog.dismiss();
					}
					Toast.makeText(FeedBackActivity.this, "请求超时", Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					AuthInfo au = (AuthInfo) msg.obj;
					if(au != null) {
						// Code "0" means the call succeeded; only auth status "2" copies the real
						// name and mobile, and any other status keeps the defaults.
						if(au.getCode().equals("0")) {	//"0"代表接口返回成功
							String s = au.getAuthStatus();
							if(s.equals("2")) {	//已经实名认证
								userRealName = au.getUserInfo().getRealName();
								userMobile = au.getUserInfo().getMobilePhone();
							}
							
						} else {
							Toast.makeText(FeedBackActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
						}
						
					}
					
					break;
				// Submit result: code 0 shows success and closes the screen, another code shows
				// the server's message, and a null reply shows a generic failure.
				case 2:
					loadDialog.dismiss();
					ResgiterVO rv = (ResgiterVO) msg.obj;
					if(rv != null) {
						if(rv.getCode() == 0) {	//提交成功
							Toast.makeText(FeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(FeedBackActivity.this, rv.getMsg(), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(FeedBackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}

		};
		
		// Both clicks go to onClick, which dispatches on the view id.
		feedback_back.setOnClickListener(this);
		feedback_save.setOnClickListener(this);
		
		// 监听输入框  
		idea.addTextChangedListener(new TextWatcher() {  
  
            // temp holds the latest text from onTextChanged, so afterTextChanged can test its
            // length.
            private CharSequence temp;  
            private int selectionStart;  
            private int selectionEnd;  
  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
                temp = s;  
            }  
  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,  
                    int after) {  
            }  
  
            @Override  
            public void afterTextChanged(Editable s) { 
            	//字数统计
                maxinputnum.setText(s.length() + "/200");
                
                selectionStart = idea.getSelectionStart();  
                selectionEnd = idea.getSelectionEnd();  
                //当输入的字数大于200  
                if (temp.length() > 200) {  
                    s.delete(selectionStart - 1, selectionEnd);  
                    int tempSelection = selectionStart - 1;  
                    idea.setText(s);  
                    idea.setSelection(tempSelection);  
                }  
            }  
        });
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		//返回
		case R.id.feedback_back:
			finish();
			break;
		//保存
		case R.id.feedback_save:
			if(NetWorkUtils.isAvailable(FeedBackActivity.this)) {
				// The map is filled before the empty check, but an empty opinion only shows a
				// toast and nothing is sent.
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", getuserID());
				map.put("userRealName", userRealName);
				map.put("userMobile", userMobile);
				map.put("opinion", idea.getText().toString());
				// Source is a fixed value for every submission.
				map.put("source", "02");
				map.put("loginUserName", getusername());	
				//判断输入的不为空
				if(idea.getText().toString() == null || "".equals(idea.getText().toString())) {
					Toast.makeText(FeedBackActivity.this, "请输入您的建议", Toast.LENGTH_SHORT).show();
				} else {
					loadDialog = new LoadDialog(FeedBackActivity.this, R.style.dialog);  
					loadDialog.setView(R.layout.loading_layout);
					loadDialog.show();
					String url = "http://www.driverapp.example/freight-driver/user/feedBack.do";
			        DownData.instance().downDataPost(url, map, new DownData.onDownListener() {
			            @Override
			            public void getValue(boolean success, String str) {
			                if (success) {
			                	Gson gson = new Gson();
			                	ResgiterVO rv = gson.fromJson(str, ResgiterVO.class);
			                	// The dialog stays open until case 2 of the handler dismisses it.
			                	handler.sendMessage(handler.obtainMessage(2, rv));
			                } else {
								Toast.makeText(FeedBackActivity.this, str + "", Toast.LENGTH_SHORT).show();
								loadDialog.dismiss();
			                }
			            }
			        });
				}
			} else {
				Toast.makeText(FeedBackActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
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
	
	/**
	 * 从本地获取数据id
	 * @return
	 */
	private String getuserID() {
		// Reads from the private "userinfo" preferences and returns "" when no id is stored.
		String data = "";
		SharedPreferences share = getSharedPreferences("userinfo", MODE_PRIVATE);
		data = share.getString("userId", "");
		return data;
	}
	
	/**
	 * 从本地获取用户名
	 * @return
	 */
	private String getusername() {
		// Same preference file as getuserID; returns "" when no account name is stored.
		String data = "";
		SharedPreferences share = getSharedPreferences("userinfo", MODE_PRIVATE);
		data = share.getString("accountName", "");
		return data;
	}

}
