/*
 * Binds a list of ShipperWaybill records to rows of the waybi_my_item layout: route, vehicle type
 * and length, goods name with weight, and freight price. Each of these fields shows a Chinese
 * "unknown" text when the record's value is missing. setList must be called before the list view
 * asks for the count, because getCount and getView read the list directly. Tapping a row's
 * grab_single_icon posts a task to the supplied Handler, and that task opens a phone dialog for
 * the row's sender mobile.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.util.ImageResourceUtils;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.vo.ShipperWaybill;

import java.util.List;

public class WaybillShipperAdapter extends BaseAdapter{

	/**
	 * Set only through setList and read by position on every bind; it stays null until setList is
	 * called.
	 */
	private List<ShipperWaybill> list;
	private Context context;
	
	/**
	 * The click runnable is posted here, so the dialog opens on this handler's thread rather than
	 * inside the click callback.
	 */
	private Handler handler;
	
	public WaybillShipperAdapter(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Only swaps the reference; the adapter does not refresh itself, so callers must notify the
	 * list view after changing data.
	 */
	public void setList(List<ShipperWaybill> list) {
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
		
		// View-holder pattern: a row is inflated and its views are looked up only when no recycled
		// view is passed in. The Helper stored as the tag lets later binds skip findViewById.
		if(convertView == null) {
			Helper helper = new Helper();
			convertView = LayoutInflater.from(context).inflate(R.layout.waybi_my_item, null);
			
			helper.goods_departure_place = (TextView) convertView.findViewById(R.id.goods_departure_place);
			helper.goods_aim_place = (TextView) convertView.findViewById(R.id.goods_aim_place);
			helper.goods_info_kind = (TextView) convertView.findViewById(R.id.goods_info_kind);
			helper.goods_info_length = (TextView) convertView.findViewById(R.id.goods_info_length);
			helper.goods_info_weight = (TextView) convertView.findViewById(R.id.goods_info_weight);
			helper.goods_info_date = (TextView) convertView.findViewById(R.id.goods_info_date);
			helper.grab_single_icon= (ImageView) convertView.findViewById(R.id.grab_single_icon);
			helper.goods_icon = (ImageView) convertView.findViewById(R.id.goods_icon);
			
			convertView.setTag(helper);
		}
		
		Helper helper = (Helper) convertView.getTag();
		
		ImageResourceUtils.setGoodsImage(helper.goods_icon,list.get(position).getGoodsClass());
		
		helper.goods_departure_place.setText(list.get(position).getFromPlace());
		helper.goods_aim_place.setText(list.get(position).getToPlace());
		
		// Null and empty are both treated as missing. For example, a carType of "" shows 车型不详
		// instead of a blank field.
		if(list.get(position).getCarType() != null && !"".equals(list.get(position).getCarType())){
			String kind = list.get(position).getCarType();
			helper.goods_info_kind.setText(kind);
		}else{
			helper.goods_info_kind.setText("车型不详");
		}
		
		if(list.get(position).getCarLength() != null && !"".equals(list.get(position).getCarLength())){
			String length = list.get(position).getCarLength();
			helper.goods_info_length.setText(length);
		}else{
			helper.goods_info_length.setText("车长不详");
		}
		
		// Builds "goods name | weight". A missing name becomes 货物名称不详, and the weight part is
		// whatever setInfoToPoint returns for the weight, its unit and the 载重不详 placeholder.
		StringBuffer sb = new StringBuffer();
	
		if(list.get(position).getGoodsName() != null && !"".equals(list.get(position).getGoodsName())){
			sb.append(list.get(position).getGoodsName());
			sb.append(" | ");
		}else{
			sb.append("货物名称不详");
			sb.append(" | ");
		}
		String wei = list.get(position).getWeight();
		String weightUnit = list.get(position).getWeightUnit();		
		wei = NetWorkUtils.setInfoToPoint(wei, "载重不详",weightUnit);
		sb.append(wei);
		helper.goods_info_weight.setText(sb.toString());
		
		
		String price = list.get(position).getPrice();
		price = NetWorkUtils.setInfoToPoint(price);
		
		// After formatting, a price that is null, empty, the text "null" or 面议 shows 价格面议. For
		// example, a formatted price of 120 with unit 吨 shows "运价：120元/吨", and with no unit it
		// shows "运价：120元".
		if(price != null && !"".equals(price) && !"null".equals(price) && !"面议".equals(price)){
			if(list.get(position).getPriceUnit() != null && !"".equals(list.get(position).getPriceUnit()) && !"null".equals(list.get(position).getPriceUnit())){
				helper.goods_info_date.setText("运价："+ price +"元/"+ list.get(position).getPriceUnit());
			}else{
				helper.goods_info_date.setText("运价："+ price + "元");
			}
		}else {
			helper.goods_info_date.setText("价格面议");
		}
		

		// The listener is set again on every bind, so a recycled row's icon uses the position it
		// currently shows; position is final so the inner classes can capture it.
		helper.grab_single_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						DialogHint.showMobileDialog(context,list.get(position).getSendGoodsMobile());
					}
				});
			}
		});
		
		
		return convertView;
	}

	class Helper {
		TextView goods_departure_place;
		TextView goods_aim_place;
		TextView goods_info_kind;
		TextView goods_info_length;
		TextView goods_info_weight;
		TextView goods_info_date;
		TextView goods_info_time;
		
		ImageView goods_icon;
		ImageView grab_single_icon;
	}
	

}
