/*
 * Shows a paged list of the user's trade records, titled as expense details when the "title" extra
 * is "2" and as income details otherwise, with the same extra sent to the server as tradeType.
 * onCreate builds the request URL once, ending in "pageNo=", and netData appends the current
 * pageCount and an accessToken parameter before issuing a GET through DownData. A successful reply
 * is posted to the handler as message 1, which parses it with Gson, replaces or extends the
 * accumulated rows, and tells the PullListView whether more pages remain. pageCount and
 * totalPageNum are shared by the refresh listener, the request callback and the handler.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.IncomeDetailsAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.PullListView;
import com.meldaria.freight.driver.vo.TradeVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 收入明细/支出明细
 */
public class IncomeActivity extends Activity implements View.OnClickListener {

	private LinearLayout income_back;
	private TextView income_title;
	private PullListView pullListView;

	private IncomeDetailsAdapter adapter;
	/**
	 * Rows handed to the adapter; when page 1 arrives this field takes the reference of the page
	 * just parsed, so later pages are appended into that same list object.
	 */
	private List<TradeVo.Trade> tradeListAll = new ArrayList<TradeVo.Trade>();
	private List<TradeVo.Trade> tradeList;

	// 1收入 2支出
	private String title;
	private String url;

	private LoadDialog loadDialog;
	private RequestHandle requestHandle;

	// 页数
	private int pageCount = 1;
	// 总页数
	private int totalPageNum = 0;

	/**
	 * Only what 1 is handled, carrying the raw JSON string from netData's success callback; other
	 * messages are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				closeLoadDialog();

				Gson gson = new Gson();
				TradeVo vo = gson.fromJson((String) msg.obj, TradeVo.class);
				if (vo != null) {
					if (vo.getTotalPageNum() != null) {
						// When the reply has no totalPageNum, the value from the previous page is
						// kept.
						totalPageNum = Integer.parseInt(vo.getTotalPageNum());
					}
					if (vo.getTrades() != null) {
						tradeList = vo.getTrades();
						if (tradeList.size() <= 0)
							Toast.makeText(IncomeActivity.this, "对不起，暂无数据！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(IncomeActivity.this, "对不起，暂无数据！", Toast.LENGTH_SHORT).show();
						// An empty list is assigned so the merge below never receives null.
						tradeList = new ArrayList<TradeVo.Trade>();
					}
				} else {
					Toast.makeText(IncomeActivity.this, "对不起，请求失败！", Toast.LENGTH_SHORT).show();
					tradeList = new ArrayList<TradeVo.Trade>();
				}

				// 添加元素
				if (pageCount == 1) {
					tradeListAll = tradeList;
				} else {
					tradeListAll.addAll(tradeList);
				}

				adapter.setList(tradeListAll);
				adapter.notifyDataSetChanged();

				pullListView.onRefreshComplete();

				// 闭合刷新
				if (totalPageNum <= pageCount)
					pullListView.setFinish(true);
				else
					pullListView.setFinish(false);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income);
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);

		// The same "1"/"2" string picks the title, is passed to the adapter and becomes the
		// tradeType query value.
		title = getIntent().getStringExtra("title");

		income_back = (LinearLayout) findViewById(R.id.income_back);
		income_title = (TextView) findViewById(R.id.income_title);
		pullListView = (PullListView) findViewById(R.id.income_listView);

		if ("2".equals(title)) {
			income_title.setText("支出明细");
		} else {
			income_title.setText("收入明细");
		}
		income_back.setOnClickListener(this);

		adapter = new IncomeDetailsAdapter(this, title);
		adapter.setList(tradeListAll);
		pullListView.setAdapter(adapter);

		url = UrlPath.QUERYUSERTRADE + "userId=" + NetWorkUtils.getuserID(this) + "&tradeType=" + title + "&pageNo=";
		netData();

		// 刷新监听
		pullListView.setonRefreshListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean topState) {
				if (topState) {
					pageCount = 1;
					netData();
				} else {
					if (pageCount < totalPageNum) {
						pageCount++;
						netData();
					} else {
						pullListView.setFinish(true);
						pullListView.onRefreshComplete();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a loading dialog that may still be open when the activity goes away.
		closeLoadDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.income_back:
			finish();
			break;
		}
	}

	/**
	 * 网络请求
	 */
	private void netData() {
		if (NetWorkUtils.isAvailable(this)) {
			showLoadDialog();
			requestHandle = DownData.instance().downDataGet(url + pageCount + "&accessToken=",
					new DownData.onDownListener() {
						@Override
						public void getValue(boolean state, String value) {
							if (state) {
								handler.sendMessage(handler.obtainMessage(1, value));
							} else {
								Toast.makeText(IncomeActivity.this, value + "", Toast.LENGTH_SHORT).show();
								closeLoadDialog();
								// Rolls the page counter back so the next load-more asks for the
								// same page again, e.g. a failed page 3 leaves pageCount at 2;
								// page 1 is never decremented.
								if (pageCount > 1)
									pageCount--;
								pullListView.onRefreshComplete();
							}
						}
					});
		} else {
			Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
			pullListView.onRefreshComplete();
		}
	}

	/** 关闭加载提示 */
	private void closeLoadDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}

	/** 加载提示 */
	private void showLoadDialog() {
		// Any earlier dialog is closed first so only one is open, and none is created once the
		// activity is finishing.
		closeLoadDialog();
		if (!this.isFinishing()) {
			loadDialog = new LoadDialog(this, R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// A first Back press cancels the pending request and ends the refresh, then
					// returns false so the dialog's default Back handling still runs; every other
					// key is consumed.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						if (requestHandle != null) {
							requestHandle.cancel(true);
						}
						pullListView.onRefreshComplete();
						return false;
					} else {
						return true;
					}
				}
			});
			loadDialog.show();
		}
	}

}
