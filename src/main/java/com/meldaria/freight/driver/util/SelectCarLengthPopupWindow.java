/*
 * Reuses the car-type grid popup for car lengths. Both constructors pass straight to
 * SelectCarTypePopupWindow, so the list is accepted only while BaseData.carLength is a subtype of
 * BaseData.carType, whose getValName supplies each cell's text.
 */
package com.meldaria.freight.driver.util;

import android.app.Activity;
import android.widget.AdapterView.OnItemClickListener;

import com.meldaria.freight.driver.vo.BaseData;

import java.util.List;

/**
 * 选择车长的弹窗：与选择车型的弹窗相同
 */
public class SelectCarLengthPopupWindow extends SelectCarTypePopupWindow {

	public SelectCarLengthPopupWindow(Activity context, OnItemClickListener itemsOnClick,
			List<BaseData.carLength> list, String title) {
		super(context, itemsOnClick, list, title);
	}

	public SelectCarLengthPopupWindow(Activity context, OnItemClickListener itemsOnClick,
			List<BaseData.carLength> list, String title, int width, int height) {
		super(context, itemsOnClick, list, title, width, height);
	}
}
