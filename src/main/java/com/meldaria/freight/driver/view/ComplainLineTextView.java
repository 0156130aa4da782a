/*
 * Fills a wrapping row container with one TextView per reason item and keeps at most one of them
 * highlighted. Tapping an item returns the previous one to the normal look, highlights the tapped
 * one and reports its name and code to the listener. init can be called again to replace all
 * items, and it clears the selection.
 */
package com.meldaria.freight.driver.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.NewlineViewGroup;
import com.meldaria.freight.driver.vo.BaseData;

import java.util.List;

/**
 * 投诉原因：一行行排开的文字项，点中一项即选中它
 */
public class ComplainLineTextView extends NewlineViewGroup {

	private OnChildViewClickListener listener;
	/**
	 * The highlighted item, or null before any tap and after each init.
	 */
	private TextView selected;

	public interface OnChildViewClickListener {
		void onClick(String value, String code);
	}

	public ComplainLineTextView(Context context) {
		super(context);
	}

	public ComplainLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChildViewClickLiner(OnChildViewClickListener listener) {
		this.listener = listener;
	}

	public void init(Activity activity, List<BaseData.WholeInfo> list) {
		removeAllViews();
		selected = null;
		// 12 dp across and 6 dp down, converted to pixels for this display; at a density of 2.0
		// that is 24 and 12 pixels.
		int padH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				activity.getResources().getDisplayMetrics());
		int padV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				activity.getResources().getDisplayMetrics());
		for (final BaseData.WholeInfo info : list) {
			// info and text are final so each click listener captures its own item.
			final TextView text = new TextView(activity);
			text.setText(info.getValName());
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			text.setGravity(Gravity.CENTER);
			text.setPadding(padH, padV, padH, padV);
			setNormal(text);
			text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selected != null) {
						setNormal(selected);
					}
					selected = text;
					text.setBackgroundResource(R.drawable.widget_item_selected);
					text.setTextColor(getResources().getColor(R.color.widget_orange));
					// The listener is read at click time, so one set after init is still used.
					if (listener != null) {
						listener.onClick(info.getValName(), info.getValCode());
					}
				}
			});
			addView(text);
		}
	}

	private void setNormal(TextView text) {
		text.setBackgroundResource(R.drawable.widget_item_border);
		text.setTextColor(getResources().getColor(R.color.widget_text));
	}
}
