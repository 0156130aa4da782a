/*
 * Signs a driver in with a phone number and an SMS code instead of a password. Button clicks go
 * through one shared listener, and the network callbacks post numbered messages to a Handler that
 * updates the UI. Code 5 drives the resend countdown, 6 carries the send-code result and 2 carries
 * the login JSON. A successful login writes the session and profile to SharedPreferences before
 * choosing the next screen. The Timer, the loading dialog and the request handle are fields shared
 * by the click handler, the Handler and onDestroy, which cancels or closes whichever is still
 * live.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.LoginVO;
import com.meldaria.freight.driver.vo.ValidCodeVo;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Phone-and-SMS-code login screen, registered with LocationApplication when it is created.
 */
public class NoPasswodActivity extends Activity {

	private LoadDialog loadDialog;
	/**
	 * Kept so the back key on the loading dialog can cancel the login POST in flight.
	 */
	private RequestHandle requestHandle;
	EditText et_number;// 用户名
	Button btn_login;
	Button resgiter_btn_ver;// 获取验证码

	EditText resgiter_ver;
	LinearLayout image_back;
	LinearLayout login_toResgiter;
	private String id;
	private LocationApplication application;
	/**
	 * Seconds left before the code can be requested again; the timer thread reads and decrements
	 * it once per tick.
	 */
	int countdown;
	private Timer timer;
	/**
	 * Every message type is handled here so that all view and dialog changes run through this
	 * Handler rather than directly from the timer or network callbacks.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Gson gson = new Gson();
			switch (msg.what) {
			case 1:
				if (loadDialog != null) {
					closeLoadDialog();
				}
				Toast.makeText(NoPasswodActivity.this, "登陆超时！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// Message 2 carries the raw login response body posted by the login POST callback.
				String login_json = (String) msg.obj;
				LoginVO loginVO = gson.fromJson(login_json, LoginVO.class);

				closeLoadDialog();
				// A null result from Gson, such as for an empty body, is reported as a plain login
				// failure.
				if (loginVO == null) {
					Toast.makeText(NoPasswodActivity.this, "登陆失败！", Toast.LENGTH_SHORT).show();
					return;
				}
				if (loginVO.getCode() == 0) {// 成功
					if (loginVO.getUserInfo() != null) {
						// 保存登陆状态
						SharedPreferences loginPrefs = getSharedPreferences(
								"islogin", MODE_PRIVATE);
						SharedPreferences.Editor loginEditor = loginPrefs.edit();
						loginEditor.putBoolean("is_login", true);
						// commit() writes synchronously, so the flag and profile are stored before
						// any next screen starts.
						loginEditor.commit();
						// 保存用户数据
						SharedPreferences userPrefs = getSharedPreferences(
								"userinfo", MODE_PRIVATE);
						SharedPreferences.Editor userEditor = userPrefs.edit();
						// Only the first head-image id is kept, and only when the array is
						// present.
						if (loginVO.getUserInfo().getHeadImage() != null) {
							id = loginVO.getUserInfo().getHeadImage()[0];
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
						if (application.isLacation) {
							NetWorkUtils.addLocation(application);
						}

						// When the caller asked for isFinish, the profile is saved and the screen
						// just closes, handing control back without choosing where to go.
						if (isFinish) {
							finish();
							return;
						}
						String isJumpPage = loginVO.getUserInfo()
								.getIsJumpPage();
						// Routing order: isJumpPage "1" goes to profile completion and leaves this
						// screen open; otherwise a carCount of "0" goes to adding a car; any other
						// value goes to the main screen.
						if ("1".equals(isJumpPage)) {
							// 需要跳转到完善资料页面
							Intent fillIntent = new Intent(
									NoPasswodActivity.this,
									FillInforActivity.class);
							startActivity(fillIntent);
						} else {
							if ("0".equals(loginVO.getUserInfo().getCarCount())) {// 没有车辆，跳去添加车辆页面
								Intent addIntent = new Intent(
										NoPasswodActivity.this,
										AddCarActivity.class);
								addIntent.putExtra("logintoadd", "1");
								startActivity(addIntent);
								finish();
							} else {
								Intent mainIntent = new Intent(
										NoPasswodActivity.this,
										MainActivity.class);
								startActivity(mainIntent);
								finish();
							}
						}
					} else {
						Toast.makeText(NoPasswodActivity.this, "用户信息读取失败",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(NoPasswodActivity.this, loginVO.getMsg(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 5:
				// The tick value is read before the decrement, so ticks show 60, 59, and so on
				// down to 0; the tick with -1, about 61 seconds after the click, stops the timer
				// and re-enables the button.
				int sum = (Integer) msg.obj;
				resgiter_btn_ver.setText(sum + "s");
				if (sum < 0) {
					timer.cancel();
					resgiter_btn_ver.setEnabled(true);
					resgiter_btn_ver.setText("获取验证码");
					resgiter_btn_ver.setBackgroundColor(getResources().getColor(
							R.color.option_red));
				}
				break;
			case 6:
				// A null ValidCodeVo means the response body did not parse into an object; a code
				// of "0" means the SMS was sent and needs no toast.
				ValidCodeVo valid = (ValidCodeVo) msg.obj;
				if (valid != null) {
					if (valid.getCode().equals("0")) {
						System.out.println("res 无密码登录-->短信发送成功");
					} else {
						Toast.makeText(NoPasswodActivity.this,
								valid.getMsg(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(NoPasswodActivity.this, "亲，抱歉，获取验证码失败，请稍候重试", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			// The trimmed number is shared by both the send-code and login branches.
			String s_number = et_number.getText().toString().trim();
			switch (v.getId()) {
			case R.id.login_back:
				finish();
				break;

			case R.id.resgiter_btn_ver:
				if (s_number == null || s_number.equals("")) {
					Toast.makeText(NoPasswodActivity.this, "请输入手机号",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Only the length is checked: any 11-character entry, digits or not, is
					// accepted.
					if (s_number.length() == 11) {
						// The countdown starts when the request is sent, not when it succeeds, so
						// a failed send still locks the button for the full period.
						countdown = 60;
						resgiter_btn_ver.setEnabled(false);
						resgiter_btn_ver.setBackgroundColor(getResources()
								.getColor(R.color.gray));
						timer = new Timer(true);
						// Delay 0 with a 1000 ms period gives the first tick at once, showing
						// "60s" right away.
						timer.schedule(new TimerTask() {
							public void run() {
								handler.sendMessage(handler.obtainMessage(5,
										countdown));
								countdown--;
							}
						}, 0, 1000);

						// The number is URL-encoded because it is inserted straight into the query
						// string.
						String url = "http://www.freight-app.example/freight-driver/base/server/sendValidCode.do?mobileNo="
								+ Uri.encode(s_number) + "&sendType=register&accessToken=";

						DownData.instance().downDataGet(url,
								new DownData.onDownListener() {
									@Override
									public void getValue(boolean isSuccess,
											String value) {
										if (isSuccess) {
											Gson gson = new Gson();
											ValidCodeVo valid = gson.fromJson(
													value, ValidCodeVo.class);
											handler.sendMessage(handler
													.obtainMessage(6, valid));
										} else {
											Toast.makeText(
													NoPasswodActivity.this,
													value + "",
													Toast.LENGTH_SHORT)
													.show();
										}
									}
								});
					} else {
						Toast.makeText(NoPasswodActivity.this, "手机号输入有误",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.login_btn:
				// A length other than 11 is rejected before checking the network or location.
				if (s_number.length() != 11) {
					Toast.makeText(NoPasswodActivity.this, "手机号输入有误",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (NetWorkUtils.isAvailable(NoPasswodActivity.this)) {
						String cityCode = NetWorkUtils
								.getCityCode(NoPasswodActivity.this);
						// Login needs the located city code for loginArea, so it is refused until
						// location has produced one.
						if (cityCode == null || "".equals(cityCode)) {
							Toast.makeText(NoPasswodActivity.this, "定位中,请稍后重试!",
									Toast.LENGTH_SHORT).show();
							return;
						}

						showLoadDialog();
						// 开始访问接口
						Map<String, String> map = new HashMap<String, String>();
						// The code is sent untrimmed, unlike the phone number.
						String vcode = resgiter_ver.getText().toString();
						map.put("accountName", s_number);
						map.put("accountType", "1");
						map.put("loginMethod", "02");
						map.put("loginArea", cityCode);
						map.put("validCode", vcode);
						// The handle is stored before the dialog can be dismissed, so a back press
						// can cancel this request.
						requestHandle = DownData.instance().downDataPost(
								"http://www.freight-app.example/freight-driver/base/validCodeLogin.do",
								map, new DownData.onDownListener() {

									@Override
									public void getValue(boolean isSuccess,
											String value) {
										if (isSuccess) {
											handler.sendMessage(handler
													.obtainMessage(2, value));
										} else {
											Toast.makeText(
													NoPasswodActivity.this,
													value + "",
													Toast.LENGTH_SHORT)
													.show();
											// On failure the dialog is closed here, since no
											// message 2 follows to close it.
											closeLoadDialog();
										}

									}
								});
					} else {
						Toast.makeText(NoPasswodActivity.this, "网络连接异常",
								Toast.LENGTH_SHORT).show();
					}
				}

				break;
			case R.id.login_toResgiter:
				// 注册界面
				intent = new Intent(NoPasswodActivity.this,
						ResgiterActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Set in onCreate from the "isFinish" intent extra, with false as the default.
	 */
	private boolean isFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_passwod);

		application = (LocationApplication) getApplication();
		application.addActivity(this);

		// Read before initView so it is known before any login response arrives.
		isFinish = getIntent().getBooleanExtra("isFinish", false);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog left open, and the cancelled timer stops sending ticks to the Handler
		// once the screen is gone.
		closeLoadDialog();
		if (timer != null) {
			timer.cancel();
		}
	}

	private void initView() {
		et_number = (EditText) findViewById(R.id.login_number);
		btn_login = (Button) findViewById(R.id.login_btn);
		image_back = (LinearLayout) findViewById(R.id.login_back);
		login_toResgiter = (LinearLayout) findViewById(R.id.login_toResgiter);
		resgiter_ver = (EditText) findViewById(R.id.resgiter_ver);
		resgiter_btn_ver = (Button) findViewById(R.id.resgiter_btn_ver);
		SharedPreferences she_Remember = getSharedPreferences("Remember_pwd",
				MODE_PRIVATE);
		// The number is prefilled only when the remember flag was saved as true; otherwise the
		// field stays empty.
		boolean isRemember = she_Remember.getBoolean("isRemember", false);
		if (isRemember) {
			String rememberName = she_Remember.getString("Remember_name", "");
			et_number.setText(rememberName);
		}
		login_toResgiter.setOnClickListener(onClick);
		image_back.setOnClickListener(onClick);
		btn_login.setOnClickListener(onClick);
		resgiter_btn_ver.setOnClickListener(onClick);
	}

	// 软键盘隐藏
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An Activity gets onTouchEvent only for touches no child view consumed, so tapping empty
		// space hides the keyboard of whichever view has focus.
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
		// Nulling the field makes repeated calls harmless, which both the Handler and onDestroy
		// rely on.
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}

	/**
	 * 开启dialog
	 */
	private void showLoadDialog() {
		// A new dialog is built on each login attempt and replaces the field.
		loadDialog = new LoadDialog(this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Every key except a first back press is consumed, so it cannot close the dialog.
				boolean isConsume = true;
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					// 说明点击了返回键需要关闭
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}
					// Returning false lets the first back press fall through to the dialog's
					// default handling after the request is cancelled.
					isConsume = false;
				}
				return isConsume;
			}
		});
		loadDialog.show();
	}

}
