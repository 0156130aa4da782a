/*
 * Shows the user's point history as a paged list under the balance passed in by the gift shop
 * screen. getdata requests the page in pagenum, parses the JSON into a ScoreRecsVo and sends it as
 * message 1 to the handler. The handler merges that page into listAll and binds a new
 * IntegralSubsidiaryAdapter. The PullListView listener resets to page 1 on a top pull and advances
 * one page on a bottom pull while totapagenum allows, and message 0 reports a timeout.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.IntegralSubsidiaryAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.PullListView;
import com.meldaria.freight.driver.vo.ScoreRecsVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分流水
 * 
 */
public class IntegralSubsidiaryActivity extends Activity {
	LinearLayout sub_back;
	TextView sub_sorcenum;
	PullListView sub_sorcelist;
	/**
	 * listAll is what the adapter shows, while list is just the last page. Page 1 makes listAll
	 * that page's list object, and later pages are appended to it.
	 */
	List<ScoreRecsVo.ScoreRecs> list,listAll = new ArrayList<ScoreRecsVo.ScoreRecs>();
	/**
	 * pagenum is the 1-based page to fetch next. totapagenum stays 0 until a reply reports the
	 * page count.
	 */
	int totapagenum, pagenum = 1;
	IntegralSubsidiaryAdapter adapter;
	Handler handler;
	private RequestHandle requestHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_subsidiary);
		LocationApplication application = (LocationApplication) getApplication();
        application.addActivity(this);
		initview();
		 getdata();
		sub_back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					if (loadDialog != null) {
						closeLoadDialog();
					}
					sub_sorcelist.onRefreshComplete();
					Toast.makeText(IntegralSubsidiaryActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					closeLoadDialog();
					ScoreRecsVo sc = (ScoreRecsVo) msg.obj;
					if (sc != null) {
						// Integer.parseInt throws if the reply's page count is null or not a
						// number.
						if ("0".equals(sc.getCode())) {
							String tot = sc.getTotalPageNum();
							totapagenum = Integer.parseInt(tot);
							list = sc.getUserScoreRecs();
							// A null page 1 empties the list and shows a no-records message. A
							// null later page leaves the list as it was.
							if(pagenum==1){
								if(list==null){
									listAll.clear();
									Toast.makeText(IntegralSubsidiaryActivity.this, "暂无记录", Toast.LENGTH_SHORT).show();
								}else{
									listAll = list;
								}
							}else if(list!=null){
								listAll.addAll(list);
							}
							// A new adapter is set on every successful reply, so the view always
							// shows the whole of listAll.
							adapter = new IntegralSubsidiaryAdapter(listAll, IntegralSubsidiaryActivity.this);
							sub_sorcelist.setAdapter(adapter);
						} else {
							Toast.makeText(IntegralSubsidiaryActivity.this, sc.getMsg(), Toast.LENGTH_SHORT).show();
						}
						// Evaluated for error codes as well. For example, 2 pages with pagenum 2
						// marks the list finished.
						sub_sorcelist.setFinish(totapagenum <= pagenum);
					}
					sub_sorcelist.onRefreshComplete();
					break;
				default:
					break;
				}
			}
		};
		sub_sorcelist.setonRefreshListener(new PullListView.OnRefreshListener() {
			
			@Override
			public void onRefresh(boolean isTop) {
				
				if(isTop){
					pagenum = 1;
					getdata();
				}else{
					// Bottom pulls fetch the next page only while one remains. For example, with 4
					// pages and pagenum 4, nothing is fetched and the indicator closes after 500
					// ms via the handler.
					if (totapagenum > pagenum) {
						pagenum=pagenum+1;
						getdata();
					}else{
						new Thread(){
							public void run() {
								try {
									sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								handler.post(new Runnable() {
									public void run() {
										sub_sorcelist.onRefreshComplete();
									}
								});
							};
						}.start();
					}
				}
			}
		});

	}
	//获取数据去数据回调
	private void getdata(){
		if(NetWorkUtils.isAvailable(IntegralSubsidiaryActivity.this)){
			showLoadDialog();//加载
			String url = "http://www.freight-service.example/freight-driver/user/score/userScoreRec.do" + "?userId="
					+ NetWorkUtils.getuserID(IntegralSubsidiaryActivity.this) + "&pageNo="
					+ pagenum + "&accessToken=";
			requestHandle=DownData.instance().downDataGet(url,new DownData.onDownListener() {
				@Override
				public void getValue(boolean isSuccess, String value) {
					if(isSuccess){
						//请求成功处理
				       Gson gson=new Gson();
				       ScoreRecsVo sc=gson.fromJson(value,ScoreRecsVo.class);
				       // The UI work is handed to handleMessage as message 1 instead of being done
				       // in the callback.
				       handler.sendMessage(handler.obtainMessage(1,sc));
					}else{
						//请求失败处理
						Toast.makeText(IntegralSubsidiaryActivity.this, value+"", Toast.LENGTH_SHORT).show();
						closeLoadDialog();
						dataNull();
					}
				}
			});
		}else{
			Toast.makeText(IntegralSubsidiaryActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
			dataNull();
		}
	}
    /**
     * Rebinds the adapter to listAll unchanged, since the added list is empty, and stops the pull
     * refresh. It runs when there is no network, when the request fails or when the load is
     * cancelled with back.
     */
    private void dataNull() {
		List<ScoreRecsVo.ScoreRecs> listNull = new ArrayList<ScoreRecsVo.ScoreRecs>();
		listAll.addAll(listNull);
		if (adapter == null) {
			adapter = new IntegralSubsidiaryAdapter(this);
			adapter.setList(listAll);
			sub_sorcelist.setAdapter(adapter);
		} else {
			adapter.setList(listAll);
			adapter.notifyDataSetChanged();
		}
		sub_sorcelist.onRefreshComplete();
	}

	private void initview() {
		sub_back = (LinearLayout) findViewById(R.id.sub_back);
		sub_sorcenum = (TextView) findViewById(R.id.sub_sorcenum);
		sub_sorcelist = (PullListView) findViewById(R.id.sub_sorcelist);
		// The balance comes from the shop screen's extra; without it the label shows 0.
		String sorcenum=getIntent().getStringExtra("shop_sorcenum");
		if(sorcenum==null){
			sorcenum="0";
		}
		sub_sorcenum.setText(sorcenum+"积分");
	}
	private void closeLoadDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
	}
	//加载
		LoadDialog loadDialog;

		/**
		 * Each load creates a fresh dialog. A first back press cancels the request, rebinds the
		 * list and lets the dialog handle back, while other keys are swallowed.
		 */
		private void showLoadDialog() {
			loadDialog = new LoadDialog(this, R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog,
						int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						if (requestHandle != null) {
							requestHandle.cancel(true);
						}
						dataNull();
						sub_sorcelist.onRefreshComplete();
						return false;
					}
					return true;
				}
			});
			loadDialog.show();
		}
}
