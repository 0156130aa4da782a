/*
 * Shows gift exchange records, one row each with gift name, score spent, exchange time and a gift
 * picture loaded through DownData. The list comes from the first constructor or from setList, and
 * one of them must supply it before the adapter is shown, because getCount reads it. getItem
 * returns null and getItemId 0, so callers read row data from the list directly.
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
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.ScoreExchangeRec;

import java.util.List;

/**
 * 兑换记录自定义适配器
 */
public class ForRecordAdapter extends BaseAdapter {
	private List<ScoreExchangeRec.ExchangeRec> list;
	private Context context;

	public ForRecordAdapter(List<ScoreExchangeRec.ExchangeRec> list,Context context) {
		this.list = list;
		this.context=context;
	}
	
	public ForRecordAdapter(Context context) {
		this.context=context;
	}

	public void setList(List<ScoreExchangeRec.ExchangeRec> list) {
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
		rechelp rh;
		if (convertView == null) {
			rh = new rechelp();
			convertView = LayoutInflater.from(context).inflate(R.layout.integral_record_item, null);
			rh.img = (ImageView) convertView.findViewById(R.id.record_kind_img);
			rh.name = (TextView) convertView.findViewById(R.id.record_kind_name);
			rh.sroce = (TextView) convertView.findViewById(R.id.record_kind_needsroce);
			rh.time = (TextView) convertView.findViewById(R.id.record_time);
			convertView.setTag(rh);
		} else {
			rh = (rechelp) convertView.getTag();
		}
		rh.name.setText(list.get(position).getGiftName());
		rh.sroce.setText(list.get(position).getExchangeScore());
		rh.time.setText(list.get(position).getExchangeTime());
		
		 String imgid = list.get(position).getGiftImg();
		 // The view is tagged with the image id before the download starts, so a recycled view's
		 // tag always names the image of the row it now shows.
		 rh.img.setTag(imgid);
		 DownData.instance().downImage(context, rh.img,imgid, R.drawable.img_photo,null);
		return convertView;
	}

	class rechelp {
		ImageView img;
		TextView name;
		TextView sroce;
		TextView time;
	}
}
