/*
 * Lists saved goods favorites and lets the user cancel one by tapping its icon. Each row shows
 * route, content, contact and a goods-type icon; the icon's listener calls the server through
 * DownData and reports only through the Handler given to the constructor. It sends what 11 with
 * arg1 0 before the request and arg1 1 on each failure, what 0 with arg1 set to the row position
 * after success, and what -1 with error text in obj. setList must be called before the list is
 * shown.
 */
package com.meldaria.freight.driver.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.ImageResourceUtils;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.Goods;

import java.util.List;

/**
 * 收藏界面自定义适配器
 */
public class FavoriteAdapter extends BaseAdapter {

	private Activity  context;
	private List<Goods> list;
	private Handler handler;
	
	public FavoriteAdapter(Activity context,Handler handler){
		this.context=context;
		this.handler=handler;
	}

	public void setList(List<Goods> list) {
		this.list = list;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Helper h;	
		if(convertView==null){
			h=new Helper();	
			convertView=LayoutInflater.from(context).inflate(R.layout.favorite_item, null);
			h.favorite_departure_place=(TextView) convertView.findViewById(R.id.favorite_departure_place); 
			h.favorite_info=(TextView) convertView.findViewById(R.id.favorite_info); 
			h.favorite_person=(TextView) convertView.findViewById(R.id.favorite_person); 
			h.favorite_icon=(ImageView) convertView.findViewById(R.id.favorite_img);
			h.goods_icon=(ImageView) convertView.findViewById(R.id.goods_icon);
			convertView.setTag(h);

		}else{
			h=(Helper) convertView.getTag();
		}

		// A null or empty destination leaves just "from-->", so the arrow always appears.
		if (list.get(position).getToPlace() != null && !"".equals(list.get(position).getToPlace())) {
			h.favorite_departure_place.setText(list.get(position).getFromPlace() + "-->" + list.get(position).getToPlace());
		} else {
			h.favorite_departure_place.setText(list.get(position).getFromPlace()+ "-->");
		}
		h.favorite_info.setText(list.get(position).getInfoContent());
		// Html.fromHtml renders the contact name in blue after the label.
		h.favorite_person.setText(Html.fromHtml("联系人：<font color='#3366FF'>" + list.get(position).getLinkMan() +"</font>"));
		//显示 货物类型下面的小图标
		ImageResourceUtils.setGoodsImage(h.goods_icon,list.get(position).getGoodsClass());

		// The listener is set again on every bind so the captured position matches the row now
		// shown, even in a recycled view.
		h.favorite_icon.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				//判断网络是否异常
				if (NetWorkUtils.isAvailable(context)) {
					handler.sendMessage(handler.obtainMessage(11, 0, 0));
					String userId = NetWorkUtils.getuserID(context);
					if(userId==null || "".equals(userId)){
						handler.sendMessage(handler.obtainMessage(11, 1, 1));
						Toast.makeText(context, "用户信息读取错误", Toast.LENGTH_SHORT).show();
						return;
					}
					//判断收藏是否存在,不存在时 则不执行
					if(!"0".equals(list.get(position).getFavoriteId())){
						//取消收藏
						String url = "http://www.freight-app.example/freight-driver/user/favorite/cancelFavorite.do?userId="+userId+"&favoriteId="+list.get(position).getFavoriteId()+"&accessToken=";
						DownData.instance().downDataGet(url, new DownData.onDownListener() {	
							@Override
							public void getValue(boolean flag, String data) {
								if(flag){
									//解析数据
									Gson  gson=new Gson();
									BackVo backVo=gson.fromJson(data, BackVo.class);

									// Code "0" is success; the server's favoriteId replaces the
									// row's value, so later taps check that value instead.
									if("0".equals(backVo.getCode())){
										list.get(position).setFavoriteId(backVo.getFavoriteId());
										handler.sendMessage(handler.obtainMessage(0, position, 1));

									}else{
										handler.sendMessage(handler.obtainMessage(11, 1, 1));
										Message msg = handler.obtainMessage();
										msg.what = -1;
										msg.obj = "对不起，取消收藏失败";
										handler.sendMessage(msg);
									}
								}else{
									// A failed download forwards data as the error text;
									// concatenating with "" turns a null into the text "null".
									handler.sendMessage(handler.obtainMessage(11, 1, 1));
									Message msg = handler.obtainMessage();
									msg.what = -1;
									msg.obj = data + "";
									handler.sendMessage(msg);
								}
							}
						});

					}

				} else {
					Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}
	class Helper{
		TextView favorite_departure_place;
		TextView favorite_info;
		TextView favorite_person;
		ImageView goods_icon;
		ImageView favorite_icon;
	}
}
