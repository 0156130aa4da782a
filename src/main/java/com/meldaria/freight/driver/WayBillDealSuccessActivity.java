/*
 * Shows the details of a fully dealt waybill, passed in the launching intent's extras under
 * "dealSuccess". onCreate binds the views once and copies each field in. Null, empty or literal
 * "null" values are replaced with placeholder text, and the load-date row is hidden when the date
 * is 0. Each car type becomes its own inflated chip inside a wrapping view group, and the car
 * lengths are joined into one line. Back finishes the screen, and call opens a dialog for the
 * contact's first mobile number.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.NewlineViewGroup;
import com.meldaria.freight.driver.vo.DealWaybill;

/**
 * 我的货单，完全成交
 */

public class WayBillDealSuccessActivity extends Activity implements View.OnClickListener{

	private RelativeLayout waybill_dealSuccess_back;
	private TextView waybill_dealSuccess_call;
	
	private TextView dealSuccess_waybillNo;
	private TextView dealSuccess_createWaybillDate;
	private TextView dealSuccess_fromPlace;
	private TextView dealSuccess_toPlace;
	private TextView dealSuccess_loadDate;
	private TextView dealSuccess_goodsTypeName;
	private TextView dealSuccess_goodsName;
	private TextView dealSuccess_weight;
	private TextView dealSuccess_volume;
	private TextView dealSuccess_price;
	private NewlineViewGroup dealSuccess_carTypeNeed;
	private TextView dealSuccess_carLengthNeed;
	private TextView dealSuccess_mark;
	private TextView dealSuccess_linkMan;
	private TextView dealSuccess_linkMobile;
	private TextView dealSuccess_enterpriseName;
	
	private LinearLayout dealSuccess_loadDate_layout;
	private LinearLayout my_enterpriseName_layout;
	
	/**
	 * Waybill read from the extras; onCreate and the call button both dereference it, so the extra
	 * must be present.
	 */
	private DealWaybill dealSuccess;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the my-waybill layout, so the view ids carry the my_ prefix rather than the field
		// names.
		setContentView(R.layout.activity_waybill_my);
		
		LocationApplication application = (LocationApplication)getApplication();
		application.addActivity(this);
		
		Bundle bundle = getIntent().getExtras();
		dealSuccess = (DealWaybill) bundle.getSerializable("dealSuccess");
		
		waybill_dealSuccess_back = (RelativeLayout) findViewById(R.id.waybill_my_back);
		waybill_dealSuccess_call = (TextView) findViewById(R.id.waybill_my_call);
		
		dealSuccess_waybillNo = (TextView) findViewById(R.id.my_waybillNo);
		dealSuccess_createWaybillDate = (TextView) findViewById(R.id.my_createWaybillDate);
		dealSuccess_fromPlace = (TextView) findViewById(R.id.my_startplace);
		dealSuccess_toPlace = (TextView) findViewById(R.id.my_arriveplace);
		dealSuccess_loadDate = (TextView) findViewById(R.id.my_loadDate);
		dealSuccess_goodsTypeName = (TextView) findViewById(R.id.my_goodsTypeName);
		dealSuccess_goodsName = (TextView) findViewById(R.id.my_goodsName);
		dealSuccess_weight = (TextView) findViewById(R.id.my_weight);
		dealSuccess_volume = (TextView) findViewById(R.id.my_volume);
		dealSuccess_price = (TextView) findViewById(R.id.my_price);
		dealSuccess_carTypeNeed = (NewlineViewGroup) findViewById(R.id.my_carTypeNeed);
		dealSuccess_carLengthNeed = (TextView) findViewById(R.id.my_carLengthNeed);
		dealSuccess_mark = (TextView) findViewById(R.id.my_mark);
		dealSuccess_linkMan = (TextView) findViewById(R.id.my_linkMan);
		dealSuccess_linkMobile = (TextView) findViewById(R.id.my_linkMobile);
		dealSuccess_enterpriseName = (TextView) findViewById(R.id.my_enterpriseName);
		dealSuccess_loadDate_layout = (LinearLayout) findViewById(R.id.my_loadDate_layout);
		my_enterpriseName_layout = (LinearLayout) findViewById(R.id.my_enterpriseName_layout);
		
		waybill_dealSuccess_back.setOnClickListener(this);
		waybill_dealSuccess_call.setOnClickListener(this);
		
		((TextView) findViewById(R.id.my_waybill_info)).setText(dealSuccess.getInfoContent());
		dealSuccess_waybillNo.setText(dealSuccess.getWaybillNo());
		dealSuccess_createWaybillDate.setText(dealSuccess.getCreateTime());
		dealSuccess_fromPlace.setText(dealSuccess.getFromPlace());
		dealSuccess_toPlace.setText(dealSuccess.getToPlace());
		
		
		//装货日期
		long loadDate = dealSuccess.getLoadDate();
		// A value of 0 means there is no load date, and the whole row is hidden; otherwise
		// DateUtils formats the stored long.
		if (loadDate != 0) {//判断是否有装货日期
			dealSuccess_loadDate_layout.setVisibility(View.VISIBLE);
			String date = DateUtils.getDateToString(loadDate);
			dealSuccess_loadDate.setText(date);
		}else {
			dealSuccess_loadDate_layout.setVisibility(View.GONE);
		}
		
		String goodsType = dealSuccess.getGoodsType();
		// The literal string "null" is treated like a missing value, as in each text check below.
		if (goodsType != null && !"".equals(goodsType)&& !"null".equals(goodsType)) {//设置货物类型
			dealSuccess_goodsTypeName.setText(goodsType);
		}else {
			dealSuccess_goodsTypeName.setText("货物类型不详");
		}
		
		String goodsName = dealSuccess.getGoodsName();
		if (goodsName != null && !"".equals(goodsName) && !"null".equals(goodsName)) {//设置货物名称
			dealSuccess_goodsName.setText(goodsName);
		}else {
			dealSuccess_goodsName.setText("货物名称不详");
		}
		
		//货物信息
		String weight = dealSuccess.getWeight();
		String weightUnit = dealSuccess.getWeightUnit();
		// setInfoToPoint builds the shown text from the value, the fallback label and the unit;
		// volume uses the same call.
		weight = NetWorkUtils.setInfoToPoint(weight, "载重不详", weightUnit);
		dealSuccess_weight.setText(weight);
		
		String volume = dealSuccess.getVolume();
		String volumeUnit = dealSuccess.getVolumeUnit();
		volume = NetWorkUtils.setInfoToPoint(volume, "体积不详", volumeUnit);
		dealSuccess_volume.setText(volume);
		
		String price = dealSuccess.getPrice();
		String priceUnit = dealSuccess.getPriceUnit();
		// "0.0" also counts as no price and shows the negotiable label. A price with no unit gets
		// only the yuan suffix: "300" shows "300元", and with unit "t" it shows "300元/t".
		if (price == null || "".equals(price) || "null".equals(price) || "0.0".equals(price)) {
			dealSuccess_price.setText("价格面议");
		} else if (priceUnit == null || "".equals(priceUnit) || "null".equals(priceUnit)) {
			dealSuccess_price.setText(price + "元");
		} else {
			dealSuccess_price.setText(price + "元/" + priceUnit);
		}
		
		String carType = dealSuccess.getCarTypeNeedName();
		// Cleared first so the chips are rebuilt from scratch rather than added after existing
		// children.
		dealSuccess_carTypeNeed.removeAllViews();
		//需要车辆类型
		if (carType !=null&&!"".equals(carType) && !"null".equals(carType)) {
			// Adds one chip per comma-separated name, e.g. "A,B" adds two; String.split drops
			// trailing empty entries.
			String []cartypes = carType.split(",");
			
			for (String string : cartypes) {
				View view = LayoutInflater.from(this).inflate(R.layout.option_item, null);
				TextView view2 =(TextView) view.findViewById(R.id.option_name);
				view2.setText(string+"");
				dealSuccess_carTypeNeed.addView(view);
			}
			
			
		}else {
			// When no type is given, a single chip shows the no-restriction label.
			View view = LayoutInflater.from(this).inflate(R.layout.option_item, null);
			TextView view2 =(TextView) view.findViewById(R.id.option_name);
			view2.setText("车型不限");
			dealSuccess_carTypeNeed.addView(view);
		}
		
		
		//需要车辆长度
		String carLength = dealSuccess.getCarLengthNeedName();
		
		if (carLength !=null && !"".equals(carLength) && !"null".equals(carLength)) {
			
			String str ="";
			
			String [] carLengths = carLength.split(",");
			for (String string : carLengths) {
				
				// Each length is prefixed with three spaces and trim strips the leading ones:
				// "9.6,13" becomes "   9.6   13", then "9.6   13".
				str = str+"   "+string+"";
			}
			carLength = str.trim();
			dealSuccess_carLengthNeed.setText(carLength);
			
			
		}else {
			dealSuccess_carLengthNeed.setText("车长不限");
		}
		
		//备注
		String mark = dealSuccess.getMark();
		// The remark falls back to the "none" text.
		if (mark != null && !"".equals(mark) && !"null".equals(mark)) {
			dealSuccess_mark.setText(mark);
		}else {
			dealSuccess_mark.setText("无");
		}
		
		
		//联系人信息
		dealSuccess_linkMan.setText(dealSuccess.getLinkman());
		dealSuccess_linkMobile.setText(dealSuccess.getLinkMobile1());
		
		//企业名称
		String enterpriseName = dealSuccess.getEnterpriseName();
		// The enterprise row is only made visible here; with no name it keeps whatever visibility
		// the layout declares.
		if (enterpriseName != null && !"".equals(enterpriseName) && !"null".equals(enterpriseName)) {
			dealSuccess_enterpriseName.setText(dealSuccess.getEnterpriseName());
			my_enterpriseName_layout.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.waybill_my_back://返回
			finish();
			break;
		case R.id.waybill_my_call://电话
			// Dials the same first mobile number shown in the contact row.
			DialogHint.showMobileDialog(this, dealSuccess.getLinkMobile1());
			break;
		default:
			break;
		}
	}
}
