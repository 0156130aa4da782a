/*
 * Builds a popup with a title and a seven-column grid of plate entries shown through CarAdapter,
 * and hands item taps to the caller's listener. It spans the full width, wraps its height, and is
 * focusable and dismissible by an outside touch.
 */
package com.meldaria.freight.driver.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.adapter.CarAdapter;
import com.meldaria.freight.driver.vo.BaseData;

import java.util.List;

/**
 * 选择车牌省份简称的弹窗
 */
public class SelectCarPopupWindow extends PopupWindow {

	public SelectCarPopupWindow(Activity context, OnItemClickListener itemsOnClick,
			List<BaseData.carNo> list, String title) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.pop_select_grid, null);
		TextView titleView = (TextView) view.findViewById(R.id.pop_grid_title);
		titleView.setText(title);
		GridView grid = (GridView) view.findViewById(R.id.pop_grid);
		grid.setNumColumns(7);
		grid.setAdapter(new CarAdapter(context, list, 1));
		grid.setOnItemClickListener(itemsOnClick);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches to dismiss it, so a fully
		// transparent one is set.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}
}
