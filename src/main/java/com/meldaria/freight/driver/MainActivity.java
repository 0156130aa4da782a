/*
 * Hosts the driver app's main screen: a bottom bar of four tabs swaps one fragment at a time into
 * a container, and four boolean flags record which tab is current and survive recreation. At
 * start-up it fires three network requests: an app-version check, a check for whether the
 * logged-in user must first fill in details, and a weather lookup. Each callback only posts a
 * message, and the handler's switch on the message code does the parsing and UI work. A differing
 * server version leads to a dialog, a DownloadManager download, and a receiver that checks the
 * APK's signature before opening the installer.
 */
package com.meldaria.freight.driver;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.fragment.Find_fragment;
import com.meldaria.freight.driver.fragment.Main_fragment;
import com.meldaria.freight.driver.fragment.My_fragment;
import com.meldaria.freight.driver.fragment.Waybi_fragment;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.util.down.DownData.onDownListener;
import com.meldaria.freight.driver.view.ToastManager;
import com.meldaria.freight.driver.vo.AppVersionVo;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.WeatherData;
import com.meldaria.freight.driver.vo.WeatherVo;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 主页面
 *
 */
public class MainActivity extends FragmentActivity implements OnClickListener {
	/**
	 * Tab flags; the click handlers and initView expect at most one of them to be true, and
	 * onSaveInstanceState carries all four across recreation.
	 */
	private boolean isHome, isFind, isWay, isMy;

	LinearLayout tab_home, tab_find, tab_waybi, tab_my;
	RadioButton radio_btn_main, radio_btn_find, radio_btn_waybi,
			radio_btn_my;
	TextView tv_main, tv_find, tv_waybi, tv_my;
	private FragmentTransaction fragmentTransaction;
	private LocationApplication application;
	Waybi_fragment Waybi_fragment;
	Find_fragment Find_fragment;
	Main_fragment Main_fragment;
	My_fragment My_fragment;
	CompleteReceiver completeReceiver;
	/**
	 * apkUrl and version are filled by handler message 1 and read later by downloadApk, so the
	 * download path depends on that message having arrived first.
	 */
	String apkUrl, appversion;
	private String version;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, so the receiver stops getting download
		// and location broadcasts once the activity is gone.
		unregisterReceiver(completeReceiver);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isHome", isHome);
		outState.putBoolean("isFind", isFind);
		outState.putBoolean("isWay", isWay);
		outState.putBoolean("isMy", isMy);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		application = (LocationApplication) getApplication();
		application.addActivity(this);
		// A restored bundle brings back the last tab; a fresh start defaults to the home tab.
		if (savedInstanceState!=null) {
			isHome = savedInstanceState.getBoolean("isHome");
			isFind = savedInstanceState.getBoolean("isFind");
			isWay = savedInstanceState.getBoolean("isWay");
			isMy = savedInstanceState.getBoolean("isMy");
		}else {
			isHome = true;
		}
		// initView reads the flags, so it must run after they are set above.
		initView();
		tab_home.setOnClickListener(this);
		tab_find.setOnClickListener(this);
		tab_waybi.setOnClickListener(this);
		tab_my.setOnClickListener(this);

		radio_btn_main.setOnClickListener(this);
		radio_btn_find.setOnClickListener(this);
		radio_btn_waybi.setOnClickListener(this);
		radio_btn_my.setOnClickListener(this);
		// One receiver handles both download completion and location success, so both actions go
		// into one filter.
		completeReceiver = new CompleteReceiver();
		/** register download complete and location success broadcasts **/
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction("com.lzz.Location.success");
		registerReceiver(completeReceiver, intentFilter);
		appversion = NetWorkUtils.getVersion(this);

		// Message 3 starts the weather request at once; later location-success broadcasts send the
		// same message again to refresh it.
		handler.sendMessage(handler.obtainMessage(3));
		if (NetWorkUtils.isAvailable(this)) {
			String url = "http://www.driver-app.example/freight-driver/base/server/getAppVersion.do?appCode=FREIGHT-DRIVER&appSystem=ANDROID&accessToken=";
			// The callback only hands the parsed result to the handler as message 1, which runs
			// its UI work on the main thread, where this activity created the handler.
			DownData.instance().downDataGet(url,new onDownListener() {
				
				@Override
				public void getValue(boolean isSuccess, String value) {
					if (isSuccess) {
						Gson gson = new Gson();
						AppVersionVo appvo = gson.fromJson(value, AppVersionVo.class);
						handler.sendMessage(handler.obtainMessage(1, appvo));
					}
					
				}
			});

		} else {
			// 网络连接异常
			ToastManager.makeText(this,"网络连接异常", Toast.LENGTH_SHORT).show();
		}	
		// Only a logged-in user has an id to send, so this request is skipped otherwise.
		if (NetWorkUtils.isAvailable(this) && NetWorkUtils.isLogin(this)) {
			String url =  "http://www.driver-app.example/freight-driver/base/validateUserJumpPage.do?userId=" + NetWorkUtils.getuserID(this) + "&accessToken=";
			DownData.instance().downDataGet(url, new onDownListener() {
				
				@Override
				public void getValue(boolean isSuccess, String value) {
					if (isSuccess) {
						handler.sendMessage(handler.obtainMessage(2,value));
					}
				}
			});
		}
	}
	/**
	 * Time of the last back press that showed the exit toast; 0 at start, so the first press
	 * always falls outside the window.
	 */
	private long exitTime = 0;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			Gson gson = new Gson();
			
			// Message codes: 0 timeout toast, 1 version result, 2 jump-page result, 3 start
			// weather request, 4 weather result.
			switch (msg.what) {
			case 0:
				// 网络请求超时
				ToastManager.makeText(MainActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				AppVersionVo appvo = (AppVersionVo)msg.obj;
				if (appvo!=null) {
						// Only code "0" with app info counts as success; any other response shows
						// the server's message, if it has one.
						if(appvo.getCode().equals("0") && appvo.getAppInfo() != null){
							version = appvo.getAppInfo().getAppVersion();
							apkUrl = "http://www.driver-app.example/freight-driver/base/server/downLoad.do?id=" +  appvo.getAppInfo().getDownloadUrl();
							if (appversion!=null && !"".equals(appversion) && version!=null && !"".equals(version)) {
								// This is string inequality, not ordering: installed "1.2" against
								// server "1.3" shows the dialog, and so would "1.3" against "1.2".
								if (!appversion.equals(version)) {
									showDialog();
								}
							}
						}else{
							if (appvo.getMsg()!=null) {
								ToastManager.makeText(MainActivity.this, appvo.getMsg() + "", Toast.LENGTH_SHORT).show();
							}
						}
				}
				break;
			case 2:
				String jumpPageJson = (String) msg.obj;
				BackVo jumpPageVo = gson.fromJson(jumpPageJson, BackVo.class);
				// The user is sent to FillInforActivity only when code is "0" and isJumpPage is
				// "1".
				if (jumpPageVo != null && "0".equals(jumpPageVo.getCode())) {
					if (jumpPageVo.getIsJumpPage()!=null && "1".equals(jumpPageVo.getIsJumpPage())) {
						Intent it = new Intent(MainActivity.this, FillInforActivity.class);
						startActivity(it);
					}
				}
				break;
			case 3:
				if (NetWorkUtils.isAvailable(MainActivity.this)) {
					String url =  "http://www.driver-app.example/freight-driver/base/service/getWeatherInfo.do?";
					String cityCode = NetWorkUtils.getCityCode(MainActivity.this);
					// With no stored city code, no request is sent and the weather stays
					// unchanged.
					if (cityCode!=null && !"".equals(cityCode)) {
					url += "source=02&cityCode="+cityCode+"&accessToken=";
					DownData.instance().downDataGet(url, new onDownListener() {
						
						@Override
						public void getValue(boolean isSuccess, String value) {
							if (isSuccess) {
								handler.sendMessage(handler.obtainMessage(4,value));
							}
						}
					});
				}
			}
				break;
			case 4:
				String value = (String) msg.obj;
				WeatherVo weatherVo = gson.fromJson(value,
						WeatherVo.class);
				if (weatherVo != null && weatherVo.getWeatherInfo()!=null) {
					WeatherData data = weatherVo.getWeatherInfo();
					// For example, weatherNo "Cloudy" and temperature "20" give the two-line text
					// "Cloudy\n20", stored on the application object before the weather-success
					// broadcast goes out.
					String info =  data.getWeatherNo() + "\n"  + data.getTemperature() ;
					application.weatherInfo = info;
					Intent intent = new Intent();
					intent.setAction("com.lzz.weather.success");
					sendBroadcast(intent);
				}
				break;
			}
		};
	};
	private void showDialog() {
		     // Dims the window to 0.8 while the dialog is up; DialogDismissListener restores 1.0,
		     // so every way of closing the dialog undims it.
		     WindowManager.LayoutParams layoutParams = getWindow().getAttributes();  
	        layoutParams.alpha= 0.8f;  
	        getWindow().setAttributes(layoutParams);
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_layout, null);
			TextView message = (TextView) view.findViewById(R.id.dialog_message);
			TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);
			TextView cancal = (TextView) view.findViewById(R.id.dialog_cancal);
			message.setText("发现新版本，\n是否更新为最新版本？");
			LoadDialog dialog = new LoadDialog(this, R.style.dialog);
			dialog.setView(view);
			dialog.setOnDismissListener(new DialogDismissListener());
			confirm.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The download is queued before the dialog closes, and dismissing then
					// restores the window alpha through the listener.
					downloadApk();
					dialog.dismiss();
				}
			});
			cancal.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Showing a dialog on a finishing activity fails because its window is being removed,
			// so the dialog is skipped in that case.
			if (!isFinishing()) {
				dialog.show();
			}
	}
	@SuppressLint("NewApi")
	private void downloadApk() {
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		String dir = getPublicFolderPath(Environment.DIRECTORY_DOWNLOADS);
		System.out.println("Alex ===> " + dir);
		// save_path must name the same file that setDestinationInExternalPublicDir writes below.
		// For version "2.1" both point to ".../Download/driver-2.1.apk", and the receiver installs
		// from that path.
		completeReceiver.save_path = dir + "/driver-" + version + ".apk";
		File f = new File(dir + "/driver-" + version + ".apk");
		// Removing a leftover file of the same name keeps the new download at the exact path
		// stored in save_path.
		if (f.exists()) {
			f.delete();
		}

		Request request = new Request(Uri.parse(apkUrl));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "driver-" + version + ".apk");
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); 
		request.setTitle("司机来了");
		request.setDescription("正在更新");
		// If enqueue throws, the user gets a toast pointing to the official site instead of a
		// crash.
		try {
		 downloadManager.enqueue(request);
		} catch (Exception e) {
			ToastManager.makeText(this, "下载失败,建议您到官网进行扫码下载", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Accepts the APK only if it parses, has signatures, has this app's package name, and its set
	 * of signatures equals the installed app's set. Comparing sets means order does not matter,
	 * but each signature must match.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private String getPublicFolderPath(String folderName) {
		File folder = Environment.getExternalStoragePublicDirectory(folderName);
		// Creates the public folder if it is missing; the mkdirs result is not checked, and the
		// path is returned either way.
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
		}
		return folder.getAbsolutePath();
	}
	@Override
	public void onBackPressed() {
		// A second press within 2000 ms exits. A press at 10,000 ms sets exitTime, and one at
		// 11,500 ms gives a difference of 1,500, so finish() runs; one at 12,500 ms shows the
		// toast again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			ToastManager.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	private void initView() {
		tab_home = (LinearLayout) findViewById(R.id.tabbar_home);
		tab_find = (LinearLayout) findViewById(R.id.tabbar_find);
		tab_waybi = (LinearLayout) findViewById(R.id.tabbar_waybi);
		tab_my = (LinearLayout) findViewById(R.id.tabbar_my);
		tv_main = (TextView) findViewById(R.id.tab_main_z);
		tv_find = (TextView) findViewById(R.id.tab_find_z);
		tv_waybi = (TextView) findViewById(R.id.tab_waybi_z);
		tv_my = (TextView) findViewById(R.id.tab_my_z);
		radio_btn_main = (RadioButton) findViewById(R.id.radio_main);
		radio_btn_find = (RadioButton) findViewById(R.id.radio_find);
		radio_btn_waybi = (RadioButton) findViewById(R.id.radio_waybi);
		radio_btn_my = (RadioButton) findViewById(R.id.radio_my);
		// These fields are filled here, but the tab switches below and the home case build their
		// own fresh fragment instances.
		Main_fragment = new Main_fragment();
		Find_fragment = new Find_fragment();
		Waybi_fragment = new Waybi_fragment();
		My_fragment = new My_fragment();
		// Only the home case commits a fragment here; the other three flags just recolor the
		// labels green or black.
		if (isHome) {
			initFragment(new Main_fragment());
			tv_find.setTextColor(Color.BLACK);
			tv_waybi.setTextColor(Color.BLACK);
			tv_my.setTextColor(Color.BLACK);
			tv_main.setTextColor(getResources().getColor(R.color.green));
		}
		if (isMy) {
			tv_find.setTextColor(Color.BLACK);
			tv_waybi.setTextColor(Color.BLACK);
			tv_my.setTextColor(getResources().getColor(R.color.green));
			tv_main.setTextColor(Color.BLACK);
		}
		if (isFind) {
			tv_find.setTextColor(getResources().getColor(R.color.green));
			tv_waybi.setTextColor(Color.BLACK);
			tv_my.setTextColor(Color.BLACK);
			tv_main.setTextColor(Color.BLACK);
		}
		if (isWay) {
			tv_find.setTextColor(Color.BLACK);
			tv_waybi.setTextColor(getResources().getColor(R.color.green));
			tv_my.setTextColor(Color.BLACK);
			tv_main.setTextColor(Color.BLACK);
		}
	}

	// 添加事务
	private void initFragment(Fragment frament) {
		// replace swaps out whatever fragment is in lin_fragment, so only one tab's fragment is
		// attached at a time.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.lin_fragment, frament);
		fragmentTransaction.commit();
	}

	@Override
	public void onClick(View v) {
		// Each tab layout and its radio button run the same branch. The current-tab flag guards
		// it, so tapping the tab already shown does nothing.
		switch (v.getId()) {
		case R.id.tabbar_home:
			if (!isHome) {
				initFragment(new Main_fragment());
				radio_btn_main.setChecked(true);
				tv_main.setTextColor(getResources().getColor(R.color.green));
				radio_btn_find.setChecked(false);
				radio_btn_waybi.setChecked(false);
				radio_btn_my.setChecked(false);
				tv_find.setTextColor(Color.BLACK);
				tv_waybi.setTextColor(Color.BLACK);
				tv_my.setTextColor(Color.BLACK);
				isFind = false;
				isWay = false;
				isMy = false;
				isHome = true;
			}
			break;
		case R.id.radio_main:
			if (!isHome) {
				initFragment(new Main_fragment());
				radio_btn_main.setChecked(true);
				tv_main.setTextColor(getResources().getColor(R.color.green));
				radio_btn_find.setChecked(false);
				radio_btn_waybi.setChecked(false);
				radio_btn_my.setChecked(false);
				tv_find.setTextColor(Color.BLACK);
				tv_waybi.setTextColor(Color.BLACK);
				tv_my.setTextColor(Color.BLACK);
				isFind = false;
				isWay = false;
				isMy = false;
				isHome = true;
			}
			break;
		case R.id.tabbar_find:
			if (!isFind) {
				initFragment(new Find_fragment());
				radio_btn_main.setChecked(false);
				tv_main.setTextColor(Color.BLACK);
				radio_btn_find.setChecked(true);
				radio_btn_waybi.setChecked(false);
				radio_btn_my.setChecked(false);
				tv_find.setTextColor(getResources().getColor(R.color.green));
				tv_waybi.setTextColor(Color.BLACK);
				tv_my.setTextColor(Color.BLACK);
				isFind = true;
				isWay = false;
				isMy = false;
				isHome = false;
			}
			break;
		case R.id.radio_find:
			if (!isFind) {
				initFragment(new Find_fragment());
				radio_btn_main.setChecked(false);
				tv_main.setTextColor(Color.BLACK);
				radio_btn_find.setChecked(true);
				radio_btn_waybi.setChecked(false);
				radio_btn_my.setChecked(false);
				tv_find.setTextColor(getResources().getColor(R.color.green));
				tv_waybi.setTextColor(Color.BLACK);
				tv_my.setTextColor(Color.BLACK);
				isFind = true;
				isWay = false;
				isMy = false;
				isHome = false;
			}
			break;
		case R.id.tabbar_waybi:
			if (!isWay) {
				// The waybill tab needs a login. Without one, its radio is unchecked,
				// LoginActivity opens, and the flags keep pointing at the previous tab.
				if (NetWorkUtils.isLogin(this)) {
					initFragment(new Waybi_fragment());
					radio_btn_main.setChecked(false);
					radio_btn_find.setChecked(false);
					radio_btn_waybi.setChecked(true);
					radio_btn_my.setChecked(false);
					tv_main.setTextColor(Color.BLACK);
					tv_find.setTextColor(Color.BLACK);
					tv_waybi.setTextColor(getResources().getColor(R.color.green));
					tv_my.setTextColor(Color.BLACK);
					isFind = false;
					isWay = true;
					isMy = false;
					isHome = false;
				}else {
					radio_btn_waybi.setChecked(false);
					Intent intent = new Intent(MainActivity.this,LoginActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.radio_waybi:
			if (!isWay) {
				if (NetWorkUtils.isLogin(this)) {
					initFragment(new Waybi_fragment());
					radio_btn_main.setChecked(false);
					tv_main.setTextColor(Color.BLACK);
					radio_btn_find.setChecked(false);
					radio_btn_waybi.setChecked(true);
					radio_btn_my.setChecked(false);
					tv_find.setTextColor(Color.BLACK);
					tv_waybi.setTextColor(getResources().getColor(R.color.green));
					tv_my.setTextColor(Color.BLACK);
					isFind = false;
					isWay = true;
					isMy = false;
					isHome = false;
				}else {
					radio_btn_waybi.setChecked(false);
					Intent intent = new Intent(MainActivity.this,LoginActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.tabbar_my:
			if (!isMy) {
				initFragment(new My_fragment());
				radio_btn_main.setChecked(false);
				tv_main.setTextColor(Color.BLACK);
				radio_btn_find.setChecked(false);
				radio_btn_waybi.setChecked(false);
				radio_btn_my.setChecked(true);
				tv_find.setTextColor(Color.BLACK);
				tv_waybi.setTextColor(Color.BLACK);
				tv_my.setTextColor(getResources().getColor(R.color.green));
				isFind = false;
				isWay = false;
				isMy = true;
				isHome = false;
			}
			break;
		case R.id.radio_my:
			if (!isMy) {
				initFragment(new My_fragment());
				radio_btn_main.setChecked(false);
				tv_main.setTextColor(Color.BLACK);
				radio_btn_find.setChecked(false);
				radio_btn_waybi.setChecked(false);
				radio_btn_my.setChecked(true);
				tv_find.setTextColor(Color.BLACK);
				tv_waybi.setTextColor(Color.BLACK);
				tv_my.setTextColor(getResources().getColor(R.color.green));
				isFind = false;
				isWay = false;
				isMy = true;
				isHome = false;
			}
			break;
		default:
			break;
			
		}
		
	}
	/**
	 *  返回结果回调
	 */
	PreferenceManager.OnActivityResultListener listener = new PreferenceManager.OnActivityResultListener() {
	    @Override
	    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
	       // A request code of -1 rebuilds and shows the My fragment; returning false reports that
	       // the result was not consumed.
	       if (requestCode == -1) {
	    	   My_fragment = new My_fragment();
	    	   initFragment(My_fragment);
		}
	       return false;
		}
	};
	/**
	 * 下载完成及定位成功广播接收器
	 */
	class CompleteReceiver extends BroadcastReceiver {

		/**
		 * Set by downloadApk before enqueue; while it stays empty, a completion broadcast makes a
		 * File with an empty path, which does not exist, so the failure toast appears.
		 */
		public String save_path = "";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The two actions are checked independently, since this one receiver is registered for
			// both.
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				System.out.println("download OK: " + save_path);
				// Every download-complete broadcast is acted on using the most recent save_path,
				// without checking the download id.
				downComplete(save_path);
			}
			if ("com.lzz.Location.success".equals(intent.getAction())) {
				handler.sendMessage(handler.obtainMessage(3));

			}
		}

		/**
		 * 安装APK文件
		 */
		private void downComplete(String filePath) {
			System.out.println("filePath : " + filePath);
			File _file = new File(filePath);
			Intent intent = new Intent();

			System.out.println("安装apk ：" + _file.getName() + " : " + _file.length() + "--" + _file.getPath() + "--"
					+ _file.canRead() + "--" + _file.exists());

			// A missing file or a signature mismatch stops the install. A file that fails the
			// check is deleted, so a later attempt downloads it again.
			if (!_file.exists() || !isSignedLikeThisApp(_file)) {
				if (_file.exists()) {
					_file.delete();
				}
				ToastManager.makeText(MainActivity.this, "安装包校验失败,建议您到官网进行扫码下载", Toast.LENGTH_SHORT).show();
				return;
			}

			intent.setAction(Intent.ACTION_VIEW);
			// NEW_TASK is set on this installer intent; the package-archive MIME type routes it to
			// the system installer.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Uri apkUri = Uri.fromFile(_file);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			startActivity(intent);

		}
	}
	class DialogDismissListener implements OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();  
	        layoutParams.alpha= 1.0f;  
	        getWindow().setAttributes(layoutParams);
		}
		
	}
}
