/*
 * Lists trade records as rows of name, formatted trade time, a status label and a signed amount.
 * The sign comes from the type given to the constructor. setList must be called before the list is
 * shown, since getCount reads the list directly.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.vo.TradeVo;

import java.util.List;

/**
 * 
 *			收益详情的adapter
 */
public class IncomeDetailsAdapter extends BaseAdapter {
	private Context context;
	/**
	 * "1" puts + before each amount and "2" puts -; any other value leaves the amount text the
	 * recycled view already had.
	 */
	private String type;
	private List<TradeVo.Trade> list;


	public IncomeDetailsAdapter(Context context, String type) {
		this.context = context;
		this.type = type;
	}

	public void setList(List<TradeVo.Trade> list) {
	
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

		incomehelp v;

		// The row's TextViews are looked up once and kept in an incomehelp tag; recycled views
		// take it back from the tag.
		if (convertView == null) {
			v = new incomehelp();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_integrasubsidiary, null);
			v.name = (TextView) convertView.findViewById(R.id.item_name);
			v.time = (TextView) convertView.findViewById(R.id.tiem);
			v.value = (TextView) convertView.findViewById(R.id.value);
			v.state=(TextView)convertView.findViewById(R.id.income_state);
			v.income_value=(TextView)convertView.findViewById(R.id.income_value);
			convertView.setTag(v);
		} else {
			v = (incomehelp) convertView.getTag();
		}
		v.name.setText(list.get(position).getTradeName());
		v.time.setText(DateUtils.getDateToString(list.get(position).getTradeTime()));
		
		// Visibility is set again on every bind because a recycled view may come from any row; the
		// plain value field stays hidden in this list.
		v.state.setVisibility(View.VISIBLE);
		v.income_value.setVisibility(View.VISIBLE);
		v.value.setVisibility(View.GONE);
		String status = list.get(position).getTradeStatus();
		// Status codes: 1 failed, 2 succeeded, 3 processing. A null or other status clears the text.
		v.state.setText("");
		if(status!=null){
		if("1".equals(status)){
			v.state.setText("交易失败");
		}else if("2".equals(status)){
			v.state.setText("交易成功");
		}else if("3".equals(status)){
			v.state.setText("交易处理中");
		}
		}
		// For example, with type "1" and a trade money of 50.00 the amount reads +50.00.
		if("1".equals(type)){
			v.income_value.setText("+"+list.get(position).getTradeMoney());
		}else if("2".equals(type)){
			v.income_value.setText("-"+list.get(position).getTradeMoney());
		}
		
		

		return convertView;
	}

	class incomehelp {
		TextView name, time, value,state,income_value;
	}

}
