/*
 * Shows one indicator dot per page in a horizontal row and highlights the current page. init
 * rebuilds the dots and must run before callback, which swaps drawables by child index.
 */
package com.meldaria.freight.driver.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldaria.freight.driver.R;

/**
 * 广告轮播下方的页码小点
 */
public class PageControlView extends LinearLayout {

	public PageControlView(Context context) {
		super(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 按页数生成小点
	 */
	public void init(Context context, int count) {
		removeAllViews();
		// Dots are 8dp square with 4dp of margin on each side; at density 2 that is 16px dots with
		// 8px margins.
		int size = (int) (8 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			ImageView point = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.leftMargin = size / 2;
			lp.rightMargin = size / 2;
			point.setLayoutParams(lp);
			point.setImageResource(R.drawable.page_indicator_unfocused);
			addView(point);
		}
		// With a single page or none, the row is hidden.
		setVisibility(count > 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 选中当前页的小点
	 */
	public void callback(int index) {
		// An index outside 0..count-1 leaves every dot unfocused.
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == index
					? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused);
		}
	}
}
