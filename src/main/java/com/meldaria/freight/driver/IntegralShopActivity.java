/*
 * Shows the driver's point balance and a paged list of gifts that can be exchanged for points.
 * getdata requests the page in pagenum, parses the JSON reply into an IntegrationShop and hands it
 * to the Handler as message 1, which updates the balance, merges the page into listAll and
 * refreshes the ShopKindAdapter. The PullListView listener drives paging: a pull at the top resets
 * to page 1, and a pull at the bottom asks for the next page while pages remain. The adapter
 * shares the Handler, and message 3 marks an exchanged gift in listAll by its position.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.ShopKindAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.PullListView;
import com.meldaria.freight.driver.vo.IntegrationShop;
import com.meldaria.freight.driver.vo.ResgiterVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼品列表
 *
 */
public class IntegralShopActivity extends Activity implements View.OnClickListener {
	LinearLayout shop_srocedetail,exchange_record,integrationrule,shop_back;
	TextView shop_sorcenum;
	PullListView shop_kindlist;
	ShopKindAdapter adapter;
	Handler handler;
	/**
	 * listAll holds every gift shown, while list is only the page last received. On page 1,
	 * listAll becomes that page's list object itself, so later pages are appended into it.
	 */
	List<IntegrationShop.Kind> list,listAll = new ArrayList<IntegrationShop.Kind>();
	/**
	 * pagenum is the 1-based page to fetch next. totapagenum is the page count last reported by
	 * the server and stays 0 until the first reply.
	 */
	int pagenum = 1, totapagenum;
	private RequestHandle requestHandle;
	/**
	 * Last parsed reply, kept so the score-detail click can pass the balance on.
	 */
	private IntegrationShop ig;
	LoadDialog loadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_shop);
		LocationApplication application = (LocationApplication) getApplication();
        application.addActivity(this);
        shop_srocedetail=(LinearLayout) findViewById(R.id.shop_srocedetail);
        exchange_record=(LinearLayout) findViewById(R.id.exchange_record);
        integrationrule=(LinearLayout) findViewById(R.id.integrationrule);
        shop_back=(LinearLayout) findViewById(R.id.shop_back);
        shop_sorcenum=(TextView) findViewById(R.id.shop_sorcenum);
        shop_kindlist=(PullListView) findViewById(R.id.shop_kindlist);
        shop_srocedetail.setOnClickListener(this);
        exchange_record.setOnClickListener(this);
        integrationrule.setOnClickListener(this);
        shop_back.setOnClickListener(this);
		// Runs on the thread that created it, so all list and view updates happen here rather than
		// in the network callback.
		handler=new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					closeLoadDialog();
					ig=(IntegrationShop) msg.obj;
					if(ig!=null){
						if("0".equals(ig.getCode())){
							shop_sorcenum.setText(ig.getAccountScore()+"积分");
							String tot=ig.getTotalPageNum();
							// Integer.parseInt throws on a null or non-numeric page count, so a
							// successful reply must carry one.
							totapagenum=Integer.parseInt(tot);
							list=ig.getScoreGifts();
							// Page 1 (a top pull or a restart) replaces the list, and any later
							// page is appended. A null page 1 becomes an empty list, so listAll is
							// never null.
							if(pagenum==1){
								if(list==null){
									list=new ArrayList<IntegrationShop.Kind>();
								}
								listAll=list;
							}else if(list!=null){
								listAll.addAll(list);
							}
							if(adapter==null){
								if(listAll.size()<=0){
									Toast.makeText(IntegralShopActivity.this, "对不起，暂无数据！", Toast.LENGTH_SHORT).show();
								}
								// The adapter is built on the first reply and reused afterwards.
								// It receives the handler, so it can post back to it.
								adapter=new ShopKindAdapter(IntegralShopActivity.this,handler);
								adapter.setList(listAll);
								shop_kindlist.setAdapter(adapter);
							}else{
								if(listAll.size()<=0){
									Toast.makeText(IntegralShopActivity.this, "对不起，暂无数据！", Toast.LENGTH_SHORT).show();
								}
								adapter.setList(listAll);
								adapter.notifyDataSetChanged();
							}
							// Marks the list finished once the last page is loaded. For example, 3
							// pages with pagenum 3 gives true, and pagenum 2 gives false.
							shop_kindlist.setFinish(totapagenum <= pagenum);
						}else{
							Toast.makeText(IntegralShopActivity.this, ig.getMsg(), Toast.LENGTH_SHORT).show();
						}
						// Runs for both success and error codes, but not when the reply parsed to
						// null.
						shop_kindlist.onRefreshComplete();
					}
					break;
				case 2:
					
					if (loadDialog != null) {
						closeLoadDialog();
					}
					Toast.makeText(IntegralShopActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// arg1 is the gift's index in listAll. On code 0, that gift's button state is
					// set to "4" and the rows are redrawn. The listed error codes only show a
					// message, and any other code does nothing.
					ResgiterVO r=(ResgiterVO) msg.obj;
					if (r != null) {
						if (r.getCode()==0) {
							Toast.makeText(IntegralShopActivity.this, "兑换成功", Toast.LENGTH_SHORT).show();
							IntegrationShop.Kind kind=listAll.get(msg.arg1);
							kind.setScoreGiftButton("4");
							listAll.set(msg.arg1, kind);
							adapter.setList(listAll);
							adapter.notifyDataSetChanged();
						} else if (r.getCode()==30001){
							Toast.makeText(IntegralShopActivity.this, "系统处理异常", Toast.LENGTH_SHORT).show();
						} else if (r.getCode()==30006){
							Toast.makeText(IntegralShopActivity.this, "礼品兑换中", Toast.LENGTH_SHORT).show();
						} else if (r.getCode()==30007){
							Toast.makeText(IntegralShopActivity.this, "礼品库存不足", Toast.LENGTH_SHORT).show();
						} else if (r.getCode()==30008){
							Toast.makeText(IntegralShopActivity.this, "礼品积分不足", Toast.LENGTH_SHORT).show();
						} 
					}
					
					break;
				default:
					
					break;
				}
			}
		};
		getdata();
		shop_kindlist.setonRefreshListener(new PullListView.OnRefreshListener() {
			
			@Override
			public void onRefresh(boolean isTop) {
				
				// A bottom pull loads page pagenum+1 only while it is below totapagenum. For
				// example, with 3 pages and pagenum 2, it fetches page 3.
				if(isTop){
					pagenum = 1;
					getdata();
				}else{
					if (totapagenum > pagenum) {
						pagenum=pagenum+1;
						getdata();
					}else{
						// With no more pages the refresh indicator is still closed, after a 500 ms
						// pause on a worker thread and then back on the main thread through the
						// handler.
						new Thread(){
							public void run() {
								try {
									sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								handler.post(new Runnable() {
									public void run() {
										shop_kindlist.onRefreshComplete();
									}
								});
							};
						}.start();
					}
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
	
	}
	@Override
	   protected void onRestart() {
		super.onRestart();
		// Returning to this screen from any screen it opened reloads page 1, so the balance and
		// gift states are fetched again.
		pagenum = 1;
		getdata();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_back:
			finish();
			break;
		case R.id.shop_srocedetail:
			Intent intent=new Intent(IntegralShopActivity.this,IntegralSubsidiaryActivity.class);
			if(ig!=null){
				// Passes the balance to IntegralSubsidiaryActivity, which shows "0" when the extra
				// is missing.
				intent.putExtra("shop_sorcenum",ig.getAccountScore());
			}
			startActivity(intent);
			break;
		case R.id.exchange_record:
			Intent it=new Intent(IntegralShopActivity.this,ForRecordActivity.class);
			startActivity(it);
			break;
		case R.id.integrationrule:
			Intent itru=new Intent(IntegralShopActivity.this,IntegrationRuleActivity.class);
			startActivity(itru);
			break;
		default:
			break;
		}
	}
	
	//获取数据去数据回调
	private void getdata(){
		// Without a network nothing is requested; dataNull only rebinds the current items and
		// closes the pull indicator.
		if(NetWorkUtils.isAvailable(this)){
			showLoadDialog();//加载
			// The page number is read from pagenum here, so callers set it before calling getdata.
			String url="http://www.freight-service.example/freight-driver/user/score/scoreGifts.do"+"?pageNo=" +pagenum+"&userId="+NetWorkUtils.getuserID(IntegralShopActivity.this)+"&accessToken="+"";
			requestHandle=DownData.instance().downDataGet(url,new DownData.onDownListener() {
				@Override
				public void getValue(boolean isSuccess, String value) {
					if(isSuccess){
						//请求成功处理
				       Gson gson=new Gson();
				       IntegrationShop ig=gson.fromJson(value,IntegrationShop.class);
				       // Parsing happens in the callback, but the view updates are sent as message
				       // 1 so they run in handleMessage.
				       handler.sendMessage(handler.obtainMessage(1,ig));
					}else{
						//请求失败处理
						Toast.makeText(IntegralShopActivity.this, value+"", Toast.LENGTH_SHORT).show();
						closeLoadDialog();
						dataNull();
					}
				}
			});
		}else{
			Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
			dataNull();
		}
	}
    /**
     * Rebinds the adapter to listAll as it stands, since adding an empty list leaves it unchanged.
     * It creates the adapter if no reply has arrived yet, then ends the pull refresh.
     */
    private void dataNull() {
		List<IntegrationShop.Kind> listNull = new ArrayList<IntegrationShop.Kind>();
		listAll.addAll(listNull);
		if (adapter == null) {
			adapter = new ShopKindAdapter(this,handler);
			adapter.setList(listAll);
			shop_kindlist.setAdapter(adapter);
		} else {
			adapter.setList(listAll);
			adapter.notifyDataSetChanged();
		}
		shop_kindlist.onRefreshComplete();
	}
	private void closeLoadDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
	}
	//加载
		private void showLoadDialog() {
			// A new dialog is made on every load and loadDialog points to the newest one, which is
			// the only one closeLoadDialog dismisses.
			loadDialog = new LoadDialog(this, R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog,
						int keyCode, KeyEvent event) {
					// A first back press cancels the running request and rebinds the list.
					// Returning false lets the dialog handle back as usual, while every other key
					// is consumed.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						if (requestHandle != null) {
							requestHandle.cancel(true);
						}
						dataNull();
						shop_kindlist.onRefreshComplete();
						return false;
					}
					return true;
				}
			});
			loadDialog.show();
		}
}
