/*
 * Offers four share targets for one fixed promotional text, plus a back button. onCreate registers
 * the activity with LocationApplication, wires every button to the activity's own onClick and gets
 * a ShareUtils instance. onClick then passes the same info string to whichever ShareUtils method
 * matches the clicked button.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.ShareUtils;

public class ShareActivity extends Activity implements View.OnClickListener{
	private RelativeLayout share_back;
	private Button share_note;
	private Button share_wechat;
	private Button share_qq;
	private Button share_circle;
	private String info;
	private ShareUtils shareUtils;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);
		setContentView(R.layout.activity_share);
		share_back = (RelativeLayout)findViewById(R.id.share_back);
		share_note = (Button)findViewById(R.id.share_note);
		share_wechat = (Button)findViewById(R.id.share_wechat);
		share_qq = (Button)findViewById(R.id.share_qq);
		share_circle = (Button)findViewById(R.id.share_circle);
		share_back.setOnClickListener(this);
		share_note.setOnClickListener(this);
		share_wechat.setOnClickListener(this);
		share_qq.setOnClickListener(this);
		share_circle.setOnClickListener(this);
		// Every target receives this same text, link included.
		info = "“司机来了”，智慧物流的代表，配货找车的好帮手，方便快捷，货源多多，快快加入吧，http://www.freight-service.example【司机来了】。";
		shareUtils = ShareUtils.instance(ShareActivity.this);
	}
	@Override
	public void onClick(View view) {
		// Each id maps to exactly one action; the back row just closes the screen.
		switch (view.getId()) {
		case R.id.share_back:
			finish();
			break;
		case R.id.share_note:
			shareUtils.shareSMS(info);
			break;
		case R.id.share_wechat:
			shareUtils.shareWechat(info,true);
			break;
		case R.id.share_qq:
			shareUtils.shareQQ(info);
			break;
		case R.id.share_circle:
			shareUtils.shareCircle(info,true);
			break;
		}
	}
}
