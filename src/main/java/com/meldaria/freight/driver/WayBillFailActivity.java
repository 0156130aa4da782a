/*
 * Shows a waybill whose deal failed, read from the extras under "dealFail" together with the list
 * position it came from. onCreate fills the detail, vehicle, sender and receiver views. It uses
 * setInfo to show a placeholder in place of null, empty or literal "null" text. The handler takes
 * result messages: 0 shows the error text, and 1 marks the deal done, greys the button and
 * broadcasts the success action with the position. Back finishes the screen, and call opens a
 * dialog for the contact's first mobile number.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.vo.DealWaybill;

/**
 * 司机服务
 * 货单-货主-详细显示,交易失败
 */

public class WayBillFailActivity extends Activity implements View.OnClickListener{

	//第一行定义
	private TextView dealFail_waybillNo;
	private TextView dealFail_creatTime;
	private TextView dealFail_sengGoodsDate;
	private TextView dealFail_goodsName;
	private TextView dealFail_goodsWeight;
	private TextView dealFail_price;
	private TextView dealFail_mark;
	private LinearLayout dealFail_sengGoodsDate_layout;
	
	//运输工具
	private TextView dealFail_carNo;
	private TextView dealFail_carType;
	private TextView dealFail_carLength;
	
	//收货人信息
	private TextView dealFail_receiveGoodsPerson;
	private TextView dealFail_receiveGoodsMobile;
	private TextView dealFail_receiveGoodsAddress;
	
	//发货人信息
	private TextView dealFail_sendGoodsPerson;
	private TextView dealFail_sendGoodsMobile;
	private TextView dealFail_sendGoodsAddress;
	
	
	private RelativeLayout waybill_dealFail_back;
	private TextView waybill_dealFail_call;
	private TextView waybill_dealFail_success;
	private DealWaybill dealFail;
	/**
	 * Cleared when message 1 reports a successful deal.
	 */
	private  boolean isCan = true;
	/**
	 * Index from the extras, sent back in the success broadcast.
	 */
	private int position;
	
	private LoadDialog loadDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill_dealfail);
		
		LocationApplication application = (LocationApplication)getApplication();
		application.addActivity(this);
		
		Bundle bundle = getIntent().getExtras();
		dealFail = (DealWaybill) bundle.getSerializable("dealFail");
		// Bundle.getInt yields 0 when "position" is absent.
		position = bundle.getInt("position");
		
		waybill_dealFail_back = (RelativeLayout) findViewById(R.id.waybill_shipper_back);
		waybill_dealFail_call = (TextView) findViewById(R.id.waybill_shipper_call);
		
		
		dealFail_waybillNo = (TextView) findViewById(R.id.shipper_waybillNo);
		dealFail_creatTime = (TextView) findViewById(R.id.shipper_creatTime);
		dealFail_sengGoodsDate = (TextView) findViewById(R.id.shipper_sengGoodsDate);
		dealFail_goodsName = (TextView) findViewById(R.id.shipper_goodsTypeName);
		dealFail_goodsWeight = (TextView) findViewById(R.id.shipper_goodsWeight);
		dealFail_price = (TextView) findViewById(R.id.shipper_price);
		dealFail_mark = (TextView) findViewById(R.id.shipper_mark);
		
		dealFail_carNo = (TextView) findViewById(R.id.shipper_carNo);
		dealFail_carType = (TextView) findViewById(R.id.shipper_carType);
		dealFail_carLength = (TextView) findViewById(R.id.shipper_carLength);
		
		dealFail_receiveGoodsPerson = (TextView) findViewById(R.id.shipper_receiveGoodsPerson);
		dealFail_receiveGoodsMobile = (TextView) findViewById(R.id.shipper_receiveGoodsMobile);
		dealFail_receiveGoodsAddress = (TextView) findViewById(R.id.shipper_receiveGoodsAddress);
		
		dealFail_sendGoodsPerson = (TextView) findViewById(R.id.shipper_sendGoodsPerson);
		dealFail_sendGoodsMobile = (TextView) findViewById(R.id.shipper_sendGoodsMobile);
		dealFail_sendGoodsAddress = (TextView) findViewById(R.id.shipper_sendGoodsAddress);
		
		dealFail_sengGoodsDate_layout = (LinearLayout) findViewById(R.id.shipper_sengGoodsDate_layout);
		
		waybill_dealFail_back.setOnClickListener(this);
		waybill_dealFail_call.setOnClickListener(this);
		
		dealFail_waybillNo.setText(dealFail.getWaybillNo());
		dealFail_creatTime.setText(dealFail.getCreateTime());
		// The row is shown only for a non-zero load date; when the date is 0 the row keeps the
		// visibility set in the layout.
		if (dealFail.getLoadDate() != 0) {
			dealFail_sengGoodsDate_layout.setVisibility(View.VISIBLE);
			dealFail_sengGoodsDate.setText(DateUtils.getDateToString(dealFail.getLoadDate()));
		}
		setInfo(dealFail_goodsName, dealFail.getGoodsName(), "货物名称不详");
		dealFail_goodsWeight.setText(NetWorkUtils.setInfoToPoint(dealFail.getWeight(), "载重不详", dealFail.getWeightUnit()));
		// A null from the one-argument setInfoToPoint is taken as no price and shows the
		// negotiable label; otherwise 元 is appended, plus "/unit" when a unit is present.
		String price = NetWorkUtils.setInfoToPoint(dealFail.getPrice());
		String priceUnit = dealFail.getPriceUnit();
		if (price == null) {
			dealFail_price.setText("价格面议");
		} else if (priceUnit == null || "".equals(priceUnit) || "null".equals(priceUnit)) {
			dealFail_price.setText(price + "元");
		} else {
			dealFail_price.setText(price + "元/" + priceUnit);
		}
		setInfo(dealFail_mark, dealFail.getMark(), "无");
		setInfo(dealFail_carType, dealFail.getCarTypeNeedName(), "车型不限");
		setInfo(dealFail_carLength, dealFail.getCarLengthNeedName(), "车长不限");
		// Sender name and mobile fall back to empty text, which clears the view rather than
		// showing a label.
		setInfo(dealFail_sendGoodsPerson, dealFail.getLinkman(), "");
		setInfo(dealFail_sendGoodsMobile, dealFail.getLinkMobile1(), "");
		// Missing street addresses fall back to the route's from and to places.
		setInfo(dealFail_sendGoodsAddress, dealFail.getSendGoodsAddress(), dealFail.getFromPlace());
		setInfo(dealFail_receiveGoodsAddress, dealFail.getReceiveGoodsAddress(), dealFail.getToPlace());
		setInfo(dealFail_carNo, dealFail.getCarNo(), "车牌不详");
		setInfo(dealFail_receiveGoodsPerson, dealFail.getReceiveGoodsPerson(), "");
		setInfo(dealFail_receiveGoodsMobile, dealFail.getReceiveGoodsMobile(), "");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.waybill_shipper_back://返回
			finish();
			break;
		case R.id.waybill_shipper_call://电话
			DialogHint.showMobileDialog(this, dealFail.getLinkMobile1());
			break;
		default:
			break;
		}
	}
	

	/**
	 * Shows infoTxt unless it is null, empty or the literal "null", in which case defaultTxt is
	 * shown; e.g. ("null", "none") shows "none".
	 */
	private void setInfo(TextView tv,String infoTxt,String defaultTxt) {
		if (infoTxt != null && !"".equals(infoTxt) && !"null".equals(infoTxt)) {
			tv.setText(infoTxt);
		}else {
			tv.setText(defaultTxt);
		}
		
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://失败
				// Message 0 carries the error text in obj; both cases close the loading dialog
				// first.
				loadDialog.dismiss();
				String str = (String)msg.obj;
				Toast.makeText(WayBillFailActivity.this, ""+str, Toast.LENGTH_SHORT).show();
				break;
			case 1://成功
				loadDialog.dismiss();
				isCan=false;
				waybill_dealFail_success.setBackgroundResource(R.drawable.btn_circular_gray);
				Toast.makeText(WayBillFailActivity.this, "成交成功", Toast.LENGTH_SHORT).show();
				
				//发送成交成功广播
				Intent intent = new Intent();
				// Receivers registered for this action get the position of the dealt waybill.
				intent.setAction("com.lzz.shipper.success");
				intent.putExtra("position", position);
				WayBillFailActivity.this.sendBroadcast(intent);
				break;
			default:
				break;
			}
		};
	};
}
