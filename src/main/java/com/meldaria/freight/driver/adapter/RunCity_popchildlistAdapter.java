/*
 * Adapts a list of CityVo.City for a popup, putting one extra row labelled allName before the
 * cities, so city i appears at adapter position i + 1. select indexes the city list, not adapter
 * positions, and getView gives the matching row the selected background and orange text.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.vo.CityVo;

import java.util.List;

/**
 * 常跑城市弹窗 市、区县列表，第一项为整个上一级（如"全省"）
 */
public class RunCity_popchildlistAdapter extends BaseAdapter {
	private Context context;
	private List<CityVo.City> list;
	private String allName;
	/**
	 * -1 means no city highlighted; the allName row at position 0 can never be highlighted because
	 * getView also requires select >= 0.
	 */
	private int select = -1;// 选中的城市（不含第一项）

	public RunCity_popchildlistAdapter(Context context, String allName) {
		this.context = context;
		this.allName = allName;
	}

	public void setList(List<CityVo.City> list) {
		this.list = list;
	}

	public void setSelect(int select) {
		this.select = select;
	}

	@Override
	public int getCount() {
		// An empty list gives 0 rows, hiding the allName row too; 3 cities give 4 rows. setList
		// must run before the list view queries the count.
		if (list.size() == 0) {
			return 0;
		}
		return list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the allName row and has no item; position n returns city n - 1.
		if (position == 0) {
			return null;
		}
		return list.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Helper h;
		if (convertView == null) {
			h = new Helper();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_run_city, parent, false);
			h.name = (TextView) convertView.findViewById(R.id.run_city_name);
			convertView.setTag(h);
		}
		// New and recycled views both get their holder from the tag, and both colour branches set
		// every attribute because recycled views keep old colours.
		h = (Helper) convertView.getTag();
		if (position == 0) {
			h.name.setText(allName);
		} else {
			h.name.setText(list.get(position - 1).getDistName());
		}
		// For example select 2 highlights adapter position 3.
		if (position - 1 == select && select >= 0) {
			h.name.setBackgroundResource(R.color.widget_city_selected);
			h.name.setTextColor(context.getResources().getColor(R.color.widget_orange));
		} else {
			h.name.setBackgroundResource(R.color.widget_white);
			h.name.setTextColor(context.getResources().getColor(R.color.widget_text));
		}
		return convertView;
	}

	class Helper {
		TextView name;
	}
}
