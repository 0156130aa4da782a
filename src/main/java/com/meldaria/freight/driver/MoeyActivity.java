/*
 * Shows the driver's account balance, total top-ups and total spending, fetched from the server
 * through a pull-to-refresh layout. onCreate binds the views and clicks, then starts a refresh at
 * once if the network is up, or closes the screen if it is not. Each refresh goes through netData,
 * which needs a stored user id, shows a loading dialog, does a GET, parses the reply into MoeyVo
 * and fills the three text views. Any failure shows a toast and finishes. Recharge and the two
 * detail rows open other screens, and coming back from any of them reloads the figures.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.MoeyVo;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class MoeyActivity extends Activity implements View.OnClickListener {

	private LinearLayout moey_back;
	private TextView moey_recharge;// 充值
	private RelativeLayout moey_income;// 收入明细
	private RelativeLayout moey_expenditure;// 支出明细
	private TextView moey_number;// 余额
	private TextView moey_income_num;// 收入
	private TextView moey_expenditure_num;// 支出
	private PtrClassicFrameLayout ptrClassicFrameLayout;

	private String number;
	private String income_num;// 收入
	private String expenditure_num;// 支出
	private LoadDialog loadDialog;
	/**
	 * Request code for all three launched screens, so returning from any of them reloads the
	 * balance.
	 */
	private static final int PAY_SUCCESS = 100;// 充值成功

	/**
	 * Set by netData and read by the loading dialog's back-key handler to cancel the running
	 * request.
	 */
	private RequestHandle handle = null;// 取消联网请求

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moey);
		bindView();
		bindClick();
		bindAction();
	}

	private void bindView() {
		moey_back = (LinearLayout) findViewById(R.id.moey_back);
		moey_recharge = (TextView) findViewById(R.id.moey_recharge);
		moey_income = (RelativeLayout) findViewById(R.id.moey_income);
		moey_expenditure = (RelativeLayout) findViewById(R.id.moey_expenditure);

		moey_number = (TextView) findViewById(R.id.moey_number);
		moey_income_num = (TextView) findViewById(R.id.moey_income_num);
		moey_expenditure_num = (TextView) findViewById(R.id.moey_expenditure_num);

		ptrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.ptrClassicFrameLayout);
	}

	private void bindClick() {
		moey_back.setOnClickListener(this);
		moey_recharge.setOnClickListener(this);
		moey_income.setOnClickListener(this);
		moey_expenditure.setOnClickListener(this);
	}

	private void bindAction() {

		// Ties the header's last-update time to this activity.
		ptrClassicFrameLayout.setLastUpdateTimeRelateObject(this);
		ptrClassicFrameLayout.setDurationToCloseHeader(1000);
		ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when the content is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Both manual pulls and autoRefresh reach the server only through here.
				netData();
			}
		});
		// The posted runnable runs after onCreate returns. Without a network the screen closes at
		// once.
		if (NetWorkUtils.isAvailable(this)) {
			ptrClassicFrameLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					ptrClassicFrameLayout.autoRefresh();
				}
			}, 10);
		} else {
			Toast.makeText(this, "网络异常,请检查网络", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so even backing out of PayActivity triggers a reload.
		switch (requestCode) {
		case PAY_SUCCESS:
			if (NetWorkUtils.isAvailable(this)) {
				ptrClassicFrameLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						ptrClassicFrameLayout.autoRefresh();
					}
				}, 10);
			} else {
				Toast.makeText(this, "网络异常,请检查网络", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}

	private void netData() {
		String id = NetWorkUtils.getuserID(this);
		// A null or empty id sends no request; the user is told to log in again and the screen
		// closes.
		if (id != null && !"".equals(id)) {
			showLoadDialog();
			String url = "http://www.freight.example/freight-driver/pay/getUserBalance.do?userId=" + id
					+ "&accessToken=";
			// In the listener, isTrue false means info holds the error text to show.
			handle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
				@Override
				public void getValue(boolean isTrue, String info) {
					if (isTrue) {
						// A null result, such as an unparsable reply, is treated as failure and
						// closes the screen.
						MoeyVo vo = NetWorkUtils.gsonToData(new MoeyVo(), MoeyVo.class, info);
						if (vo != null) {
							// Blank fields show as "0", so an empty balance reads "0元".
							number = zeroIfEmpty(vo.getRemainMoney());
							moey_number.setText(number + "元");

							income_num = zeroIfEmpty(vo.getFillTotal());
							moey_income_num.setText(income_num + "  ");

							expenditure_num = zeroIfEmpty(vo.getConsumeTotal());
							moey_expenditure_num.setText(expenditure_num + "  ");
						} else {
							Toast.makeText(MoeyActivity.this, "数据获取失败,请重试", Toast.LENGTH_SHORT).show();
							finish();
						}
					} else {
						Toast.makeText(MoeyActivity.this, info, Toast.LENGTH_SHORT).show();
						finish();
					}
					// Runs on every outcome, so the header and dialog close even when the activity
					// finishes.
					ptrClassicFrameLayout.refreshComplete();
					closeLoadDialog();
				}
			});
		} else {
			Toast.makeText(this, "您的登录信息有误,请重新登录", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Examples: null gives "0", "" gives "0" and "12.5" stays "12.5"; a string of spaces is not
	 * treated as empty.
	 */
	private String zeroIfEmpty(String value) {
		if (value == null || "".equals(value)) {
			return "0";
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		// Income and spending share IncomeActivity: the title extra "1" selects income and "2"
		// selects spending.
		switch (v.getId()) {
		case R.id.moey_back:
			finish();
			break;
		case R.id.moey_recharge:
			Intent intent = new Intent(this, PayActivity.class);
			startActivityForResult(intent, PAY_SUCCESS);
			break;
		case R.id.moey_income:
			Intent intent1 = new Intent(this, IncomeActivity.class);
			intent1.putExtra("title", "1");
			startActivityForResult(intent1, PAY_SUCCESS);
			break;
		case R.id.moey_expenditure:
			Intent intent2 = new Intent(this, IncomeActivity.class);
			intent2.putExtra("title", "2");
			startActivityForResult(intent2, PAY_SUCCESS);
			break;
		}
	}

	/** 关闭加载提示 */
	private void closeLoadDialog() {
		// Nulling the field makes a second call do nothing.
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}

	/** 加载提示 */
	private void showLoadDialog() {
		// No dialog is built for a finishing activity, and loadDialog then keeps its old value.
		if (!this.isFinishing()) {
			loadDialog = new LoadDialog(this, R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The first back press cancels the request and closes the screen. Returning
					// false lets the dialog handle back as well, while other keys and repeats are
					// consumed by returning true.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						if (handle != null) {
							handle.cancel(true);
						}
						finish();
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
