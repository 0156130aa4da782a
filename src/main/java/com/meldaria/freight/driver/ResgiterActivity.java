/*
 * Registers a driver account and then logs it in automatically. The user enters a phone number,
 * password and SMS code and ticks the agreement; a code request starts a 60-second countdown on
 * the button, and submission posts the registration form. Every network callback posts a Message
 * to one Handler, whose `what` codes chain the steps: 2 is the register reply and starts the
 * login, 3 is the login reply and starts the car query, and 4 is the car count. Code 0 is register
 * failure, 5 a countdown tick and 6 the SMS result. The login step reuses s_number and s_pwd
 * captured at click time, and the stored profile decides the next screen.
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
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.CarVo;
import com.meldaria.freight.driver.vo.LoginVO;
import com.meldaria.freight.driver.vo.ResgiterVO;
import com.meldaria.freight.driver.vo.ValidCodeVo;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ResgiterActivity extends Activity {
	LinearLayout image_back;
	EditText et_number;
	EditText et_pwd;
	EditText et_ver;
	Button btn_ver;
	Button btn_resgiter;
	CheckBox cb_agree;
	TextView tv_agree;
	/**
	 * Refreshed from the edit texts at the start of every click, and read again by the login step
	 * after registration succeeds.
	 */
	private String s_number;
	private String s_pwd;
	private String s_ver;
	private Timer timer;
	/**
	 * Seconds left on the code button: set to 60 per request and decremented on the timer thread
	 * after each tick is posted.
	 */
	int countdown;
	Handler handler;
	/**
	 * Only the register, login and car-query requests are stored here, so the dialog's back key
	 * can cancel just those; the SMS request is not kept.
	 */
	private RequestHandle requestHandle;//装载封装好的get和post请求
	private LoadDialog loadDialog;//加载进度框
	private LocationApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resgiter);
		application=(LocationApplication) getApplication();
		application.addActivity(this);
		initView();
		// Dispatches on msg.what so that screen updates and the next request in the chain happen
		// on the thread that owns this Handler.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Gson gson = new Gson();
				switch (msg.what) {
				// Posted only when the registration POST reports failure.
				case 0:// 注册请求失败
					if (loadDialog != null) {
						closeLoadDialog();
					}
					Toast.makeText(ResgiterActivity.this, "请求超时",
							Toast.LENGTH_SHORT).show();
					break;
				case 6:// 验证码是否发送成功
					ValidCodeVo valid = (ValidCodeVo) msg.obj;
					if (valid != null) {
						if ("0".equals(valid.getCode())) {
							System.out.println("res-->短信发送成功");
						} else {
							// 动态密码获取失败
							Toast.makeText(ResgiterActivity.this,
									valid.getMsg(), Toast.LENGTH_SHORT).show();
						}
					} else {
						// 动态密码获取失败
						Toast.makeText(ResgiterActivity.this,
								"亲，抱歉，获取验证码失败，请稍候重试",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 5:// 验证码倒计时
					// sum is the countdown value when the tick was posted, so the button reads
					// 60s, 59s and so on down to 0s. About 61 seconds in, sum is -1, which cancels
					// the timer and restores the button label and colour in the same call.
					int sum = (Integer) msg.obj;
					btn_ver.setText(sum + "s");
					if (sum < 0) {
						timer.cancel();
						btn_ver.setEnabled(true);
						btn_ver.setText("获取验证码");
						btn_ver.setBackgroundColor(getResources().getColor(
								R.color.option_red));
					}
					break;
				case 2:// 注册解析
					String res_json = (String) msg.obj;
					ResgiterVO resgiterVO = gson.fromJson(res_json,
							ResgiterVO.class);
					if (resgiterVO != null && !"".equals(resgiterVO)) {
						int code = resgiterVO.getCode();
						// Code 0 means the account was created, so login is sent with the same
						// number and the MD5 of the same trimmed password. accountType "1" and
						// loginMethod "02" are fixed values.
						if (code == 0) {
							// 用户注册成功,下面进行登录操作
							if (NetWorkUtils.isAvailable(ResgiterActivity.this)) {
								Map<String, String> map = new HashMap<String, String>();
								// The loginArea value comes from NetWorkUtils.getCityCode for this
								// context.
								map.put("loginArea", NetWorkUtils.getCityCode(ResgiterActivity.this));//地区码
								map.put("accountName", s_number);// 账号名
								String pwd = MD5.GetMD5Code(s_pwd);// MD5加密
								map.put("password", pwd);// 账号密码
								map.put("accountType", "1");
								map.put("loginMethod", "02");
								String login_url = "http://www.freight-service.example/freight-driver/base/login.do?";
								requestHandle = DownData.instance()
										.downDataPost(login_url, map, new DownData.onDownListener() {
													@Override
													public void getValue(boolean isSuccess, String result) {
														if (isSuccess) {
															handler.sendMessage(handler.obtainMessage(3,
																	result));
														} else {
															Toast.makeText(ResgiterActivity.this,result + "",
																			Toast.LENGTH_SHORT).show();
														}
														// Closes the dialog whether or not login succeeded;
														// on success case 3 runs afterwards and closes it
														// again, which is harmless because of the null
														// check.
														closeLoadDialog();
													}
												});
							} else {
								// With no network after a successful registration, the dialog is
								// closed and no message is shown.
								closeLoadDialog();
							}
						} else {
							closeLoadDialog();
							Toast.makeText(ResgiterActivity.this,
									resgiterVO.getMsg(), Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(ResgiterActivity.this, "注册失败",
								Toast.LENGTH_SHORT).show();
						closeLoadDialog();
					}
					break;
				case 3:// 登录解析
					closeLoadDialog();
					String login_json = (String) msg.obj;
					LoginVO loginVO = gson.fromJson(login_json, LoginVO.class);
					// Any code other than 0 falls to the default branch and finishes this screen
					// without a message.
					int login_code = loginVO.getCode();
					switch (login_code) {
					case 0:// 登陆成功
						Toast.makeText(ResgiterActivity.this, "注册,登陆成功",
								Toast.LENGTH_SHORT).show();
						// The login flag goes to the "islogin" file and the profile fields to
						// "userinfo"; commit() writes synchronously before the broadcast and any
						// navigation.
						SharedPreferences sp = getSharedPreferences("islogin", MODE_PRIVATE);
						SharedPreferences.Editor e = sp.edit();
						e.putBoolean("is_login", true);
						e.commit();
						SharedPreferences share = getSharedPreferences("userinfo", MODE_PRIVATE);
						SharedPreferences.Editor edi = share.edit();
						edi.putString("accountName", loginVO.getUserInfo().getAccountName());
						edi.putString("mobilePhone", loginVO.getUserInfo().getMobilePhone());
						edi.putString("userId", loginVO.getUserInfo().getUserId());
						edi.putString("authStatus", loginVO.getUserInfo().getAuthStatus());
						edi.putString("accountMoney", loginVO.getUserInfo().getAccountMoney());
						edi.putString("accountScore", loginVO.getUserInfo().getAccountScore());
						edi.putString("carCount", loginVO.getUserInfo().getCarCount());
						edi.putString("carSourceCount", loginVO.getUserInfo().getCarSourceBackCount());
						edi.putString("carLocalCount", loginVO.getUserInfo().getCarSourceLocalCount());
						edi.putString("favoriteCount", loginVO.getUserInfo().getFavoriteCount());
						edi.putString("nickName", loginVO.getUserInfo().getNickName());
						edi.putString("realName", loginVO.getUserInfo().getRealName());
						edi.putString("isJumpPage", loginVO.getUserInfo().getIsJumpPage());
						edi.commit();
						// Calls NetWorkUtils.addLocation only when the application's isLacation
						// flag is set.
						if (application.isLacation) {
							NetWorkUtils.addLocation(application);
						}						
						// 发送广播
						Intent intent = new Intent();
						// Broadcasts the login action so any component registered for this action
						// can react.
						intent.setAction("com.lzz.login.back");
						sendBroadcast(intent);
						// 通过isJumpPage这个字段判断是否跳转到填写资料页面
						String isjump = loginVO.getUserInfo().getIsJumpPage();
						// isJumpPage "1" opens FillInforActivity; any other value, including null,
						// queries the user's cars instead.
						if ("1".equals(isjump)) {
							Intent it = new Intent(ResgiterActivity.this,FillInforActivity.class);
							startActivity(it);
						} else {
							// 查询用户车辆
							String url = "http://www.freight-service.example/freight-driver/user/car/getUserCars.do?userId=" + NetWorkUtils.getuserID(ResgiterActivity.this) + "&accessToken=";
							requestHandle = DownData.instance().downDataGet(url,
									new DownData.onDownListener() {
										@Override
										public void getValue(boolean isSuccess,
												String result) {
											if (isSuccess) {
												handler.sendMessage(handler
														.obtainMessage(4,
																result));
											} else {			
												Intent it = new Intent(
														ResgiterActivity.this,
														MainActivity.class);
												startActivity(it);
											}
										}
									});
						}
						break;
					default:
						finish();
						break;
					}
					break;
				case 4:// 判断有没有车辆
					Gson carGson = new Gson();
					String car_json = (String) msg.obj;
					CarVo carVo = carGson.fromJson(car_json, CarVo.class);
					// The count is compared as a string, so only exactly "0" counts as no car: "0"
					// opens AddCarActivity with logintoadd=1 and finishes this screen, while "2"
					// opens MainActivity and leaves this screen on the stack.
					boolean b = carVo.getCarCount().equals("0");
					if (!b) {
						Intent it = new Intent(ResgiterActivity.this,
								MainActivity.class);
						startActivity(it);
					} else {
						Intent it = new Intent(ResgiterActivity.this,
								AddCarActivity.class);
						it.putExtra("logintoadd", "1");
						startActivity(it);
						finish();
					}
					break;
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so ticks are not posted to the handler after the screen is
		// destroyed; the null check covers screens where no code was ever requested.
		if (timer != null) {
			timer.cancel();
		}
	}

	private void initView() {
		image_back = (LinearLayout) findViewById(R.id.resgiter_back);
		et_number = (EditText) findViewById(R.id.resgiter_number);
		et_pwd = (EditText) findViewById(R.id.resgiter_pwd);
		et_ver = (EditText) findViewById(R.id.resgiter_ver);
		btn_ver = (Button) findViewById(R.id.resgiter_btn_ver);
		btn_resgiter = (Button) findViewById(R.id.resgiter_btn);
		cb_agree = (CheckBox) findViewById(R.id.resgiter_cb_read);
		tv_agree = (TextView) findViewById(R.id.resgiter_text);
		image_back.setOnClickListener(onClickListener);
		btn_ver.setOnClickListener(onClickListener);
		btn_resgiter.setOnClickListener(onClickListener);
		tv_agree.setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Read for every click, even back, so the fields always hold the latest trimmed input.
			s_number = et_number.getText().toString().trim();
			s_pwd = et_pwd.getText().toString().trim();
			s_ver = et_ver.getText().toString().trim();
			switch (v.getId()) {
			case R.id.resgiter_back:
				finish();
				break;
			case R.id.resgiter_btn_ver:
				// getText().toString() does not return null, so in practice only the empty case
				// applies here.
				if (s_number == null || s_number.equals("")) {
					Toast.makeText(ResgiterActivity.this, "请输入手机号",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Only the length is checked, not the digits; an 11-character entry passes.
					if (s_number.length() == 11) {
						countdown = 60;
						// The button stays disabled until the countdown reaches -1, which stops a
						// second click from starting another Timer.
						btn_ver.setEnabled(false);
						btn_ver.setBackgroundColor(getResources().getColor(
								R.color.gray));
						// A daemon Timer with delay 0 sends the first tick at once, then one every
						// 1000 ms.
						timer = new Timer(true);
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								handler.sendMessage(handler.obtainMessage(5,
										countdown));
								countdown--;
							}
						}, 0, 1000);
						String valid_url = "http://www.freight-service.example/freight-driver/base/server/sendValidCode.do?mobileNo=" + s_number+ "&sendType=register&accessToken=";
						DownData.instance().downDataGet(valid_url,new DownData.onDownListener() {
									@Override
									public void getValue(boolean isSuccess,String result) {										
										// On success the JSON is parsed into a ValidCodeVo and
										// passed to case 6; on failure the result text is shown as
										// a toast.
										if (isSuccess) {//isSuccess:true为连接成功,result为服务器返回的json
											Gson gson = new Gson();
											ValidCodeVo validCodeVo = gson.fromJson(result, ValidCodeVo.class);
											handler.sendMessage(handler.obtainMessage(6,	validCodeVo));
										} else {
											Toast.makeText(ResgiterActivity.this,result + "",
															Toast.LENGTH_SHORT).show();
										}
									}
								});
					} else {
						Toast.makeText(ResgiterActivity.this, "手机号输入有误",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.resgiter_btn:// 注册
				// Checks run in order and only the first failure is shown: a phone of 11
				// characters, a password of 5 to 25 characters after trimming (so "abcd" fails), a
				// non-empty code and the agreement box.
				if (s_number.length() != 11) {
					Toast.makeText(ResgiterActivity.this, "手机号输入有误",
							Toast.LENGTH_SHORT).show();
				}else if (s_pwd.length() < 5 || s_pwd.length() > 25) {
					Toast.makeText(ResgiterActivity.this, "密码输入有误",
							Toast.LENGTH_SHORT).show();
				} else if (s_ver.length() <= 0) {
					Toast.makeText(ResgiterActivity.this, "验证码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (!cb_agree.isChecked()) {
					Toast.makeText(ResgiterActivity.this, "您还未同意服务协议",
							Toast.LENGTH_SHORT).show();
				} else {//提交注册
					showLoadDialog();
					Map<String, String> map = new HashMap<String, String>();
					map.put("accountName", s_number);// 账号名
					// The password is sent as the MD5 of the trimmed text, the same form the login
					// step uses.
					String pwd = MD5.GetMD5Code(s_pwd);// MD5加密
					map.put("password", pwd);// 账号密码
					map.put("validCode", s_ver);// 验证码
					map.put("userType","1");// 用户类型
					map.put("accountSource", "2");// 注册来源
					// Uses the location saved in the "address" preferences; the request goes out
					// only if both the province and city codes are non-empty.
					SharedPreferences sp = getSharedPreferences("address", MODE_PRIVATE);//保存的定位地址
					String cityPCode = sp.getString("cityPCode", "");
					String cityCCode = sp.getString("cityCCode", "");
					String cityDCode = sp.getString("cityDCode", "");
					String city1 = sp.getString("currentPName", "");
					String city2 = sp.getString("currentDistrictName", "");
					String city3 = sp.getString("currentCityName", "");
					if (!"".equals(cityPCode) && !"".equals(cityCCode)) {
						map.put("registerPCode", cityPCode);//省级
						map.put("registerCCode", cityCCode);//市级
						// The district code is optional and only added when present.
						if (cityDCode!=null && !"".equals(cityDCode))
							map.put("registerTCode", cityDCode);//县市级
						// Builds registerName from the saved names in province, district, city
						// order, for example "P-D-C", or "P-D" when the city name is empty.
						if (!"".equals(city3)) {
							map.put("registerName", city1 + "-" + city2 + "-"+ city3);//驻地
						}else {
							map.put("registerName", city1 + "-" + city2);
						}
						String resgiter_url = "http://www.freight-service.example/freight-driver/base/register.do";
						requestHandle = DownData.instance()
								.downDataPost(resgiter_url, map,
										new DownData.onDownListener() {
											
											@Override
											public void getValue(boolean isSuccess,
													String result) {
												if (isSuccess) {
													handler.sendMessage(handler
															.obtainMessage(2,
																	result));
												} else {
													handler.sendMessage(handler
															.obtainMessage(0));
												}
											}
										});
					}else {
						// Without location codes no request is sent, so the dialog just opened is
						// closed here.
						closeLoadDialog();
						Toast.makeText(ResgiterActivity.this, "定位信息有误", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.resgiter_text:// 司机协议服务
				Intent intent = new Intent(ResgiterActivity.this,IntegrationRuleActivity.class);
				// Passes the page title and agreement URL as a two-element String array under the
				// "agreement" extra.
				String agreement[] = new String[] { "服务协议","http://www.freight-service.example/freight-driver/page/jsp/register_service.jsp" };
				intent.putExtra("agreement", agreement);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the soft keyboard when a touch reaches the activity itself, that is, one not
		// consumed by a view.
		InputMethodManager im = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		View focus = this.getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	// 关闭加载框
	private void closeLoadDialog() {
		if (loadDialog != null) {
			this.loadDialog.dismiss();
		}
	}

	// 开启加载框
	private void showLoadDialog() {
		// Builds a new dialog on every call and replaces the field, so closeLoadDialog only
		// dismisses the latest one.
		loadDialog = new LoadDialog(this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// On the first back press the pending request is cancelled and false is returned,
				// so the dialog still handles the key itself. Every other key, and held-down back
				// repeats, return true and are consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}
					return false;
				}
				return true;
			}
		});
		loadDialog.show();
	}
}
