/*
 * Shows a titled grid of car-type entries in a popup and hands item taps to the caller's listener.
 * The shorter constructor defaults to full width and wrapped height, and passes everything to the
 * longer one. That constructor inflates the shared grid layout and fills it through the nested
 * adapter. The list's element type is a wildcard bounded by BaseData.carType, so lists of subtypes
 * such as car lengths are accepted.
 */
package com.meldaria.freight.driver.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.vo.BaseData;

import java.util.List;

/**
 * 选择车型的弹窗
 */
public class SelectCarTypePopupWindow extends PopupWindow {

	public SelectCarTypePopupWindow(Activity context, OnItemClickListener itemsOnClick,
			List<? extends BaseData.carType> list, String title) {
		this(context, itemsOnClick, list, title, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public SelectCarTypePopupWindow(Activity context, OnItemClickListener itemsOnClick,
			List<? extends BaseData.carType> list, String title, int width, int height) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.pop_select_grid, null);
		TextView titleView = (TextView) view.findViewById(R.id.pop_grid_title);
		titleView.setText(title);
		GridView grid = (GridView) view.findViewById(R.id.pop_grid);
		grid.setAdapter(new ItemAdapter(context, list));
		grid.setOnItemClickListener(itemsOnClick);
		setContentView(view);
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setOutsideTouchable(true);
		// A transparent background drawable is set so that touches outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	/**
	 * Keeps the caller's list as given; the item id is the position, and each cell shows
	 * getValName of the entry at that position.
	 */
	static class ItemAdapter extends BaseAdapter {
		private Activity context;
		private List<? extends BaseData.carType> list;

		ItemAdapter(Activity context, List<? extends BaseData.carType> list) {
			this.context = context;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused, and item_pop_grid is inflated only for new cells.
			// The text is set every time because a recycled cell still holds the value of the item
			// it last showed.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_pop_grid, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.pop_grid_text);
			name.setText(list.get(position).getValName());
			return convertView;
		}
	}
}
