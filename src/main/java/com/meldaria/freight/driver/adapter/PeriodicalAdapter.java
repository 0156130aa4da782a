package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.Periodical;

import java.util.ArrayList;
import java.util.List;

//期刊pagetadapter
public class PeriodicalAdapter extends PagerAdapter {
	private Context context;

	private List<View> viewList = new ArrayList<View>();
	private List<Periodical> list;
	public PeriodicalAdapter(Context context) {
		this.context = context;		
		// Adds one banner page at construction, so the pager has a page even before any data
		// arrives.
		getView();
		
	}
	

	public void setList(List<Periodical> lists) {

		this.list = lists;
		
		// indexNo is a 1-based slot: an item with "3" is swapped into index 2. The item that comes
		// to i in its place is placed in turn, unless it has the same index. Each value must
		// parse and lie in 1..size, or this throws. The loop stops at the first item without one.
		for (int i =0 ;i<list.size();i++ ) {//排序
			
			if(list.get(i).getIndexNo()!=null){
				
				int num=Integer.parseInt(list.get(i).getIndexNo())-1;
				Periodical temp=list.get(i);
			
				list.set(i,list.get(num));
				list.set(num,temp);
				if (num > i && !temp.getIndexNo().equals(list.get(i).getIndexNo())) {
					i--;
				}
				
			}else{
				break;
			}		
		}
		if (list.size() > 0) {
			viewList.clear();
		}
		for (Periodical periodical : list) {
			ImageView img = getView();
			DownData.instance().downImage(context, img, periodical.getPeriodicalImg(), R.drawable.banner, null);
		}
	}
	
	

	private ImageView getView() {

			View view = LayoutInflater.from(context).inflate(R.layout.periodical_item, null);
			ImageView img=(ImageView)view.findViewById(R.id.periodical_image);
			img.setImageResource(R.drawable.banner);
			viewList.add(view);
			return img;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(viewList.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		container.addView(viewList.get(position));

		return viewList.get(position);
	}
}
