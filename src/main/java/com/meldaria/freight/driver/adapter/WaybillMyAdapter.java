/*
 * Fills waybi_my_item rows from MyWayBill entries with the waybill number, distance, info text, a
 * formatted publish time and an HTML-rendered contact name. Child views are cached in a Helper
 * tag.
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
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.vo.MyWayBill;

import java.util.List;

public class WaybillMyAdapter extends BaseAdapter {
	private Context context;
	private Handler handler;
	/**
	 * Kept by reference. getCount reads it without a null check, so setList must come first.
	 */
	private List<MyWayBill> list;

	public WaybillMyAdapter(Context context, Handler handler) {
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
		// Returns the real MyWayBill at that position, and getItemId uses the position as the id.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		Helper helper;
		// Inflation and view lookup happen only when there is no recycled row to reuse.
		if (view == null) {
			helper = new Helper();
			view = LayoutInflater.from(context).inflate(
					R.layout.waybi_my_item, null);
			helper.goods_waybillNo = (TextView) view
					.findViewById(R.id.goods_waybillNo);
			helper.goods_time = (TextView) view.findViewById(R.id.goods_time);
			helper.goods_info = (TextView) view.findViewById(R.id.goods_info);
			helper.goods_person = (TextView) view.findViewById(R.id.goods_person);
			helper.goods_kilometers = (TextView) view
					.findViewById(R.id.goods_kilometers);
			view.setTag(helper);
		}
		// Taken from the tag on both paths; a newly inflated view already holds the helper stored
		// just above.
		helper = (Helper) view.getTag();
		helper.goods_kilometers.setText("共" + list.get(position).getDistance() + "公里");
		helper.goods_waybillNo.setText("单号：" + list.get(position).getWaybillNo());
		helper.goods_info.setText(list.get(position).getInfoContent());
		// DateUtils.getDateToString formats the raw publish time for display.
		helper.goods_time.setText(DateUtils.getDateToString(list.get(position).getPublishTime()));
		// The empty-string concatenation makes a null linkman show as "null" instead of throwing,
		// and fromHtml renders any markup it contains.
		helper.goods_person.setText(Html.fromHtml(list.get(position).getLinkman()+""));
		
		return view;
	}

	class Helper {

		TextView goods_waybillNo;
		TextView goods_info;
		TextView goods_time;
		TextView goods_person;
		TextView goods_kilometers;

	}
}
