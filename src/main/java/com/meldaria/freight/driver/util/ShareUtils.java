/*
 * Sends a piece of text out through the system's share paths: an SMS compose screen, a plain-text
 * send aimed at one of two app packages, or a timeline screen inside one of them. Each public
 * method builds an Intent, checks that some installed activity can handle it, and starts it. When
 * nothing matches, send either opens the system chooser with a fresh untargeted text intent or
 * shows a short toast, depending on the chooser flag.
 */
package com.meldaria.freight.driver.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.meldaria.freight.driver.R;

/**
 * 用系统分享把文字发到短信、微信、QQ、朋友圈
 */
public class ShareUtils {

	private static final String WECHAT_PACKAGE = "com.tencent.mm";
	private static final String WECHAT_TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	private Activity activity;

	public static ShareUtils instance(Activity activity) {
		return new ShareUtils(activity);
	}

	private ShareUtils(Activity activity) {
		this.activity = activity;
	}

	public void shareSMS(String content) {
		// The smsto: URI carries no number, so the compose screen opens with only the body filled
		// in from the sms_body extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", content);
		if (canResolve(intent)) {
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, R.string.share_no_sms, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param chooser 未装微信时是否改用系统分享
	 */
	public void shareWechat(String content, boolean chooser) {
		Intent intent = textIntent(content);
		intent.setPackage(WECHAT_PACKAGE);
		send(intent, content, chooser, R.string.share_no_wechat);
	}

	public void shareQQ(String content) {
		Intent intent = textIntent(content);
		intent.setPackage(QQ_PACKAGE);
		// chooser is fixed to true here, so when QQ_PACKAGE is not installed the user gets the
		// chooser rather than the share_no_qq toast.
		send(intent, content, true, R.string.share_no_qq);
	}

	/**
	 * @param chooser 未装微信时是否改用系统分享
	 */
	public void shareCircle(String content, boolean chooser) {
		Intent intent = textIntent(content);
		// Tries the explicit timeline activity first; if it does not resolve, the component is
		// cleared and only the package is kept, so the text goes to whatever send screen that
		// package offers.
		intent.setComponent(new ComponentName(WECHAT_PACKAGE, WECHAT_TIMELINE));
		if (!canResolve(intent)) {
			intent.setComponent(null);
			intent.setPackage(WECHAT_PACKAGE);
		}
		send(intent, content, chooser, R.string.share_no_wechat);
	}

	private Intent textIntent(String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		return intent;
	}

	private boolean canResolve(Intent intent) {
		// Flags 0 means no extra filtering; a null result means no installed activity matches the
		// intent's action, type, data and package or component.
		return activity.getPackageManager().resolveActivity(intent, 0) != null;
	}

	private void send(Intent intent, String content, boolean chooser, int notInstalled) {
		if (canResolve(intent)) {
			activity.startActivity(intent);
		} else if (chooser) {
			// The chooser wraps a new intent from textIntent instead of the targeted one, so the
			// package restriction is dropped and every app that takes plain text is offered.
			activity.startActivity(Intent.createChooser(textIntent(content),
					activity.getString(R.string.share_chooser)));
		} else {
			Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show();
		}
	}
}
