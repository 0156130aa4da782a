/*
 * Adapts city entries to rows showing getDistName, with at most one row highlighted. setList must
 * be called before the adapter is shown, since getCount reads the list.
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
 * 城市列表的 自定义适配器
 */
public class CityAdapter extends BaseAdapter {
	private List<CityVo.City> list;
	private Context	context;
	/**
	 * Position of the highlighted row; -1 or any other negative value highlights nothing.
	 */
	private int select=-1;//哪一项高亮显示

	public CityAdapter(Context context) {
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
		Helper h = null;
		if (convertView == null) {
			h = new Helper();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_city, null);
			h.cityName = (TextView) convertView.findViewById(R.id.city_name);
			convertView.setTag(h);
		}
		h = (Helper) convertView.getTag();
		h.cityName.setText(list.get(position).getDistName());
		// The else branch resets recycled rows: with select 2, a view that showed position 2 and
		// is reused for position 7 goes back to the plain background.
		if(select>=0 && select==position){
			h.cityName.setBackgroundResource(R.color.city_orange);
		}else{
			h.cityName.setBackgroundResource(R.color.write);
		}
		return convertView;
	}

	class Helper {
		TextView cityName;
	}
}
