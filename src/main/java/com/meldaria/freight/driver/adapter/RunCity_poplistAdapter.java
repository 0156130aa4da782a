/*
 * Feeds a list widget with CityVo.City entries and shows each entry's district name in one text
 * view. The caller supplies the data with setList and the highlighted row with setSelect. getView
 * reuses recycled rows through a tag holder and paints the selected row with its own background
 * and text colour, and every other row plain.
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
 * 常跑城市弹窗 省份列表
 */
public class RunCity_poplistAdapter extends BaseAdapter {
	private Context context;
	private List<CityVo.City> list;
	/**
	 * Position of the highlighted row. -1 matches no position, so no row is highlighted until
	 * setSelect is called.
	 */
	private int select = -1;// 选中的一项

	public RunCity_poplistAdapter(Context context) {
		this.context = context;
	}

	public void setList(List<CityVo.City> list) {
		this.list = list;
	}

	public void setSelect(int select) {
		this.select = select;
	}

	@Override
	public int getCount() {
		// list is only assigned by setList, so setList must run before the widget asks for a
		// count.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Helper h;
		if (convertView == null) {
			h = new Helper();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_run_city, parent, false);
			h.name = (TextView) convertView.findViewById(R.id.run_city_name);
			convertView.setTag(h);
		}
		// The holder is read back for new and recycled rows alike. Recycled rows keep their last
		// colours, which is why both branches below set the background and the text colour.
		h = (Helper) convertView.getTag();
		h.name.setText(list.get(position).getDistName());
		// Only the position given to setSelect is highlighted. Changing the selection needs a
		// redraw of the list to show up.
		if (position == select) {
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
