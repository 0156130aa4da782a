/*
 * Lets a logged-in user change their password. The old and new entries must each be 5 to 25
 * characters after trimming and the new one must match its confirmation; both are then passed
 * through MD5.GetMD5Code and posted together with the stored account name. A loading dialog covers
 * the request and is dismissed once the reply is handled. On result code 0 the stored login flag
 * is cleared, the userinfo preferences are wiped, the buffered user is written as null and the
 * login screen replaces this one. Any other code shows the server's message.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.MD5;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.ResgiterVO;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码页面
 */
public class ChangepwdActivity extends Activity implements View.OnClickListener {

	Handler handler;
	
	LinearLayout changepwd_back;
	EditText old_pwd;
	EditText new_pwd;
	EditText sure_pwd;
	Button btn_surepwd;
	
	private LoadDialog loadDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
		
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);
		
		changepwd_back = (LinearLayout) findViewById(R.id.changepwd_back);
		old_pwd = (EditText) findViewById(R.id.edi_old_pwd);
		new_pwd = (EditText) findViewById(R.id.edi_new_pwd);
		sure_pwd = (EditText) findViewById(R.id.edi_sure_pwd);
		btn_surepwd = (Button) findViewById(R.id.btn_surepwd);
		
		changepwd_back.setOnClickListener(this);
		btn_surepwd.setOnClickListener(this);
		
		handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				
				
			}
		};
		
	}
	/**
	 * 隐藏软件盘
	 */
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager im = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回键
		case R.id.changepwd_back:
			finish();
			break;
		//确定按键
		case R.id.btn_surepwd:
			// Both passwords are trimmed before hashing and before the length checks. The new one
			// is checked first, so when both are out of range only the new-password message shows.
			// For example, a 4-character new password stops here and nothing is sent.
			String o_pwd = old_pwd.getText().toString().trim();
			final String oldpwd = MD5.GetMD5Code(o_pwd);
			String n_pwd = new_pwd.getText().toString().trim();
			final String newpwd = MD5.GetMD5Code(n_pwd);
			final String username = getusername();
			if(n_pwd.length()<5||n_pwd.length()>25){
				Toast.makeText(this, "新密码位数应为5-25位", Toast.LENGTH_SHORT).show();
				break;
			}
			if(o_pwd.length()<5||o_pwd.length()>25){
				Toast.makeText(this, "旧密码位数应为5-25位", Toast.LENGTH_SHORT).show();
				break;
			}
			// The trimmed new password is compared with the confirmation exactly as typed,
			// untrimmed. For example, a new password "abcde" against a confirmation "abcde " takes
			// the mismatch branch.
			if(n_pwd.equals(sure_pwd.getText().toString())){
				if(NetWorkUtils.isAvailable(this)){
					loadDialog = new LoadDialog(this, R.style.dialog);
					loadDialog.setView(R.layout.loading_layout);
					loadDialog.show();
					
					 // The server receives the account name in plain form and both passwords only
					 // in their MD5.GetMD5Code form.
					 Map<String, String> map = new HashMap<String, String>();
					 map.put("accountName", username);
					 map.put("oldPwd", oldpwd);
					 map.put("newPwd", newpwd);
					
					DownData.instance().downDataPost("http://www.freightapp.example/freight-driver/user/updatePwd.do",
							map, new DownData.onDownListener() {
								
								@Override
								public void getValue(boolean isSuccess, String value) {
									if(isSuccess){
										Gson gson = new Gson();
										ResgiterVO rv = gson.fromJson(value, ResgiterVO.class);
										// Code 0 is success; the saved login is dropped in full,
										// so the next start finds is_login false and no stored
										// user.
										if(rv.getCode()==0){
											Toast.makeText(ChangepwdActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
											SharedPreferences set_login = ChangepwdActivity.this
													.getSharedPreferences("islogin", MODE_PRIVATE);
											SharedPreferences.Editor edi = set_login
													.edit();
											edi.putBoolean("is_login", false);
											edi.commit();
											SharedPreferences userInfo = ChangepwdActivity.this.getSharedPreferences(
													"userinfo", MODE_PRIVATE);
											SharedPreferences.Editor editor = userInfo.edit();
											editor.clear();
											editor.commit();
											DataBufferUtils.writeUser(ChangepwdActivity.this, null);
											Intent intent = new Intent(
													ChangepwdActivity.this,
													LoginActivity.class);
											startActivity(intent);
											ChangepwdActivity.this.finish();
										}else{
											Toast.makeText(ChangepwdActivity.this, rv.getMsg(), Toast.LENGTH_SHORT).show();
										}
										// Dismissed after either result code, and in the failure
										// branch below as well.
										loadDialog.dismiss();
									} else {
										Toast.makeText(ChangepwdActivity.this, value+"", Toast.LENGTH_SHORT).show();
										loadDialog.dismiss();
									}
								}
							});					
				}else{
					Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 获取用户名
	 */
	private String getusername() {
		SharedPreferences shares = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String name = shares.getString("accountName", "");
		return name;
	}
}
