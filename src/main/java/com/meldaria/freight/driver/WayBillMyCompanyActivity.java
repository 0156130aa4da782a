/*
 * Shows a read-only company view of one MyWayBill passed in the Intent under the "my_company" key,
 * with back and call buttons. onCreate binds the views and sets each text straight from the
 * waybill's getters. Only the auth badge and the publish time depend on a condition. onClick reads
 * the same wayBill field either to finish or to offer the first contact mobile for dialling.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.vo.MyWayBill;

/**
 * 我发布的运单
 */
public class WayBillMyCompanyActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Set from the Intent in onCreate and read again by onClick, so both depend on the
	 * "my_company" extra holding a MyWayBill.
	 */
	private MyWayBill wayBill;

	RelativeLayout waybill_my_back;
	TextView waybill_my_call, mycompany_info, mycompany_address,
			my_waybillNo, my_startplace, my_arriveplace, my_createWaybillDate,
			my_linkMan, my_linkMobile, mycompany_phone2, my_linkPhone,
			my_companyname, mycompany_publishtime;
	private ImageView my_isAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill_mycompany);

		wayBill = (MyWayBill) getIntent().getSerializableExtra("my_company");

		my_waybillNo = (TextView) findViewById(R.id.my_waybillNo);
		my_createWaybillDate = (TextView) findViewById(R.id.my_createWaybillDate);

		my_startplace = (TextView) findViewById(R.id.my_startplace);
		my_arriveplace = (TextView) findViewById(R.id.my_arriveplace);
		mycompany_info = (TextView) findViewById(R.id.mycompany_info);
		my_linkMan = (TextView) findViewById(R.id.my_linkMan);
		my_linkMobile = (TextView) findViewById(R.id.my_linkMobile);
		mycompany_phone2 = (TextView) findViewById(R.id.mycompany_phone2);
		my_linkPhone = (TextView) findViewById(R.id.my_linkPhone);
		my_companyname = (TextView) findViewById(R.id.my_companyname);
		mycompany_publishtime = (TextView) findViewById(R.id.mycompany_publishtime);
		my_isAuth = (ImageView) findViewById(R.id.my_isAuth);

		waybill_my_call = (TextView) findViewById(R.id.waybill_my_call);

		mycompany_address = (TextView) findViewById(R.id.mycompany_address);
		waybill_my_back = (RelativeLayout) findViewById(R.id.waybill_my_back);
		waybill_my_back.setOnClickListener(this);
		waybill_my_call.setOnClickListener(this);

        String isAuth = wayBill.getIsAuth();
        // The auth badge is visible only for the exact flag "1", and GONE otherwise, so it leaves
        // no gap.
        if(isAuth!=null && "1".equals(isAuth)) {
            my_isAuth.setVisibility(View.VISIBLE);
        }else {
            my_isAuth.setVisibility(View.GONE);
        }

        // These values go to setText as they are, with no placeholder text; a null value shows as
        // an empty view.
        mycompany_info.setText(wayBill.getInfoContent());
		my_waybillNo.setText(wayBill.getWaybillNo());

		my_createWaybillDate.setText(DateUtils.getDateToString(wayBill
				.getCreateTime()));
		my_startplace.setText(wayBill.getFromPlace());
		my_arriveplace.setText(wayBill.getToPlace());
		my_linkMan.setText(wayBill.getLinkman());
		my_linkMobile.setText(wayBill.getLinkMobile1());
		mycompany_phone2.setText(wayBill.getLinkMobile2());
		my_linkPhone.setText(wayBill.getLinkPhone());
		my_companyname.setText(wayBill.getEnterpriseName());
		mycompany_address.setText(wayBill.getAddress());
		long publishTime = wayBill.getPublishTime();
		// A publish time of 0 is treated as unknown and leaves the layout's own text in place.
		if (publishTime != 0) {
			mycompany_publishtime.setText(DateUtils.getDateToString(publishTime));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.waybill_my_back:
			finish();
			break;
		case R.id.waybill_my_call:
			DialogHint.showMobileDialog(WayBillMyCompanyActivity.this,wayBill.getLinkMobile1());
			break;
		default:
			break;
		}
	}

}
