/*
 * Shows one ShipperWaybill received in the Intent extras, together with its list position, and
 * lets the driver confirm the deal with the server. onCreate fills the views, and setInfo and the
 * price rules put fallback text in place of missing values. Tapping the success button shows a
 * loading dialog and sends a GET request through DownData. The callback parses the reply into a
 * BackVo and passes the outcome to handler, which closes the dialog and either shows an error or
 * locks the button and broadcasts the position. isCan, loadDialog and requestHandle are the state
 * shared across these steps.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.ShipperWaybill;

public class WayBillShipperActivity extends Activity implements View.OnClickListener {

	private TextView shipper_waybillNo, shipper_creatTime, shipper_sengGoodsDate,
			shipper_goodsTypeName, shipper_goodsWeight, shipper_price, shipper_mark,
			shipper_carNo, shipper_carType,
			shipper_carLength, shipper_receiveGoodsPerson, shipper_receiveGoodsMobile,
            shipper_receiveGoodsAddress, shipper_sendGoodsPerson, shipper_sendGoodsMobile,
            shipper_sendGoodsAddress;
    private LinearLayout shipper_sengGoodsDate_layout;

	private RelativeLayout waybill_shipper_back;
	private TextView waybill_shipper_call,waybill_shipper_success;


    /**
     * Waybill and list index read in onCreate; position is sent back unchanged in the success
     * broadcast.
     */
    private ShipperWaybill shipper;
    private int position;
    /**
     * Handle of the latest deal request, kept so that a back press on the loading dialog can
     * cancel it.
     */
    private RequestHandle requestHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill_shipper);

        // 管理栈
        LocationApplication myApplication =(LocationApplication)getApplication();
        myApplication.addActivity(this);

        Bundle bundle = getIntent().getExtras();
        // Both extras come from one Bundle: the ShipperWaybill under "shipper" and an int under
        // "position", which reads as 0 when absent.
        shipper = (ShipperWaybill) bundle.getSerializable("shipper");
        position = bundle.getInt("position");

		waybill_shipper_back = (RelativeLayout) findViewById(R.id.waybill_shipper_back);
		waybill_shipper_call = (TextView) findViewById(R.id.waybill_shipper_call);
		waybill_shipper_success=(TextView)findViewById(R.id.waybill_shipper_success);

        shipper_waybillNo = (TextView) findViewById(R.id.shipper_waybillNo);
        shipper_creatTime = (TextView) findViewById(R.id.shipper_creatTime);
        shipper_sengGoodsDate = (TextView) findViewById(R.id.shipper_sengGoodsDate);
        shipper_goodsTypeName = (TextView) findViewById(R.id.shipper_goodsTypeName);
        shipper_goodsWeight = (TextView) findViewById(R.id.shipper_goodsWeight);
        shipper_price = (TextView) findViewById(R.id.shipper_price);
        shipper_mark = (TextView) findViewById(R.id.shipper_mark);
        shipper_carNo = (TextView) findViewById(R.id.shipper_carNo);
        shipper_carType = (TextView) findViewById(R.id.shipper_carType);
        shipper_carLength = (TextView) findViewById(R.id.shipper_carLength);
        shipper_receiveGoodsPerson = (TextView) findViewById(R.id.shipper_receiveGoodsPerson);
        shipper_receiveGoodsMobile = (TextView) findViewById(R.id.shipper_receiveGoodsMobile);
        shipper_receiveGoodsAddress = (TextView) findViewById(R.id.shipper_receiveGoodsAddress);
        shipper_sendGoodsPerson = (TextView) findViewById(R.id.shipper_sendGoodsPerson);
        shipper_sendGoodsMobile = (TextView) findViewById(R.id.shipper_sendGoodsMobile);
        shipper_sendGoodsAddress = (TextView) findViewById(R.id.shipper_sendGoodsAddress);

        shipper_sengGoodsDate_layout = (LinearLayout) findViewById(R.id.shipper_sengGoodsDate_layout);

		waybill_shipper_back.setOnClickListener(this);
		waybill_shipper_call.setOnClickListener(this);
		waybill_shipper_success.setOnClickListener(this);

        shipper_waybillNo.setText(shipper.getWaybillNo());
        shipper_creatTime.setText(shipper.getCreatTime());

        long sengGoodsDate = shipper.getSengGoodsDate();
        // A send-goods date of 0 means none, and in that case the date row is left as the layout
        // has it.
        if (sengGoodsDate != 0) {
            shipper_sengGoodsDate_layout.setVisibility(View.VISIBLE);
            shipper_sengGoodsDate.setText(DateUtils.getDateToString(sengGoodsDate));
        }

        setInfo(shipper_goodsTypeName, shipper.getGoodsName(), "货物名称不详");

        String weight = shipper.getWeight();
        String weightUnit = shipper.getWeightUnit();
        // The helper receives the fallback text and the unit itself, so its result is shown
        // unchanged.
        weight = NetWorkUtils.setInfoToPoint(weight, "载重不详", weightUnit);
        shipper_goodsWeight.setText(weight);

        String price = shipper.getPrice();
        String priceUnit = shipper.getPriceUnit();
        // Price uses the one-argument helper, and then this code applies its own rules. A missing
        // price gives the negotiable text, a price of "300" with no unit gives "300元", and with a
        // unit such as "吨" it gives "300元/吨".
        price = NetWorkUtils.setInfoToPoint(price);
        if(price == null || "".equals(price) || "null".equals(price))
            shipper_price.setText("价格面议");
        else {
            if(priceUnit == null || "".equals(priceUnit) || "null".equals(priceUnit))
                shipper_price.setText(price + "元");
            else
                shipper_price.setText(price + "元/" + priceUnit);
        }

        // Because setInfo treats "0.0" as missing, a car length stored as 0.0 shows the no-limit
        // text instead of a zero.
        setInfo(shipper_mark, shipper.getMark(), "无");
        setInfo(shipper_carNo, shipper.getCarNo(), "车牌不详");
        setInfo(shipper_carType, shipper.getCarType(), "车型不限");
        setInfo(shipper_carLength, shipper.getCarLength(), "车长不限");

        shipper_receiveGoodsPerson.setText(shipper.getReceiveGoodsPerson());
        shipper_receiveGoodsMobile.setText(shipper.getReceiveGoodsMobile());
        shipper_receiveGoodsAddress.setText(shipper.getReceiveGoodsAddress());
        shipper_sendGoodsPerson.setText(shipper.getSendGoodsPerson());
        shipper_sendGoodsMobile.setText(shipper.getSendGoodsMobile());
        shipper_sendGoodsAddress.setText(shipper.getSendGoodsAddress());
	}

    /**
     * Shared fallback rule for optional text: null, empty, the literal "null" and "0.0" all show
     * msg, and anything else is shown as it is.
     */
    private void setInfo(TextView textView , String info ,String msg) {
        if(info == null || "".equals(info) || "null".equals(info) || "0.0".equals(info))
            textView.setText(msg);
        else
        textView.setText(info);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.waybill_shipper_back:
			finish();
			break;
		case R.id.waybill_shipper_call:
			DialogHint.showMobileDialog(WayBillShipperActivity.this,shipper.getSendGoodsMobile());
			break;
		case R.id.waybill_shipper_success:
            // isCan turns false only after a confirmed deal, so later taps are ignored; a failed
            // attempt leaves it true and the driver can try again.
            if(isCan) {
                // The dialog is shown before the request starts, so that its back-key listener can
                // cancel through requestHandle.
                showLoadDialog();
                String url ;
                    // The query carries the waybill id plus the logged-in user's name and id read
                    // through NetWorkUtils; the access token is sent empty.
                    url = "http://www.freight.example/freight-driver/order/transport/waybillDeal.do" + "?waybillId=" +shipper.getWaybillId()
                            + "&loginUserName=" + NetWorkUtils.getusername(WayBillShipperActivity.this)
                            + "&userId=" + NetWorkUtils.getuserID(WayBillShipperActivity.this)
                            + "&accessToken=" + "";

                Log.i("json", url);
                // The listener reports transport success apart from the server's answer: isSuccess
                // covers the call itself, and the code inside BackVo decides the deal.
                requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {

                    @Override
                    public void getValue(boolean isSuccess, String result) {
                        if (isSuccess) {
                            Gson gson = new Gson();
                            BackVo backValue = gson.fromJson(result, BackVo.class);
                            Log.i("json", "json"+result);

                            // Only a BackVo with code "0" counts as a deal; a null BackVo, a null
                            // code or any other code all send the same failure text.
                            if (backValue != null && backValue.getCode() != null) {
                                String code = backValue.getCode();
                                if ("0".equals(code)) {
                                    // Results go through handler rather than touching views here,
                                    // so the dialog and button updates run on the handler's
                                    // thread.
                                    handler.sendMessage(handler.obtainMessage(1));
                                } else {
                                    handler.sendMessage(handler.obtainMessage(0, "对不起,成交失败！"));
                                }
                            } else {
                                handler.sendMessage(handler.obtainMessage(0, "对不起,成交失败！"));
                            }
                        } else {
                            // On a transport failure, the listener's result text is shown as the
                            // message and the dialog is closed directly, without going through
                            // handler.
                            Toast.makeText(WayBillShipperActivity.this, "" + result, Toast.LENGTH_SHORT).show();
                            loadDialog.dismiss();
                        }
                    }
                });
            }
			break;
		default:
			break;
		}
	}

    /**
     * Created anew on each showLoadDialog call; handler and closeLoadDialog close whichever
     * instance is current.
     */
    private LoadDialog loadDialog;
    private boolean isCan = true;

        /**
         * Built with the no-argument constructor while the activity is being constructed, so it is
         * tied to that thread's Looper and its messages run there. A what of 0 carries an error
         * text in obj, and a what of 1 means the server accepted the deal.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Schedules a delayed dismissal on top of the immediate dismiss done in each case
                // below.
                closeLoadDialog();

                switch (msg.what) {
                    case 0:
                        loadDialog.dismiss();
                        String ret = (String) msg.obj;
                        Toast.makeText(WayBillShipperActivity.this, "" + ret, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        loadDialog.dismiss();
                        isCan = false;
                        // Greying the button only changes how it looks; isCan, set just above, is
                        // what blocks further requests.
                        waybill_shipper_success.setBackgroundResource(R.drawable.btn_circular_gray);
                        Toast.makeText(WayBillShipperActivity.this, "成交成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        // The broadcast carries the waybill's list position, so receivers of this
                        // action know which entry the deal belongs to.
                        intent.setAction("com.lzz.shipper.success");
                        intent.putExtra("position",position);
                        sendBroadcast(intent);
                        break;
                }
            }
        };

    private void closeLoadDialog() {

        // Waits 500 ms on a background thread, then posts the dismiss back through handler so the
        // dialog is touched only on handler's thread. The null check covers a dialog that was
        // never created.
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (loadDialog != null) {
                            loadDialog.dismiss();
                        }
                    }
                });
            }
        };

        thread.start();
    }


    private void showLoadDialog() {

        // Each call makes a fresh dialog and replaces the field, so only the latest one can be
        // reached for dismissal.
        loadDialog = new LoadDialog(this, R.style.dialog);
        loadDialog.setView(R.layout.loading_layout);

        loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                // Only the first back press is passed on (and cancels the request); other keys are consumed
                boolean handled = true;
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    if (requestHandle != null) {
                        requestHandle.cancel(true);
                    }
                    handled = false;
                }
                return handled;
            }
        });

        loadDialog.show();

    }

}
