/*
 * Support-library ViewPager subclass that adds nothing beyond its two constructors, so layouts can
 * name this class.
 */
package com.meldaria.freight.driver.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 应用内使用的ViewPager(首页广告轮播、运单页)
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
