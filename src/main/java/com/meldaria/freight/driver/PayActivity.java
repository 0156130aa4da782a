/*
 * Recharge screen: the entered amount must parse to a number above zero, then startTrade sends a
 * GET with userId, tradeMoney and tradeType=1. A reply with code "0" carries a tradeNo, which is
 * stored, RESULT_OK is set and checkTrade queries that trade's status with a second GET; another
 * code or unparseable JSON closes the loading dialog with a toast. The status reply, message 2,
 * shows success only for tradeStatus "2" and "payment not completed" otherwise. The loading dialog
 * stays open across both requests and handle is replaced by each new one.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.util.down.DownData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值
 */
public class PayActivity extends Activity implements View.OnClickListener {

	private LinearLayout pay_back;
	private EditText pay_money;// 充值金额
	private Button pay_btn;
	private TextView pay_result;// 交易结果

	/**
	 * Set from the first reply and used in the status URL and every result text.
	 */
	private String tradeNo;// 交易单号
	private LoadDialog loadDialog;
	/**
	 * Request started last, cancelled when Back is pressed on the loading dialog.
	 */
	private RequestHandle handle = null;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 开始交易
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					// optString turns a numeric code into text, so code 0 and "0" both match.
					if ("0".equals(object.optString("code"))) {
						// getString throws JSONException when tradeNo is absent, which lands in
						// the catch below with the failure toast.
						tradeNo = object.getString("tradeNo");
						// RESULT_OK is set once a trade number exists, before its status is known.
						setResult(RESULT_OK);
						checkTrade();
					} else {
						closeLoadDialog();
						Toast.makeText(PayActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					closeLoadDialog();
					Toast.makeText(PayActivity.this, "充值失败,请稍后重试", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:// 交易结果
				closeLoadDialog();
				try {
					JSONObject object = new JSONObject((String) msg.obj);
					if ("0".equals(object.optString("code"))) {
						String tradeStatus = object.optString("tradeStatus");
						if ("2".equals(tradeStatus)) {
							pay_result.setText("交易单号：" + tradeNo + "\n充值成功");
						} else {
							pay_result.setText("交易单号：" + tradeNo + "\n支付未完成");
						}
					} else {
						pay_result.setText("交易单号：" + tradeNo + "\n支付未完成");
						Toast.makeText(PayActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					pay_result.setText("交易单号：" + tradeNo + "\n支付未完成");
				}
				pay_result.setVisibility(View.VISIBLE);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);

		pay_back = (LinearLayout) findViewById(R.id.pay_back);
		pay_money = (EditText) findViewById(R.id.pay_money);
		pay_btn = (Button) findViewById(R.id.pay_btn);
		pay_result = (TextView) findViewById(R.id.pay_result);

		pay_back.setOnClickListener(this);
		pay_btn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeLoadDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_back:
			finish();
			break;
		case R.id.pay_btn:
			String money = pay_money.getText().toString().trim();
			// For example "abc" fails to parse and becomes 0, "-5" is also rejected, and "12.5"
			// passes and is sent as the trimmed text, not the parsed double.
			double value = 0;
			try {
				value = Double.parseDouble(money);
			} catch (NumberFormatException e) {
				value = 0;
			}
			if (value <= 0) {
				Toast.makeText(this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
			} else if (NetWorkUtils.isAvailable(this)) {
				startTrade(money);
			} else {
				Toast.makeText(this, "网络异常,请检查网络", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/** 开始交易 */
	private void startTrade(String money) {
		showLoadDialog();
		// Hides the previous result while a new trade is in progress.
		pay_result.setVisibility(View.GONE);
		String url = UrlPath.STARTTRADE + "userId=" + NetWorkUtils.getuserID(this) + "&tradeMoney=" + money
				+ "&tradeType=1&accessToken=";
		handle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
			@Override
			public void getValue(boolean isTrue, String info) {
				if (isTrue) {
					handler.sendMessage(handler.obtainMessage(1, info));
				} else {
					closeLoadDialog();
					Toast.makeText(PayActivity.this, info, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** 查询交易结果 */
	private void checkTrade() {
		String url = UrlPath.CHECKTRADE + "userId=" + NetWorkUtils.getuserID(this) + "&tradeNo=" + tradeNo
				+ "&accessToken=";
		handle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
			@Override
			public void getValue(boolean isTrue, String info) {
				if (isTrue) {
					handler.sendMessage(handler.obtainMessage(2, info));
				} else {
					// A failed status query still reports the trade number as not completed.
					closeLoadDialog();
					pay_result.setText("交易单号：" + tradeNo + "\n支付未完成");
					pay_result.setVisibility(View.VISIBLE);
					Toast.makeText(PayActivity.this, info, Toast.LENGTH_SHORT).show();
				}
			}
		});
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
		if (!this.isFinishing()) {
			loadDialog = new LoadDialog(this, R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);
			loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// A first Back press cancels the current request, start or status, and returns
					// false so the dialog's default Back handling runs; other keys are consumed.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						if (handle != null) {
							handle.cancel(true);
						}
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
