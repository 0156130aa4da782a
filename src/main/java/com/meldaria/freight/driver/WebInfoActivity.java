/*
 * Shows a web page in a WebView, taking the address, heading and a "get" flag from the launching
 * Intent. When the network is up, onCreate shows a loading dialog and either queues message 2 at
 * once or calls loadingWeb, whose background thread checks the address or queues message 1. The
 * handler loads the page on the main thread and attaches a progress listener that closes the
 * dialog at 100.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.EncodingUtils;

/**
 * 网页信息显示界面（期刊等）
 */
public class WebInfoActivity extends Activity implements View.OnClickListener{
	/**
	 *返回按钮
	 */
	private LinearLayout periodical_back;
	/**
	 *web加载控件
	 */
	private WebView web_info_web;
	/**
	 *标题
	 */
	private TextView web_info_title;
	private LoadDialog loadDialog;
	private String url;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through pages opened inside the WebView, and only with no history left
		// does the default handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && web_info_web.canGoBack()) {
			web_info_web.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = this.getIntent().getStringExtra("url");
		String title = this.getIntent().getStringExtra("title");
		// "1" selects a plain load after a reachability check; any other value, including a
		// missing extra, sends the address as a POST body instead.
		String isget = this.getIntent().getStringExtra("get");
		LocationApplication application = (LocationApplication) this.getApplication();
		application.addActivity(this);
		setContentView(R.layout.activity_webinfo);
		periodical_back = (LinearLayout) findViewById(R.id.periodical_back);
		web_info_web = (WebView) findViewById(R.id.web_info_web);
		web_info_title = (TextView) findViewById(R.id.web_info_title);
		web_info_title.setText(title);
		web_info_web.getSettings().setJavaScriptEnabled(true);
		web_info_web.getSettings().setSupportZoom(true);
		web_info_web.getSettings().setBuiltInZoomControls(false);  
		//判断网络是否正常,如果正常则连接网络
		if(NetWorkUtils.isAvailable(this)){
			// Created only when the network is available, so loadDialog stays null otherwise; the
			// progress listener or the failure path in loadingWeb closes it.
			loadDialog = new LoadDialog(this,R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.show();


			// The 期刊 page skips both the flag and the reachability check and goes straight to
			// message 2.
			if("期刊".equals(title)){
				handler.sendMessage(handler.obtainMessage(2, url));

			}else{
				loadingWeb(isget,url);
			}
		}else{
			Toast.makeText(WebInfoActivity.this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
		}


		//页面内的链接在本webview 中打开
		web_info_web.setWebViewClient(new WebViewClient() {
			// Installing the client after the message was queued is still in time, because
			// handleMessage runs on the main thread only after onCreate returns; returning true
			// keeps followed links in this view.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);  
                return true; 
			}
		});

		periodical_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//返回
			case R.id.periodical_back:
				finish();
				break;			
			default:
				break;
		}
	}

	/**
	 * Runs on its own thread because checkURL does blocking network I/O, which Android rejects on
	 * the main thread; results return through handler.
	 */
	private void loadingWeb(final String flag,final String url) {
		new Thread() {
			@Override
			public void run() {
				if("1".equals(flag)){
					//首先判断url地址是是否可以连接
					if (checkURL(url)) { 
						handler.sendMessage(handler.obtainMessage(2, url));
					} else { //连接失败

						handler.post(new Runnable() {
							@Override
							public void run() {
								if(WebInfoActivity.this.isFinishing()){
									return;
								}
								if (loadDialog != null) {
									loadDialog.dismiss();
								}
								Toast.makeText(WebInfoActivity.this, "访问失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}else{
					//post 加载url
					handler.sendMessage(handler.obtainMessage(1, url));
				}

			}
		}.start();
	}

	/**
	 * @param url 
	 * @return
	 * 检查url是连接是否存在
	 */
	public static boolean checkURL(String url) {
		// Only an HTTP 200 status gives true; a malformed address or any I/O error is logged and
		// gives false.
		boolean value = false; 
		try {
			URL u = new URL(url);
			HttpURLConnection co = (HttpURLConnection) u.openConnection();
			if (co.getResponseCode() != HttpURLConnection.HTTP_OK) {
				value = false; 
			} else {
				value = true; 
			}
			co.disconnect();
		} catch (MalformedURLException e) { 
			value = false; 
			e.printStackTrace() ;
		} catch (IOException e) { 
			value = false; 
			e.printStackTrace(); 
		}
		return value;
	}

	/**
	 * Created with the activity on the main thread, so messages run there; what 1 carries data to
	 * POST and what 2 a URL to load, both in msg.obj.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					String data = (String)msg.obj;
					String url = "http://www.freight-app.example/freight-driver/base/service/searchNear.do?";
					// The string from the Intent becomes the request body, while the fixed search
					// endpoint is the destination.
					web_info_web.postUrl(url, EncodingUtils.getBytes(data, "base64"));
					web_info_web.setWebChromeClient(new WebChromeClient(){
						@Override
						public void onProgressChanged(WebView view, int newProgress) {
							Log.i("webinfo","----"+newProgress);
							if(newProgress==100){
								loadDialog.dismiss();		
							}		
						}
					});
					break;
				case 2:
					String urlweb = (String)msg.obj;
					web_info_web.loadUrl(urlweb);
					// Each message replaces any earlier progress listener; progress 100 closes the
					// dialog.
					web_info_web.setWebChromeClient(new WebChromeClient(){
						@Override
						public void onProgressChanged(WebView view, int newProgress) {
							Log.i("webinfo","----"+newProgress);
							if(newProgress==100){
								loadDialog.dismiss();		
							}		
						}
					});
					break;
				default:
					break;
			}

		}

	};

	/**
	 * Hides the soft keyboard from the focused view whenever a touch reaches the activity, then
	 * passes the event on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//隐藏键盘
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		View focus = getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),   
			       InputMethodManager.HIDE_NOT_ALWAYS);  
		}
		return super.onTouchEvent(event);
	}

}
