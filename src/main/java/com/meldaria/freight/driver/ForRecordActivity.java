/*
 * Shows the user's score exchange records in a pull-to-refresh list, loading one server page at a
 * time. getdata fetches page pagenum, and handler case 1 replaces listAll on page 1 or appends to
 * it on later pages, then sets a new adapter. Pulling down resets pagenum to 1; pulling up
 * increments it only while the server's total page count is larger, otherwise it just ends the
 * refresh after a short delay. dataNull covers failed or offline requests by re-binding the
 * records already held and stopping the pull indicator.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.adapter.ForRecordAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.PullListView;
import com.meldaria.freight.driver.vo.ScoreExchangeRec;

import java.util.ArrayList;
import java.util.List;

/**
 * 积分兑换记录
 * 
 *
 */
public class ForRecordActivity extends Activity {

	LinearLayout record_back;
	PullListView recordlist;
	RelativeLayout no_record;
	private ForRecordAdapter adapter;
	
	/**
	 * Records from the most recently received page.
	 */
	List<ScoreExchangeRec.ExchangeRec> list;
	/**
	 * Records gathered across pages; on page 1 it is replaced by that page's list when the list is
	 * non-empty.
	 */
	List<ScoreExchangeRec.ExchangeRec> listAll = new ArrayList<ScoreExchangeRec.ExchangeRec>();
	/**
	 * Parsed from the server's totalPageNum string on each successful reply.
	 */
	int totalpagenum;
	/**
	 * One-based page number sent as pageNo; the refresh listener changes it before calling
	 * getdata.
	 */
	int pagenum = 1;
	
	LoadDialog loadDialog;
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_for_record);
		LocationApplication application = (LocationApplication) getApplication();
	    application.addActivity(this);//添加到全部Acitivity中
		
		record_back = (LinearLayout) findViewById(R.id.record_back);
		recordlist = (PullListView) findViewById(R.id.recordlist);
		no_record = (RelativeLayout) findViewById(R.id.no_record);
		// Loads page 1 as soon as the views are bound.
		getdata();
		//监听返回事件
		record_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/** 
		 * 消息机制
		 * 
		 **/
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (loadDialog != null) {
						loadDialog.dismiss();
					}
					Toast.makeText(ForRecordActivity.this, "连接超时", Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					loadDialog.dismiss();
					ScoreExchangeRec se = (ScoreExchangeRec) msg.obj;
					if(se != null) {
						if("0".equals(se.getCode())){	//"0"代表接口返回成功
							String tot = se.getTotalPageNum(); 	
							totalpagenum = Integer.parseInt(tot);
							list = se.getUserScoreExchangeRec();	//列表
							// An empty page 1 keeps the previous records; later pages append, e.g.
							// after two pull-ups with 3 pages, listAll holds pages 1, 2 and 3 in
							// order.
							if(pagenum == 1) {
								if(list != null && list.size() > 0) {
									listAll = list;
								}
							} else {
								listAll.addAll(list);
							}
							
							// No records hides the list and shows the empty view; otherwise a new
							// adapter over listAll is set on every reply.
							if(listAll == null || listAll.size() == 0) {
								no_record.setVisibility(View.VISIBLE);	//显示为空的listview
								recordlist.setVisibility(View.GONE);	//隐藏listview
							} else {
								adapter = new ForRecordAdapter(listAll, ForRecordActivity.this);
								recordlist.setAdapter(adapter);
							}
							
							//已到最后一页时，停止加载更多
							if(totalpagenum <= pagenum) {
								recordlist.setFinish(true);
							}
								
						} else {
							Toast.makeText(ForRecordActivity.this, se.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
					
					// Reached for null replies and error codes too, so the pull indicator stops.
					recordlist.onRefreshComplete();
					break;

				default:
					break;
				}
			}

		};
	
		
		//下拉刷新、上拉加载更多
		recordlist.setonRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean top) {
				// top is true for a pull-down, which restarts from page 1.
				if(top) {
					pagenum =1;
					getdata();
				} else {
					if(totalpagenum > pagenum) {
						pagenum++;
						getdata();
					} else {
						// On the last page no request is made; a background thread waits 500 ms
						// and posts onRefreshComplete through the handler, so the indicator closes
						// on the main thread.
						new Thread(){
							public void run() {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										recordlist.onRefreshComplete();
									}
								});
							};
						}.start();
					}
				}
				
			}
		});
		
		
	}

	private void getdata() {
		//获取兑换记录数据
		//判断网络
		if(NetWorkUtils.isAvailable(ForRecordActivity.this)) {	
			loadDialog = new LoadDialog(ForRecordActivity.this, R.style.dialog);  
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.show();
			// pagenum is read when the URL is built, so callers set it first; accessToken is sent
			// empty.
			String url = "http://www.driverapp.example/freight-driver/user/score/userScoreExchangeRec.do?userId=" + NetWorkUtils.getuserID(ForRecordActivity.this)
					+ "&pageNo=" + pagenum + "&accessToken=";
			DownData.instance().downDataGet(url, new DownData.onDownListener() {
		            @Override
		            public void getValue(boolean success, String str) {
		                if (success) {
		                	Gson gson = new Gson();
		                	ScoreExchangeRec se = gson.fromJson(str, ScoreExchangeRec.class);
		                	handler.sendMessage(handler.obtainMessage(1, se));
		                } else {
							Toast.makeText(ForRecordActivity.this, str + "", Toast.LENGTH_SHORT).show();
							loadDialog.dismiss();
							// A failed request still refreshes the list and ends the pull state.
							dataNull();
		                }
		            }
		     });
		} else {
			Toast.makeText(ForRecordActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
			dataNull();
		}
		
	}
	
	/**
	 * 请求不到数据时，刷新列表并结束刷新状态
	 */
	private void dataNull() {
		// listAll keeps its current records; the adapter is created on first use or else notified,
		// and the pull indicator is stopped.
		listAll.addAll(new ArrayList<ScoreExchangeRec.ExchangeRec>());
		if (adapter == null) {
			adapter = new ForRecordAdapter(ForRecordActivity.this);
			adapter.setList(listAll);
			recordlist.setAdapter(adapter);
		} else {
			adapter.setList(listAll);
			adapter.notifyDataSetChanged();
		}
		recordlist.onRefreshComplete();
	}
}
