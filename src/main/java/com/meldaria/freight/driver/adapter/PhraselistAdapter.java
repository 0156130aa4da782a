/*
 * Shows each common phrase's name in a one-TextView row, reusing a city-list row layout and
 * setting its own text colour and size. The list is fixed when the adapter is built.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.vo.BaseData;

import java.util.List;

/*
 *	常用语录adapter
 * 
 * 
 */
public class PhraselistAdapter extends BaseAdapter {
	private List<BaseData.WholeInfo> list;

	private Context context;

	public PhraselistAdapter(Context context, List<BaseData.WholeInfo> list) {
		super();
		this.context = context;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		viewh v;
		// The TextView is cached in a viewh tag the first time the row is inflated.
		if (convertView == null) {
			v = new viewh();
			convertView = LayoutInflater.from(context).inflate(R.layout.runcitypop_item, null);

			v.fulVal = (TextView) convertView.findViewById(R.id.runcity_pop_cityname);
			convertView.setTag(v);
		} else {

			v = (viewh) convertView.getTag();
		}
		v.fulVal.setText(list.get(position).getValName());
		// Colour and size are set on every bind, so recycled rows get them too; setTextSize(15) is
		// in scaled pixels.
		v.fulVal.setTextColor(context.getResources().getColor(R.color.phrasetext));
		v.fulVal.setTextSize(15);
		return convertView;
	}

	class viewh {

		TextView fulVal;

	}

}
