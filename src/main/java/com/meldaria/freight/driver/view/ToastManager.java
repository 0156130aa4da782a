/*
 * Static pass-through to Toast.makeText that returns the toast without showing it; the caller
 * still calls show.
 */
package com.meldaria.freight.driver.view;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 */
public class ToastManager {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
