/*
 * Shows a bottom popup with take-photo, pick-photo and cancel buttons. The two photo buttons share
 * the caller's listener, which tells them apart through the clicked view, while cancel only
 * dismisses the popup. It spans the full width, wraps its height, and is focusable and dismissible
 * by an outside touch over a transparent background.
 */
package com.meldaria.freight.driver.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.meldaria.freight.driver.R;

/**
 * 拍照/从相册选择 的底部弹窗
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.pop_select_pic, null);
		Button takePhoto = (Button) view.findViewById(R.id.btn_take_photo);
		Button pickPhoto = (Button) view.findViewById(R.id.btn_pick_photo);
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);
		takePhoto.setOnClickListener(itemsOnClick);
		pickPhoto.setOnClickListener(itemsOnClick);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the popup and does not reach the caller's listener.
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}
}
