/*
 * Builds a fixed grid of service tiles, each pairing an icon from ids with the title at the same
 * index. The cell count comes from ids, not titles, so titles needs at least as many entries as
 * ids.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaria.freight.driver.R;

import java.util.List;

// 服务区域adapter
public class ServiceAdapter extends BaseAdapter {
	/**
	 * Nine icons, the last two using the same drawable; their order sets the order of the tiles.
	 */
	private int[] ids = new int[] { R.drawable.serve01, R.drawable.serve02, R.drawable.serve03, R.drawable.serve04, R.drawable.serve05, R.drawable.serve06,
			R.drawable.serve07,R.drawable.serve,R.drawable.serve };

	private Context context;
	private List<String> titles;

	public ServiceAdapter(Context context, List<String> titles) {
		this.context = context;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		// For example, nine icons give nine cells, so titles must hold positions 0 to 8.
		return ids.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the drawable resource id, boxed as an Integer.
		return ids[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHelper helper;
		if (convertView == null) {
			helper = new ViewHelper();
			convertView = LayoutInflater.from(context).inflate(R.layout.service_item, null);
			helper.service_image = (ImageView) convertView.findViewById(R.id.service_image);
			helper.service_title = (TextView) convertView.findViewById(R.id.service_title);
			convertView.setTag(helper);
		} else {
			helper = (ViewHelper) convertView.getTag();
		}
		helper.service_image.setImageResource(ids[position]);
		helper.service_title.setText(titles.get(position));
		return convertView;
	}

	class ViewHelper {
		ImageView service_image;
		TextView service_title;
	}
}
