/*
 * Shows the driver's profile page. Name, auth state, balance, points and counts come from the
 * "userinfo" shared preferences when logged in; otherwise the page shows zeros and a login link.
 * setUserInfo runs on every resume and again when the LOGINBACK broadcast arrives, through a
 * receiver registered in onCreateView and unregistered in onDetach. All clicks go through one
 * onClick: share, settings and closing the shipper waybill panel work without login, and the other
 * entries first check login. The shipper waybill panel hides the scroll content and shows a child
 * fragment container in its place.
 */
package com.meldaria.freight.driver.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldaria.freight.driver.ApproveActivity;
import com.meldaria.freight.driver.BackhaulActivity;
import com.meldaria.freight.driver.IntegralShopActivity;
import com.meldaria.freight.driver.LoginActivity;
import com.meldaria.freight.driver.MoeyActivity;
import com.meldaria.freight.driver.PersonalinfoActivity;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.SettingActivity;
import com.meldaria.freight.driver.ShareActivity;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.util.down.DownData;

/**
 * 我的页面
 */
public class My_fragment extends Fragment implements View.OnClickListener {

	private Context context;

	private ScrollView my_content;
	private LinearLayout my_head_layout;// 个人信息
	private ImageView my_head;// 头像
	private TextView my_name;
	private TextView my_account;
	private TextView my_auth;// 认证状态
	private TextView my_login;// 登录/注册
	private TextView my_money;// 余额
	private TextView my_score;// 积分
	private TextView my_car_count;// 车辆
	private TextView my_source_count;// 车源
	private TextView my_favorite_count;// 收藏

	/**
	 * Each of these rows opens one screen or panel; the login rule for them is applied in onClick.
	 */
	private RelativeLayout my_approve, my_moey, my_integral, my_backhaul,
			my_shipper, my_share, my_setting;

	// 货主运单
	private LinearLayout my_shipper_layout;
	private LinearLayout my_shipper_back;

	/**
	 * Created and registered in onCreateView with only the LOGINBACK action, then unregistered
	 * through the same context in onDetach.
	 */
	private LoginReceiver loginReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my, container, false);

		context = getActivity();

		loginReceiver = new LoginReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UrlPath.LOGINBACK);
		// Registered on the activity context, so it receives broadcasts while the fragment is
		// attached, whether or not it is resumed.
		context.registerReceiver(loginReceiver, intentFilter);

		my_content = (ScrollView) v.findViewById(R.id.my_content);
		my_head_layout = (LinearLayout) v.findViewById(R.id.my_head_layout);
		my_head = (ImageView) v.findViewById(R.id.my_head);
		my_name = (TextView) v.findViewById(R.id.my_name);
		my_account = (TextView) v.findViewById(R.id.my_account);
		my_auth = (TextView) v.findViewById(R.id.my_auth);
		my_login = (TextView) v.findViewById(R.id.my_login);
		my_money = (TextView) v.findViewById(R.id.my_money);
		my_score = (TextView) v.findViewById(R.id.my_score);
		my_car_count = (TextView) v.findViewById(R.id.my_car_count);
		my_source_count = (TextView) v.findViewById(R.id.my_source_count);
		my_favorite_count = (TextView) v.findViewById(R.id.my_favorite_count);

		my_approve = (RelativeLayout) v.findViewById(R.id.my_approve);
		my_moey = (RelativeLayout) v.findViewById(R.id.my_moey);
		my_integral = (RelativeLayout) v.findViewById(R.id.my_integral);
		my_backhaul = (RelativeLayout) v.findViewById(R.id.my_backhaul);
		my_shipper = (RelativeLayout) v.findViewById(R.id.my_shipper);
		my_share = (RelativeLayout) v.findViewById(R.id.my_share);
		my_setting = (RelativeLayout) v.findViewById(R.id.my_setting);

		my_shipper_layout = (LinearLayout) v.findViewById(R.id.my_shipper_layout);
		my_shipper_back = (LinearLayout) v.findViewById(R.id.my_shipper_back);

		my_head_layout.setOnClickListener(this);
		my_login.setOnClickListener(this);
		my_approve.setOnClickListener(this);
		my_moey.setOnClickListener(this);
		my_integral.setOnClickListener(this);
		my_backhaul.setOnClickListener(this);
		my_shipper.setOnClickListener(this);
		my_share.setOnClickListener(this);
		my_setting.setOnClickListener(this);
		my_shipper_back.setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes from the stored preferences every time the fragment resumes, not only after
		// the login broadcast.
		setUserInfo();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onCreateView; context is the activity captured there.
		context.unregisterReceiver(loginReceiver);
	}

	/**
	 * 显示登录时保存的用户信息
	 */
	private void setUserInfo() {
		if (NetWorkUtils.isLogin(context)) {
			// The keys read below are the ones stored at login; any missing key reads as "".
			SharedPreferences sp = context.getSharedPreferences("userinfo",
					Context.MODE_PRIVATE);
			String name = sp.getString("nickName", "");
			// The display name falls back from nickName to realName to accountName. Because
			// isEmpty treats the text "null" as missing, a stored "null" also moves on to the next
			// key.
			if (isEmpty(name)) {
				name = sp.getString("realName", "");
			}
			if (isEmpty(name)) {
				name = sp.getString("accountName", "");
			}
			my_name.setText(name);
			my_account.setText(sp.getString("accountName", ""));
			my_account.setVisibility(View.VISIBLE);

			String authStatus = sp.getString("authStatus", "");
			// authStatus codes 0 to 3 map to not verified, verifying, verified and rejected. Any
			// other value, including an absent key, shows empty text, but the label is still made
			// visible.
			if ("0".equals(authStatus)) {
				my_auth.setText("未认证");
			} else if ("1".equals(authStatus)) {
				my_auth.setText("认证中");
			} else if ("2".equals(authStatus)) {
				my_auth.setText("已认证");
			} else if ("3".equals(authStatus)) {
				my_auth.setText("未通过");
			} else {
				my_auth.setText("");
			}
			my_auth.setVisibility(View.VISIBLE);
			my_login.setVisibility(View.GONE);

			// toZero puts "0" in place of empty or "null" values, so the counters never show
			// blank; the balance gets the yuan suffix.
			my_money.setText(toZero(sp.getString("accountMoney", "")) + "元");
			my_score.setText(toZero(sp.getString("accountScore", "")));
			my_car_count.setText(toZero(sp.getString("carCount", "")));
			// The vehicle-source figure is the sum of two stored counts. For example, "3" and ""
			// give 3 + 0 = 3. Each value must be an integer string after toZero, otherwise
			// Integer.parseInt throws NumberFormatException.
			my_source_count.setText(String.valueOf(Integer.parseInt(toZero(sp.getString("carSourceCount", "")))
					+ Integer.parseInt(toZero(sp.getString("carLocalCount", "")))));
			my_favorite_count.setText(toZero(sp.getString("favoriteCount", "")));

			String headImage = sp.getString("headImage", "");
			// A stored head image is loaded through DownData with img_photo as placeholder.
			// Without one, the default is set directly so an image from an earlier load does not
			// stay in the view.
			if (!isEmpty(headImage)) {
				DownData.instance().downImage(context, my_head, headImage,
						R.drawable.img_photo, null);
			} else {
				my_head.setImageResource(R.drawable.img_photo);
			}
		} else {
			// The logged-out branch resets every field explicitly because the views may still hold
			// values from a previous logged-in display.
			my_name.setText("未登录");
			my_account.setVisibility(View.GONE);
			my_auth.setVisibility(View.GONE);
			my_login.setVisibility(View.VISIBLE);
			my_money.setText("0元");
			my_score.setText("0");
			my_car_count.setText("0");
			my_source_count.setText("0");
			my_favorite_count.setText("0");
			my_head.setImageResource(R.drawable.img_photo);
		}
	}

	private boolean isEmpty(String value) {
		// The literal text "null" counts as empty too, alongside null and "".
		return value == null || "".equals(value) || "null".equals(value);
	}

	private String toZero(String value) {
		if (isEmpty(value)) {
			return "0";
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		// The first switch handles the entries that need no login and returns. Any other id falls
		// through to the login check.
		switch (v.getId()) {
		case R.id.my_share: // 分享
			startActivity(new Intent(context, ShareActivity.class));
			return;
		case R.id.my_setting: // 设置
			startActivity(new Intent(context, SettingActivity.class));
			return;
		case R.id.my_shipper_back: // 关闭货主运单
			hideShipper();
			return;
		default:
			break;
		}
		// 以下功能需要登录
		if (!NetWorkUtils.isLogin(context)) {
			// When not logged in, every remaining click opens the login screen instead, including
			// the head area and the login link.
			startActivity(new Intent(context, LoginActivity.class));
			return;
		}
		switch (v.getId()) {
		case R.id.my_head_layout: // 个人信息
			startActivity(new Intent(context, PersonalinfoActivity.class));
			break;
		case R.id.my_approve: // 实名认证
			startActivity(new Intent(context, ApproveActivity.class));
			break;
		case R.id.my_moey: // 我的钱包
			startActivity(new Intent(context, MoeyActivity.class));
			break;
		case R.id.my_integral: // 积分商城
			startActivity(new Intent(context, IntegralShopActivity.class));
			break;
		case R.id.my_backhaul: // 回程车
			startActivity(new Intent(context, BackhaulActivity.class));
			break;
		case R.id.my_shipper: // 货主运单
			showShipper();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示货主运单
	 */
	private void showShipper() {
		// Each call puts a new shipper waybill fragment into my_shipper_container, replacing any
		// existing one. The transaction commits asynchronously, while the visibility swap below
		// takes effect at once.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.my_shipper_container, new WaybiShipper_fragment())
				.commit();
		my_content.setVisibility(View.GONE);
		my_shipper_layout.setVisibility(View.VISIBLE);
	}

	private void hideShipper() {
		// The child fragment is removed only if one is present, so closing before opening just
		// swaps the visibility back.
		Fragment shipper = getChildFragmentManager().findFragmentById(
				R.id.my_shipper_container);
		if (shipper != null) {
			getChildFragmentManager().beginTransaction().remove(shipper)
					.commit();
		}
		my_shipper_layout.setVisibility(View.GONE);
		my_content.setVisibility(View.VISIBLE);
	}

	/**
	 * 登录成功广播
	 */
	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (UrlPath.LOGINBACK.equals(intent.getAction())) {
				// Being an inner class, the receiver updates this fragment's views directly from
				// the stored preferences.
				setUserInfo();
			}
		}
	}
}
