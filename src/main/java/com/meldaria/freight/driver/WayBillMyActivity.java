/*
 * Shows the details of one MyWayBill handed over in the launching Intent under the "my" key, as a
 * read-only screen with a back button and a call button. onCreate registers the activity with the
 * LocationApplication, binds the views, then copies each waybill field into its view. Where a
 * value is null, empty or the literal string "null", it puts fallback text in its place, and it
 * reveals optional rows only when their value is present. onClick later reads the same wayBill
 * field, so that field is set in onCreate before any tap can reach it.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.NewlineViewGroup;
import com.meldaria.freight.driver.vo.MyWayBill;

/**
 * 我发布的运单显示界面
 */
public class WayBillMyActivity extends Activity implements View.OnClickListener {
	private RelativeLayout waybill_my_back;
	private TextView waybill_my_call;

	private TextView my_waybillNo, my_startplace, my_arriveplace,
			my_createWaybillDate, my_loadDate, my_goodsTypeName, my_goodsName,
			my_weight, my_volume, my_price, my_carLengthNeed, my_linkMan,
			my_linkMobile, my_enterpriseName,my_waybill_info,my_mark;
    /**
     * Container that receives one inflated chip per required car type; onCreate empties it and
     * then refills it.
     */
    private NewlineViewGroup my_carTypeNeed;
    private ImageView my_isAuth;
	/**
	 * Waybill read from the Intent in onCreate and read again by onClick for the number to dial.
	 */
	private MyWayBill wayBill;
	/**
	 * Rows that onCreate switches to visible only when the load date or the enterprise name is
	 * present.
	 */
	private LinearLayout my_loadDate_layout,my_enterpriseName_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill_my);

        // 管理栈
        LocationApplication myApplication =(LocationApplication)getApplication();
        myApplication.addActivity(this);

		// The caller must put a Serializable MyWayBill under "my"; every value shown below is read
		// from this object.
		wayBill = (MyWayBill) getIntent().getSerializableExtra("my");

		waybill_my_back = (RelativeLayout) findViewById(R.id.waybill_my_back);
		waybill_my_call = (TextView) findViewById(R.id.waybill_my_call);
		my_waybillNo = (TextView) findViewById(R.id.my_waybillNo);
		my_startplace = (TextView) findViewById(R.id.my_startplace);
		my_arriveplace = (TextView) findViewById(R.id.my_arriveplace);
		my_createWaybillDate = (TextView) findViewById(R.id.my_createWaybillDate);
		my_loadDate = (TextView) findViewById(R.id.my_loadDate);
		my_goodsTypeName = (TextView) findViewById(R.id.my_goodsTypeName);
		my_goodsName = (TextView) findViewById(R.id.my_goodsName);
		my_weight = (TextView) findViewById(R.id.my_weight);
		my_volume = (TextView) findViewById(R.id.my_volume);
		my_price = (TextView) findViewById(R.id.my_price);
		my_carTypeNeed = (NewlineViewGroup) findViewById(R.id.my_carTypeNeed);
		my_carLengthNeed = (TextView) findViewById(R.id.my_carLengthNeed);
		my_linkMan = (TextView) findViewById(R.id.my_linkMan);
		my_linkMobile = (TextView) findViewById(R.id.my_linkMobile);
		my_enterpriseName = (TextView) findViewById(R.id.my_enterpriseName);
		my_waybill_info = (TextView) findViewById(R.id.my_waybill_info);
		my_isAuth = (ImageView) findViewById(R.id.my_isAuth);
		my_mark = (TextView) findViewById(R.id.my_mark);

		my_loadDate_layout = (LinearLayout) findViewById(R.id.my_loadDate_layout);
		my_enterpriseName_layout = (LinearLayout) findViewById(R.id.my_enterpriseName_layout);

		waybill_my_back.setOnClickListener(this);
		waybill_my_call.setOnClickListener(this);


		my_waybill_info.setText(wayBill.getInfoContent());
		my_waybillNo.setText(wayBill.getWaybillNo());
		my_startplace.setText(wayBill.getFromPlace());
		my_arriveplace.setText(wayBill.getToPlace());
		my_createWaybillDate.setText(DateUtils.getDateToString(wayBill.getCreateTime()));

        String isAuth = wayBill.getIsAuth();
        // The badge appears only when the flag is exactly "1"; null, "0" or any other text hides
        // it with GONE, so it takes no space.
        if(isAuth!=null && "1".equals(isAuth)) {
            my_isAuth.setVisibility(View.VISIBLE);
        }else {
            my_isAuth.setVisibility(View.GONE);
        }

		long loadDate = wayBill.getLoadDate();
		// A load date of 0 counts as absent: the row is not made visible and its text is left as
		// the layout has it.
		if (loadDate != 0) {
			my_loadDate_layout.setVisibility(View.VISIBLE);
			my_loadDate.setText(DateUtils.getDateToString(loadDate));
		}

		String goodsTypeName = wayBill.getGoodsType();
		// Missing means null, empty or the literal text "null"; all three show the fallback text
		// instead.
		if (goodsTypeName == null || "".equals(goodsTypeName) || "null".equals(goodsTypeName)) {
			my_goodsTypeName.setText("货物类型不详");
		} else
			my_goodsTypeName.setText(goodsTypeName);

		String goodsName = wayBill.getGoodsName();
		if (goodsName == null || "".equals(goodsName) || "null".equals(goodsName)) {
			my_goodsName.setText("货物名称不详");
		} else
			my_goodsName.setText(goodsName);

        String mark  = wayBill.getMark();
        // Unlike the goods fields, only null and empty fall back to the placeholder here.
        if(mark == null || "".equals(mark)) {
            my_mark.setText("无");
        }else
            my_mark.setText(mark);

		String weight = wayBill.getWeight();
		String weightUnit = wayBill.getWeightUnit();
		// setInfoToPoint receives the fallback text and the unit itself, so its return value is
		// shown without further checks.
		weight = NetWorkUtils.setInfoToPoint(weight, "载重不详", weightUnit);
		my_weight.setText(weight);

		String volume = wayBill.getVolume();
		String volumeUnit = wayBill.getVolumeUnit();
		volume = NetWorkUtils.setInfoToPoint(volume, "体积不详", volumeUnit);
		my_volume.setText(volume);

		String price = wayBill.getPrice();
		String priceUnit = wayBill.getPriceUnit();
		// The one-argument setInfoToPoint gets no fallback, so the missing check and the unit are
		// applied here afterwards. For example, a formatted price "300" with unit "吨" shows
		// "300元/吨", and with no unit it shows "300元".
		price = NetWorkUtils.setInfoToPoint(price);
		if (price == null || "".equals(price) || "null".equals(price))
			my_price.setText("价格面议");
		else {
			if (priceUnit == null || "".equals(priceUnit) || "null".equals(priceUnit))
				my_price.setText(price + "元");
			else
				my_price.setText(price + "元/" + priceUnit);
		}

		String carType = wayBill.getCarTypeNeedName();
		// Clearing first means that only the chips added below remain, whatever the layout put in
		// the container.
		my_carTypeNeed.removeAllViews();
		if (carType == null || "".equals(carType) || "null".equals(carType)) {
            // Inflating with a null parent and then calling addView lets the container supply its
            // own layout params to each chip.
            View view = LayoutInflater.from(this).inflate(R.layout.option_item, null);
            TextView name = (TextView) view.findViewById(R.id.option_name);
            name.setText("车型不限");

            my_carTypeNeed.addView(view);
		} else {
			// Car types arrive as one comma-separated string, so "A,B" becomes two chips. Entries
			// are not trimmed, so a space after a comma stays in the chip text.
			String[] carTypes = carType.split(",");

			for (String type : carTypes) {
                View view = LayoutInflater.from(this).inflate(R.layout.option_item, null);
                TextView name = (TextView) view.findViewById(R.id.option_name);
                name.setText(type);

                my_carTypeNeed.addView(view);
			}
		}

		String carLength = wayBill.getCarLengthNeedName();
		if (carLength == null || "".equals(carLength) || "null".equals(carLength)) {
			my_carLengthNeed.setText("车长不限");
		} else {
			String[] carLengths = carLength.split(",");

			// Lengths are joined with three spaces: "4.2,6.8" builds "   4.2   6.8", and trim
			// removes the leading spaces to give "4.2   6.8".
			carLength = "";
			for (String length : carLengths) {
				carLength = carLength + "   " + length;
			}
			carLength = carLength.trim();
			my_carLengthNeed.setText(carLength);
		}

		my_linkMan.setText(wayBill.getLinkman());
		my_linkMobile.setText(wayBill.getLinkMobile1());

		String enterpriseName = wayBill.getEnterpriseName();
		// The enterprise row is revealed only for a real name; otherwise it keeps the visibility
		// the layout gives it.
		if (enterpriseName != null && (!"".equals(enterpriseName)) && (!"null".equals(enterpriseName))) {
			my_enterpriseName.setText(wayBill.getEnterpriseName());
			my_enterpriseName_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.waybill_my_back:
			finish();
			break;
		case R.id.waybill_my_call:
			// Offers the first contact mobile in the dialog; it is the same number shown in
			// my_linkMobile.
			DialogHint.showMobileDialog(WayBillMyActivity.this,wayBill.getLinkMobile1());
			break;
		default:
			break;
		}
	}

}
