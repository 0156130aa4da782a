/*
 * Adapts a list of BaseData.carNo entries to rows, showing each entry's getDataName in textView1.
 * The field i picks the row layout for the whole adapter: 0, the default from the two-argument
 * constructor, inflates popup_item and any other value car_city_item.
 */
package com.meldaria.freight.driver.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.vo.BaseData;

import java.util.List;

/**
 * 专门处理车牌号码的 自定义适配器
 */
public class CarAdapter extends BaseAdapter {

	Activity  context;
	int i;
	List<BaseData.carNo> list;
	
	public CarAdapter(Activity context,List<BaseData.carNo> list){
		this.context=context;
		this.list=list;
	}
	public CarAdapter(Activity context,List<BaseData.carNo> list,int i){
		this.context=context;
		this.list=list;
		this.i=i;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Helper h=null;	
		// Rows are inflated only when no recycled view is offered; the holder kept in the tag
		// avoids repeated findViewById calls.
		if(convertView==null){
			h=new Helper();	
			if(i==0){
				convertView=LayoutInflater.from(context).inflate(R.layout.popup_item, null);
			}else{
				convertView=LayoutInflater.from(context).inflate(R.layout.car_city_item, null);
			}
			h.carName=(TextView) convertView.findViewById(R.id.textView1); 
			convertView.setTag(h);
		}
		h=(Helper) convertView.getTag();		
		h.carName.setText(list.get(position).getDataName());	
		return convertView;
	}	
	class Helper{
		TextView carName;
	}
}
