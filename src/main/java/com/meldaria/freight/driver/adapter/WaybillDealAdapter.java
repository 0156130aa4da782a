/*
 * Fills waybi_deal_item rows from MyWayBill entries with the waybill number, distance in
 * kilometres, info text and an HTML-rendered contact name. Child views are cached in a Helper tag.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.vo.MyWayBill;

import java.util.List;

public class WaybillDealAdapter extends BaseAdapter {
	private Context context;
	private Handler handler;
	/**
	 * Kept by reference. setList must be called before use, because getCount reads it without a
	 * null check.
	 */
	private List<MyWayBill> list;

	public WaybillDealAdapter(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	public void setList(List<MyWayBill> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		Helper helper;
		// A new row is inflated and its views are cached in the tag; nothing is looked up on
		// recycled rows.
		if (view == null) {
			helper = new Helper();
			view = LayoutInflater.from(context).inflate(
					R.layout.waybi_deal_item, null);
			helper.deal_waybillNo = (TextView) view
					.findViewById(R.id.deal_waybillNo);
			helper.deal_time = (TextView) view.findViewById(R.id.deal_time);
			helper.deal_info = (TextView) view.findViewById(R.id.deal_info);
			helper.deal_person = (TextView) view.findViewById(R.id.deal_person);
			helper.deal_kilometers = (TextView) view
					.findViewById(R.id.deal_kilometers);

			view.setTag(helper);
		}
		// Read back from the tag on both paths, so a freshly inflated row uses the holder that was
		// just stored on it.
		helper = (Helper) view.getTag();
		helper.deal_waybillNo
				.setText("单号：" + list.get(position).getWaybillNo());
		helper.deal_kilometers.setText("共" + list.get(position).getDistance()
				+ "公里");
		helper.deal_info.setText(list.get(position).getInfoContent());
		// Appending "" turns a null linkman into the string "null" instead of throwing.
		// Html.fromHtml then parses any markup in the name.
		helper.deal_person.setText(Html.fromHtml(list.get(position).getLinkman()+""));

		return view;
	}

	class Helper {

		TextView deal_waybillNo;
		TextView deal_info;
		TextView deal_time;
		TextView deal_person;
		TextView deal_kilometers;

	}
}
