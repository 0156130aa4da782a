/*
 * Shows a web page with a title in a WebView, chosen from intent extras: an "agreement" array,
 * else a "us" array, else a fixed points-rules page. Each array holds the title at index 0 and the
 * address at index 1. A loading dialog stays up until the page reports 100% progress.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;

/**
 * 积分规则
 * 
 */
public class IntegrationRuleActivity extends Activity {
	LinearLayout rule_back;
	WebView rule_web;
	TextView web_name;
	private String[] agrees;
	private String[] us;
	private LoadDialog loadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApplication application = (LocationApplication) getApplication();
        application.addActivity(this);
		setContentView(R.layout.activity_integration_rule);
		rule_back = (LinearLayout) findViewById(R.id.rule_back);
		rule_web = (WebView) this.findViewById(R.id.rule_web);
		web_name = (TextView) this.findViewById(R.id.web_name);// 协议名字
		// Either extra may be absent; when both are, the title keeps its layout text.
		agrees = getIntent().getStringArrayExtra("agreement");
		us = getIntent().getStringArrayExtra("us");
		rule_web.getSettings().setJavaScriptEnabled(true);
		rule_web.getSettings().setSupportZoom(true);
		rule_web.getSettings().setBuiltInZoomControls(false);
		if (agrees != null) {
			web_name.setText(agrees[0]);
		} else if (us != null) {
			web_name.setText(us[0]);
		}
		// Without a network, no page is loaded and no dialog is shown.
		if(NetWorkUtils.isAvailable(this)){
			loadDialog = new LoadDialog(this, R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.show();
			if (agrees != null) {
				rule_web.loadUrl(agrees[1]);
			} else if (us != null) {
				rule_web.loadUrl(us[1]);
			} else {
				rule_web.loadUrl("http://203.0.113.10:80/userScoreRec/viewGetScoreWay.do?source=android");
			}
			// The dialog is closed only at progress 100, so a page that never finishes leaves it
			// open.
			rule_web.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					Log.i("webinfo", "----" + newProgress);
					if (newProgress == 100) {
						loadDialog.dismiss();
					}
				}
			});
		}else{
			Toast.makeText(this, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
		}
		
		// Loading the URL here and returning true keeps followed links inside this WebView.
		rule_web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {// 防止跳转系统浏览器加载
				view.loadUrl(url);
				return true;
			}
		});

		rule_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
}
