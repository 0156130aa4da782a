/*
 * Settings screen that shows the installed version, sends signed-out users to login for password
 * change and feedback, logs out, and checks for and installs updates. The update path runs in
 * order: the check-version click fetches JSON through DownData, parses it with Gson and posts it
 * to handler as what 1. handler compares the server version with the local one and calls
 * showDialog when they differ. Confirming registers a CompleteReceiver and calls downloadApk,
 * which stores the target path on that receiver before enqueuing the download. On
 * DownloadManager's completion broadcast the receiver checks the file's package name and
 * signatures, and only then opens the installer.
 */
package com.meldaria.freight.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.AppVersionVo;

import java.io.File;
import java.util.Arrays;

public class SettingActivity extends Activity implements View.OnClickListener {
	Button log_out;
	RelativeLayout changepwd;
	RelativeLayout version;
	RelativeLayout feedback;
	RelativeLayout Aboutus;
	RelativeLayout setting_back;
	RelativeLayout sett_checkversion;
	TextView version_number;
	Handler handler;
	/**
	 * Local version name from NetWorkUtils.getVersion, compared with the server's by string
	 * equality only.
	 */
	String appversion;
	String apkUrl;
	/**
	 * At most one is registered at a time: confirm unregisters the previous receiver before
	 * registering a new one, and onDestroy unregisters whatever is left.
	 */
	CompleteReceiver completeReceiver;
	/**
	 * Server version name, used both in the comparison and in the downloaded file name
	 * driver-<version2>.apk.
	 */
	private String version2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);
		changepwd = (RelativeLayout) findViewById(R.id.sett_changepwd);
		version = (RelativeLayout) findViewById(R.id.sett_version);
		feedback = (RelativeLayout) findViewById(R.id.feedback);
		Aboutus = (RelativeLayout) findViewById(R.id.Aboutus);
		log_out = (Button) findViewById(R.id.btn_loginout);
		setting_back = (RelativeLayout)findViewById(R.id.setting_back);
		sett_checkversion =(RelativeLayout)findViewById(R.id.sett_checkversion);
		version_number = (TextView) findViewById(R.id.version_number);

		// 判断是否登陆
		SharedPreferences set_islogin = getSharedPreferences("islogin",
				Context.MODE_PRIVATE);
		// An absent flag counts as logged out, so the logout button keeps the visibility set in
		// the layout.
		boolean is_login = set_islogin.getBoolean("is_login", false);
		// 登陆后才显示退出按钮
		if (is_login) {
			log_out.setVisibility(View.VISIBLE);
		}
		sett_checkversion.setOnClickListener(this);
		setting_back.setOnClickListener(this);
		changepwd.setOnClickListener(this);
		version.setOnClickListener(this);
		feedback.setOnClickListener(this);
		Aboutus.setOnClickListener(this);
		log_out.setOnClickListener(this);

		appversion = NetWorkUtils.getVersion(this);
		version_number.setText(appversion);

		// Receives the parsed version response posted by the check-version callback and runs on
		// the thread that created it, where the toasts and the dialog are shown.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 0:
					Toast.makeText(SettingActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					AppVersionVo appvo = (AppVersionVo) msg.obj;
					if (appvo != null) {
						// Code "0" means success; any other code shows the server's msg text
						// instead.
						if (appvo.getCode().equals("0")) {
							if(appvo.getAppInfo()==null){
								Toast.makeText(SettingActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
								break;
							}
							version2 = appvo.getAppInfo().getAppVersion();
								// The id from the response is appended to the download endpoint;
								// downloadApk reads apkUrl later.
								apkUrl = "http://www.freight-service.example/freight-driver/base/server/downLoad.do?id="
									+appvo.getAppInfo().getDownloadUrl();
								// If either version is null or empty nothing is shown. The strings
								// are compared for equality, not ordered, so any difference brings
								// up the dialog.
								if(appversion!=null&&!"".equals(appversion)&&version2!=null&&!"".equals(version2)){
								if (!appversion.equals(version2)) {
									showDialog();
									
								} else {
									Toast.makeText(SettingActivity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
									
								}
								}
						} else {
							
							Toast.makeText(SettingActivity.this, appvo.getMsg(), Toast.LENGTH_SHORT).show();
								}
					} else {
						
						Toast.makeText(SettingActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
							}
					break;
				
				}
			}
		};
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when no download was ever confirmed, so there is nothing to unregister.
		if (completeReceiver != null) {
			unregisterReceiver(completeReceiver);
		}
	}
	private void showDialog(){
		// Dims the activity window to 0.8 alpha while the dialog shows; DialogDismissListener
		// restores 1.0 on any dismissal, whether by confirm, cancel or back.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.alpha = 0.8f;
		getWindow().setAttributes(layoutParams);
		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
		TextView message = (TextView) view.findViewById(R.id.dialog_message);
		TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);
		TextView cancal = (TextView)view.findViewById(R.id.dialog_cancal); 
		message.setText("发现新版本，\n是否更新为最新版本？");
		final LoadDialog dialog = new LoadDialog(this, R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogDismissListener());
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replacing the receiver keeps two receivers from both acting on one completion
				// broadcast.
				if (completeReceiver != null) {
					unregisterReceiver(completeReceiver);
				}
				// The receiver must exist before downloadApk runs, because downloadApk writes
				// save_path into it.
				completeReceiver = new CompleteReceiver();
				registerReceiver(completeReceiver, new IntentFilter(
						DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				downloadApk();
				dialog.dismiss();
		
			}
		});
		cancal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	@SuppressLint("NewApi")
	private void downloadApk() {
		DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		// 设置下载路径和文件名
      String dir = getPublicFolderPath(Environment.DIRECTORY_DOWNLOADS);
      
      System.out.println("Lein ===> " + dir);  
      // save_path must name the same file DownloadManager writes below: the public Downloads
      // directory plus driver-<version2>.apk.
      completeReceiver.save_path = dir + "/driver-"+version2+".apk";
      
      File f = new File(dir + "/" + "driver-"+version2+".apk");
      // A leftover file with the same name is removed first so the destination name is free for
      // the new download.
      if (f.exists())
      {
    	  f.delete();
      }
    	  // Create download request
          DownloadManager.Request request=new DownloadManager.Request(Uri.parse(apkUrl));  
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "driver-"+version2+".apk");  
          request.allowScanningByMediaScanner();  
          request.setTitle("司机来了");  
          request.setDescription("正在更新");  
          // The notification stays visible while downloading and after completion.
          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  
          
        // Enqueue download  
          dm.enqueue(request); 
	}
	/**
	 * Returns the absolute path of the named public external directory, creating it when absent or
	 * not a directory.
	 */
	private String getPublicFolderPath(String dirName)
	{  		
		 File folder = Environment.getExternalStoragePublicDirectory(dirName);

	        if (!folder.exists() || !folder.isDirectory()) 
	        {  
	        	folder.mkdirs();
	        }  

		return folder.getAbsolutePath();
	}
	// 校验安装包与当前应用包名及签名一致
	private boolean hasSameSignature(String apkPath) {
		// Returns false when the archive can't be parsed, has no signatures or declares another
		// package name; otherwise it compares the signature arrays with the installed app's,
		// element by element and in order.
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	//下载广播接收器
	class CompleteReceiver extends BroadcastReceiver{
		
		/**
		 * Set by downloadApk before the download is enqueued, and empty until then.
		 */
		public String save_path = ""; // 下载的apk文件全路径
		/**
		 * Does not read the completed download's id from the intent; it always installs from
		 * save_path.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("download OK: " + save_path);
			downComplete(save_path);
		
		}
		
		// 安装下载文件
		private void downComplete(String filePath)
		{
		    System.out.println("filePath : " + filePath);
			File _file = new File(filePath);
			Intent intent = new Intent();
			System.out.println("安装apk ："+_file.getName()+" : "+_file.length()+ "--" + _file.getPath() +"--" + _file.canRead() + "--" + _file.exists());
			// The install intent is sent only when the downloaded package matches this app's
			// package name and signatures; otherwise a toast is shown.
			if (!hasSameSignature(_file.getAbsolutePath())) {
				Toast.makeText(SettingActivity.this, "安装包校验失败", Toast.LENGTH_SHORT).show();
				return;
			}
			intent.setAction("android.intent.action.VIEW");  
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    Uri apkUri = Uri.fromFile(_file);
		    // The package-archive MIME type has the system route this VIEW intent to the package
		    // installer.
		    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");  
		    startActivity(intent);
		}
	}
	@Override
	public void onClick(View v) {
		// One handler serves every clickable row, dispatched by view id.
		switch (v.getId()) {
		case R.id.setting_back:
			finish();
			break;
		case R.id.sett_changepwd:
			// 判断是否登陆

			SharedPreferences set_islogin = getSharedPreferences("islogin",
					Context.MODE_PRIVATE);
			boolean is_login = set_islogin.getBoolean("is_login", false);
			// Signed-out users go to LoginActivity instead of the password screen.
			if (is_login) {
				Intent intent = new Intent(this, ChangepwdActivity.class);
				startActivity(intent);
			} else {
				Intent it = new Intent(this, LoginActivity.class);
				startActivity(it);
			}
			break;
		case R.id.sett_checkversion:
			if (NetWorkUtils.isAvailable(this)) {
				// accessToken is sent empty; on success the callback converts the JSON to
				// AppVersionVo and hands it to handler.
				String url = "http://www.freight-service.example/freight-driver/base/server/getAppVersion.do?appCode="+"FREIGHT-DRIVER"+
						"&appSystem="+"ANDROID"+"&accessToken=";
						DownData.instance().downDataGet(url, new DownData.onDownListener() {
									@Override
									public void getValue(boolean isSuccess, String value) {
										if(isSuccess){
											Gson gson = new Gson();
											// Gson returns null for empty input, which handler
											// case 1 reports as a failed request.
											AppVersionVo appvo = gson.fromJson(value, AppVersionVo.class);
											handler.sendMessage(handler.obtainMessage(1, appvo));
										}else{
											// On failure value holds the text to show; the
											// empty-string prefix turns a null into the text
											// "null".
											Toast.makeText(SettingActivity.this, ""+value, Toast.LENGTH_SHORT).show();
										}
									}
								});
			}else{
				Toast.makeText(SettingActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.feedback:
			boolean fislogin = getSharedPreferences("islogin",
					Context.MODE_PRIVATE).getBoolean("is_login", false);
			if (fislogin) {
				// 点击意见反馈登陆后跳转到反馈界面
				Intent it = new Intent(this, FeedBackActivity.class);
				startActivity(it);
			} else {
				// 没有登陆跳转到登录界面
				Intent it = new Intent(this, LoginActivity.class);
				startActivity(it);
			}
			break;
		case R.id.Aboutus:
			Intent intent = new Intent(this,IntegrationRuleActivity.class);
			// IntegrationRuleActivity receives a two-element array under "us": the title first,
			// the page address second.
			String [] US = {"关于我们","http://www.freight-service.example/freight-driver/page/jsp/about_us.jsp"};
			intent.putExtra("us",US);
			startActivity(intent);
			break;
		// 退出登陆
		case R.id.btn_loginout:
			SharedPreferences set_login = getSharedPreferences("islogin",
					Context.MODE_PRIVATE);
			// Logout clears the login flag, wipes the userinfo preferences and the cached user
			// through DataBufferUtils.writeUser(null), then closes; each commit writes
			// synchronously.
			SharedPreferences.Editor edi = set_login.edit();
			edi.putBoolean("is_login", false);
			edi.commit();
			
			SharedPreferences userInfo = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor1 = userInfo.edit();
			editor1.clear();
			editor1.commit();
			DataBufferUtils.writeUser(SettingActivity.this, null);
			finish();
			break;
		}

	}
	//恢复背景亮度
	class DialogDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Restores the full window opacity that showDialog lowered.
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.alpha = 1.0f;
			getWindow().setAttributes(layoutParams);
		}
	}
}
