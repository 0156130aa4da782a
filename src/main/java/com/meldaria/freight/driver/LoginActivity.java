/*
 * Password login screen: the number must be 11 characters, the password non-empty and a city code
 * from NetWorkUtils present before a POST goes out with the account name, the MD5 hash of the
 * password, fixed accountType and loginMethod values and the city code. The success string reaches
 * the handler as message 2, which parses a LoginVO with Gson and, on code 0 with user info, writes
 * a login flag, the profile fields and the remember-me choice to three SharedPreferences files and
 * broadcasts UrlPath.LOGINBACK. The isFinish extra, read in onCreate, then decides between
 * returning RESULT_OK to the caller and routing to the fill-info, add-car or main screen; it is
 * also forwarded when switching to code login.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.MD5;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.LoginVO;

import java.util.HashMap;
import java.util.Map;

/**
 * 密码登录
 */
public class LoginActivity extends Activity {

	/**
	 * Null whenever no loading dialog is open; closeLoadDialog dismisses it and resets it to null.
	 */
	private LoadDialog loadDialog;
	private RequestHandle requestHandle;
	EditText et_number;// 用户名
	EditText et_pwd;// 密码
	CheckBox cb_remember;// 记住用户名
	Button btn_login;
	LinearLayout image_back;
	LinearLayout login_toResgiter;
	TextView login_toNoPasswod;
	private LocationApplication application;
	/**
	 * True when the starting intent asked for this screen to close with RESULT_OK after login
	 * instead of opening the next screen.
	 */
	private boolean isFinish;
	/**
	 * Only what 2 is handled, carrying the POST response from the login button; any other value
	 * falls to default and does nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Gson gson = new Gson();
			switch (msg.what) {
			case 2:
				String login_json = (String) msg.obj;
				LoginVO loginVO = gson.fromJson(login_json, LoginVO.class);

				// The dialog closes before any branch, so it goes away on a parse failure, an
				// error code or success alike.
				closeLoadDialog();
				if (loginVO == null) {
					Toast.makeText(LoginActivity.this, "登陆失败！", Toast.LENGTH_SHORT).show();
					return;
				}
				// Code 0 is success; any other code shows the server's msg text as a toast and
				// stores nothing.
				if (loginVO.getCode() == 0) {// 成功
					if (loginVO.getUserInfo() != null) {
						// 保存登陆状态
						SharedPreferences loginPrefs = getSharedPreferences(
								"islogin", MODE_PRIVATE);
						SharedPreferences.Editor loginEditor = loginPrefs.edit();
						loginEditor.putBoolean("is_login", true);
						// commit writes synchronously, so the flag is on disk before the user data
						// below is saved.
						loginEditor.commit();
						// 保存用户数据
						SharedPreferences userPrefs = getSharedPreferences(
								"userinfo", MODE_PRIVATE);
						SharedPreferences.Editor userEditor = userPrefs.edit();
						// Only the first element of the headImage array is stored; when the array
						// is null the stored headImage is left as it was.
						if (loginVO.getUserInfo().getHeadImage() != null) {
							userEditor.putString("headImage", loginVO
									.getUserInfo().getHeadImage()[0]);
						}
						userEditor.putString("accountName", loginVO
								.getUserInfo().getAccountName());
						userEditor.putString("mobilePhone", loginVO
								.getUserInfo().getMobilePhone());
						userEditor.putString("userId", loginVO.getUserInfo()
								.getUserId());
						userEditor.putString("authStatus", loginVO
								.getUserInfo().getAuthStatus());
						userEditor.putString("accountMoney", loginVO
								.getUserInfo().getAccountMoney());
						userEditor.putString("accountScore", loginVO
								.getUserInfo().getAccountScore());
						userEditor.putString("carCount", loginVO.getUserInfo()
								.getCarCount());
						// The stored keys differ from the getters: carSourceCount holds the
						// back-haul source count and carLocalCount the local source count.
						userEditor.putString("carSourceCount", loginVO
								.getUserInfo().getCarSourceBackCount());
						userEditor.putString("carLocalCount", loginVO
								.getUserInfo().getCarSourceLocalCount());
						userEditor.putString("favoriteCount", loginVO
								.getUserInfo().getFavoriteCount());
						userEditor.putString("nickName", loginVO.getUserInfo()
								.getNickName());
						userEditor.putString("realName", loginVO.getUserInfo()
								.getRealName());
						userEditor.putString("isJumpPage", loginVO
								.getUserInfo().getIsJumpPage());
						userEditor.commit();
						// 记住用户名
						SharedPreferences rememberPrefs = getSharedPreferences(
								"Remember_pwd", MODE_PRIVATE);
						SharedPreferences.Editor rememberEditor = rememberPrefs.edit();
						// The account name is saved even when the box is unchecked; initView only
						// fills it back in when isRemember is true.
						rememberEditor.putBoolean("isRemember", cb_remember.isChecked());
						rememberEditor.putString("Remember_name", loginVO
								.getUserInfo().getAccountName());
						rememberEditor.commit();
						// When the application's isLacation flag is set, the application is handed
						// to NetWorkUtils.addLocation after login.
						if (application.isLacation) {
							NetWorkUtils.addLocation(application);
						}
						// 发送广播
						Intent backIntent = new Intent();
						backIntent.setAction(UrlPath.LOGINBACK);
						sendBroadcast(backIntent);

						// A caller that asked for a result gets RESULT_OK here and none of the
						// routing below runs.
						if (isFinish) {
							setResult(RESULT_OK);
							finish();
							return;
						}
						String isJumpPage = loginVO.getUserInfo()
								.getIsJumpPage();
						// isJumpPage "1" opens FillInforActivity; otherwise carCount "0" opens
						// AddCarActivity with logintoadd "1", and any other carCount, null
						// included, opens MainActivity; each branch finishes this screen.
						if ("1".equals(isJumpPage)) {
							// 需要跳转到完善资料页面
							Intent fillIntent = new Intent(LoginActivity.this,
									FillInforActivity.class);
							startActivity(fillIntent);
							finish();
						} else {
							if ("0".equals(loginVO.getUserInfo().getCarCount())) {// 没有车辆，跳去添加车辆页面
								Intent addIntent = new Intent(LoginActivity.this,
										AddCarActivity.class);
								addIntent.putExtra("logintoadd", "1");
								startActivity(addIntent);
								finish();
							} else {
								Intent mainIntent = new Intent(LoginActivity.this,
										MainActivity.class);
								startActivity(mainIntent);
								finish();
							}
						}
					} else {
						Toast.makeText(LoginActivity.this, "用户信息读取失败",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LoginActivity.this, loginVO.getMsg(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Both fields are read and trimmed on every click, including the back and navigation buttons
	 * that ignore them.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			String s_number = et_number.getText().toString().trim();
			String s_pwd = et_pwd.getText().toString().trim();
			switch (v.getId()) {
			case R.id.login_back:
				finish();
				break;
			case R.id.login_btn:
				// Only the length is checked, so a 10-character entry is rejected here whatever
				// its content.
				if (s_number.length() != 11) {
					Toast.makeText(LoginActivity.this, "手机号输入有误",
							Toast.LENGTH_SHORT).show();
				} else if (s_pwd.length() <= 0) {
					Toast.makeText(LoginActivity.this, "请输入密码",
							Toast.LENGTH_SHORT).show();
				} else {
					if (NetWorkUtils.isAvailable(LoginActivity.this)) {
						String cityCode = NetWorkUtils
								.getCityCode(LoginActivity.this);
						// A null or empty city code stops the login with a "locating" toast before
						// any dialog is shown or request sent.
						if (cityCode == null || "".equals(cityCode)) {
							Toast.makeText(LoginActivity.this, "定位中,请稍后重试!",
									Toast.LENGTH_SHORT).show();
							return;
						}

						showLoadDialog();
						Map<String, String> map = new HashMap<String, String>();
						map.put("accountName", s_number);// 账号名
						// Only the hash from MD5.GetMD5Code goes into the request map, not the
						// typed password.
						map.put("password", MD5.GetMD5Code(s_pwd));// MD5加密
						map.put("accountType", "1");
						map.put("loginMethod", "02");
						map.put("loginArea", cityCode);// 地区码
						requestHandle = DownData.instance().downDataPost(
								UrlPath.Login, map,
								new DownData.onDownListener() {

									@Override
									public void getValue(boolean isSuccess,
											String value) {
										// On success the response goes through the handler; on
										// failure the error text is shown and the dialog closed
										// with no handler message.
										if (isSuccess) {
											handler.sendMessage(handler
													.obtainMessage(2, value));
										} else {
											Toast.makeText(LoginActivity.this,
													value + "",
													Toast.LENGTH_SHORT).show();
											closeLoadDialog();
										}
									}
								});
					} else {
						Toast.makeText(LoginActivity.this, "网络连接异常",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Switches to code login, passing isFinish along and finishing this screen so the
			// other one takes its place.
			case R.id.login_toNoPasswod:
				// 验证码登录
				intent = new Intent(LoginActivity.this, NoPasswodActivity.class);
				intent.putExtra("isFinish", isFinish);
				startActivity(intent);
				finish();
				break;
			// Registration opens on top of this screen, which stays in the back stack.
			case R.id.login_toResgiter:
				// 注册界面
				intent = new Intent(LoginActivity.this, ResgiterActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		application = (LocationApplication) getApplication();
		application.addActivity(this);

		isFinish = getIntent().getBooleanExtra("isFinish", false);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeLoadDialog();
	}

	private void initView() {
		et_number = (EditText) findViewById(R.id.login_number);
		et_pwd = (EditText) findViewById(R.id.login_pwd);
		cb_remember = (CheckBox) findViewById(R.id.login_remember);
		btn_login = (Button) findViewById(R.id.login_btn);
		image_back = (LinearLayout) findViewById(R.id.login_back);
		login_toResgiter = (LinearLayout) findViewById(R.id.login_toResgiter);
		login_toNoPasswod = (TextView) findViewById(R.id.login_toNoPasswod);
		SharedPreferences she_Remember = getSharedPreferences("Remember_pwd",
				MODE_PRIVATE);
		// Restores the checkbox from the stored flag and prefills the number only when it was
		// checked.
		boolean isRemember = she_Remember.getBoolean("isRemember", false);
		cb_remember.setChecked(isRemember);
		if (isRemember) {
			String rememberName = she_Remember.getString("Remember_name", "");
			et_number.setText(rememberName);
		}
		login_toResgiter.setOnClickListener(onClick);
		login_toNoPasswod.setOnClickListener(onClick);
		image_back.setOnClickListener(onClick);
		btn_login.setOnClickListener(onClick);
	}

	// 软键盘隐藏
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 关闭dialog
	 */
	private void closeLoadDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}

	/**
	 * 开启dialog
	 */
	private void showLoadDialog() {
		loadDialog = new LoadDialog(this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// A first Back press cancels the login request and returns false so the dialog's
				// default Back handling runs; all other keys are consumed.
				boolean isConsume = true;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}
					isConsume = false;
				}
				return isConsume;
			}
		});
		loadDialog.show();
	}

}
