/*
 * Bottom pop-up of share targets. openShareWindow stores the text, inflates and wires the buttons,
 * dims the host activity and shows the window at the bottom. Any button press, cancel included,
 * first dismisses the pop-up, and the dismiss listener then restores full opacity. After that the
 * text goes to ShareUtils for the chosen target.
 */
package com.meldaria.freight.driver.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.ShareUtils;

/**
 * 底部分享弹窗：短信、微信、QQ、朋友圈
 */
public class SharePopupWindow extends PopupWindow implements View.OnClickListener {

	private Activity activity;
	private String content;

	public static SharePopupWindow instance(Activity activity) {
		return new SharePopupWindow(activity);
	}

	private SharePopupWindow(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public void openShareWindow(View parent, String content) {
		this.content = content;
		// Inflated fresh on each open, so every call gets new buttons bound to this instance.
		View view = LayoutInflater.from(activity).inflate(R.layout.pop_share, null);
		view.findViewById(R.id.share_pop_sms).setOnClickListener(this);
		view.findViewById(R.id.share_pop_wechat).setOnClickListener(this);
		view.findViewById(R.id.share_pop_qq).setOnClickListener(this);
		view.findViewById(R.id.share_pop_circle).setOnClickListener(this);
		view.findViewById(R.id.share_pop_cancel).setOnClickListener(this);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Undimming sits in the dismiss listener so it runs however the window closes: a button, a
		// tap outside or the back key.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		// Window alpha 0.6 dims the whole activity behind the pop-up until it is dismissed.
		backgroundAlpha(0.6f);
		showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void backgroundAlpha(float alpha) {
		// Changes the host activity window's attributes, not the pop-up's; they are set back on
		// the window for the change to take effect.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha;
		activity.getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// Cancel matches no case and so only dismisses; both WeChat-package targets pass true, so
		// a missing app leads to the system chooser.
		ShareUtils shareUtils = ShareUtils.instance(activity);
		switch (v.getId()) {
		case R.id.share_pop_sms:
			shareUtils.shareSMS(content);
			break;
		case R.id.share_pop_wechat:
			shareUtils.shareWechat(content, true);
			break;
		case R.id.share_pop_qq:
			shareUtils.shareQQ(content);
			break;
		case R.id.share_pop_circle:
			shareUtils.shareCircle(content, true);
			break;
		}
	}
}
