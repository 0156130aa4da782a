/*
 * A Dialog with a theme chosen by the caller, whose content comes from either a view or a layout
 * resource. Both setView overloads only forward to setContentView.
 */
package com.meldaria.freight.driver.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 自定义样式的对话框(加载框、提示框)
 */
public class LoadDialog extends Dialog {

	public LoadDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 设置对话框的内容
	 */
	public void setView(View view) {
		setContentView(view);
	}

	/**
	 * 设置对话框的布局
	 */
	public void setView(int layoutResID) {
		setContentView(layoutResID);
	}
}
