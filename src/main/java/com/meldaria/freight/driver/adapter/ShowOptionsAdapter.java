/*
 * Binds a list of BackCars.source records into rows inflated from options_item, reusing recycled
 * rows through a HelperView holder stored as the view tag. setList supplies the data that getCount
 * and getView read. Each row shows info text, a status label, the distance and the elapsed time
 * since publishing. Tapping a row opens UpdateOptionsActivity with that record as the
 * "publish_again" extra.
 */
package com.meldaria.freight.driver.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.UpdateOptionsActivity;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.vo.BackCars;

import java.util.List;

public class ShowOptionsAdapter extends BaseAdapter {
	private List<BackCars.source> list;
	private Activity context;
	private ListView listview;

	public ShowOptionsAdapter(Activity context, ListView listview) {
		super();
		this.context = context;
		this.listview = listview;
	}

	/**
	 * The list must be set before the ListView asks for rows, because getCount and getView read it
	 * directly.
	 */
	public void setList(List<BackCars.source> list) {
		this.list = list;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HelperView helperView;

		// A fresh row is inflated and its child views are looked up once; recycled rows get the
		// holder back from their tag.
		if (convertView == null) {
			helperView = new HelperView();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.options_item, null);
			helperView.backcar_layout = (LinearLayout) convertView
					.findViewById(R.id.backcar_layout);
			helperView.backcar_info = (TextView) convertView
					.findViewById(R.id.backcar_info);
			helperView.back_state = (TextView) convertView
					.findViewById(R.id.back_state);
			helperView.backcar_kilometers = (TextView) convertView
					.findViewById(R.id.backcar_kilometers);
			helperView.backcar_time = (TextView) convertView
					.findViewById(R.id.backcar_time);
			convertView.setTag(helperView);
		} else {
			helperView = (HelperView) convertView.getTag();
		}
		helperView.backcar_info.setText(list.get(position).getInfoContent());
		// Only status "3" gets the first label; every other status gets the second.
		if (list.get(position).getStatus().equals("3")) {
			helperView.back_state.setText("已发布");
		} else {
			helperView.back_state.setText("已关闭");
		}
		helperView.backcar_kilometers.setText("共"
				+ list.get(position).getTransportDistance() + "公里");
		helperView.backcar_time.setText(DateUtils.daysBetween(list
				.get(position).getPublishTime()));
		// A new listener replaces any earlier one on a recycled row, so a tap always matches the
		// row's current position.
		helperView.backcar_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the list when the tap happens, so after setList the record at the same
				// position in the new list is sent.
				BackCars.source s = list.get(position);
				Intent intent = new Intent(context,
						UpdateOptionsActivity.class);
				intent.putExtra("publish_again", s);
				context.startActivity(intent);

			}
		});

		return convertView;
	}

	class HelperView {
		TextView backcar_info;
		TextView backcar_kilometers;
		TextView backcar_time;
		TextView back_state;
		LinearLayout backcar_layout;

	}

}
