/*
 * Picks a goods-category icon by exact string match on the class code. Null or any unmatched code,
 * such as "1" without the leading zero, falls back to the "other" icon.
 */
package com.meldaria.freight.driver.util;

import android.widget.ImageView;

import com.meldaria.freight.driver.R;

/**
 * 按货物类别显示图标
 */
public class ImageResourceUtils {

	/**
	 * @param goodsClass 货物类别：01 普货，02 重货，03 泡货，其它
	 */
	public static void setGoodsImage(ImageView imageView, String goodsClass) {
		if ("01".equals(goodsClass)) {
			imageView.setImageResource(R.drawable.goods_normal);
		} else if ("02".equals(goodsClass)) {
			imageView.setImageResource(R.drawable.goods_heavy);
		} else if ("03".equals(goodsClass)) {
			imageView.setImageResource(R.drawable.goods_light);
		} else {
			imageView.setImageResource(R.drawable.goods_other);
		}
	}
}
