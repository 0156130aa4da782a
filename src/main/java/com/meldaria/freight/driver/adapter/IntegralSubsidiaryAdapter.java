/*
 * Shows score records as rows of item name, time and score value, each passed to setText as given
 * with no formatting. The list comes from the two-argument constructor or from setList. getCount
 * reads it directly, so one of them must supply it first.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.vo.ScoreRecsVo;

import java.util.List;

/**
 * 
 * 积分流水adapter
 */

public class IntegralSubsidiaryAdapter extends BaseAdapter {
	private List<ScoreRecsVo.ScoreRecs> list;
	private Context context;

	public IntegralSubsidiaryAdapter(List<ScoreRecsVo.ScoreRecs> list, Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	/**
	 * Leaves the list unset, so setList must follow before the adapter is used.
	 */
	public IntegralSubsidiaryAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setList(List<ScoreRecsVo.ScoreRecs> list) {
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
		vhelp v;
		// The three TextViews are found once and kept in a vhelp tag; recycled views skip the
		// lookups.
		if (convertView == null) {
			v = new vhelp();
			convertView = LayoutInflater.from(context).inflate(R.layout.integrasubsidiary_item, null);
			v.name = (TextView) convertView.findViewById(R.id.item_name);
			v.time = (TextView) convertView.findViewById(R.id.tiem);
			v.value = (TextView) convertView.findViewById(R.id.value);
			convertView.setTag(v);
		} else {
			v = (vhelp) convertView.getTag();
		}
		v.name.setText(list.get(position).getScoreItemName());
		v.time.setText(list.get(position).getGetScoreTime());
		v.value.setText(list.get(position).getScoreValue());

		return convertView;
	}

	class vhelp {

		TextView name, time, value;
	}
}
