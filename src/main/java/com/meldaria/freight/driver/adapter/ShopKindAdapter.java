/*
 * Binds IntegrationShop.Kind items to shop rows that show the gift name, remaining count, score
 * cost and image. Each row's exchange button is set up from a button code. When exchange is
 * allowed, a gift of type "01" is redeemed by posting a form through DownData: a loading dialog is
 * shown during the post and the result goes to the caller's Handler. Any other gift type opens
 * DeliveryInforActivity instead. The dialog, the latest request handle and the login values from
 * the "userinfo" preferences are shared by all rows, so only the most recent post can be
 * cancelled. Tapping elsewhere in a row opens that item's detail screen.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.DeliveryInforActivity;
import com.meldaria.freight.driver.ExChangeDetailsActivity;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.IntegrationShop;
import com.meldaria.freight.driver.vo.ResgiterVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopKindAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Gets message 3 after a successful exchange post, with arg1 = row position and obj = the
	 * parsed ResgiterVO. Gets message 2, with no data, after a failed post.
	 */
	Handler handler;
	private List<IntegrationShop.Kind> list;
	/**
	 * Overwritten by each exchange post, so it only refers to the latest one; the back key on the
	 * loading dialog cancels it.
	 */
	private RequestHandle requestHandle;
	/**
	 * The loading dialog on screen, or null. closeLoadDialog sets it back to null, so a second
	 * close does nothing.
	 */
	private LoadDialog loadDialog;

	public ShopKindAdapter(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Kept by reference, not copied. It must be set before the adapter is attached, because
	 * getCount and getView read it without a null check.
	 */
	public void setList(List<IntegrationShop.Kind> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHelp viewHelp;
		// A new row is inflated and its child views are stored in a viewHelp tag, so recycled rows
		// skip the findViewById lookups.
		if (convertView == null) {
			viewHelp = new viewHelp();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sroceshop_kind_item, null);
			viewHelp.kind_name = (TextView) convertView
					.findViewById(R.id.kind_name);
			viewHelp.kind_num = (TextView) convertView
					.findViewById(R.id.kind_num);
			viewHelp.kind_needsroce = (TextView) convertView
					.findViewById(R.id.kind_needsroce);
			viewHelp.kind_img = (ImageView) convertView
					.findViewById(R.id.kind_img);
			viewHelp.exchange_btn = (Button) convertView
					.findViewById(R.id.exchange_btn);
			viewHelp.shopkind_rel = (RelativeLayout) convertView
					.findViewById(R.id.shopkind_rel);
			convertView.setTag(viewHelp);
		} else {
			viewHelp = (ShopKindAdapter.viewHelp) convertView.getTag();
		}
		viewHelp.kind_name.setText(list.get(position).getGiftName());
		viewHelp.kind_num
				.setText("剩" + list.get(position).getSurplusNum() + "件");
		viewHelp.kind_needsroce.setText(list.get(position).getExchangeScore());
		// Captured as final so the click listener below can read the type that was bound to this
		// row.
		final String GiftType = list.get(position).getGiftType();

		// a recycled row may still carry the exchange listener of another item
		viewHelp.exchange_btn.setOnClickListener(null);
		// Only code "1" attaches an exchange listener. For "2", "3" or any other value, only the
		// background changes and the button keeps the null listener set above.
		if (list.get(position).getScoreGiftButton().equals("1")) {
			viewHelp.exchange_btn
					.setBackgroundResource(R.drawable.btn_exchange);
			viewHelp.exchange_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog opens before the type check, so the non-"01" branch must close it
					// itself before opening the delivery screen.
					showUpdateLoadDialog();
					Map<String, String> map = new HashMap<String, String>();
					map.put("userId", getuserID());
					// position is the index captured at bind time. If setList swaps the list
					// before the tap, these reads come from the new list.
					map.put("giftId", list.get(position).getId());
					map.put("giftName", list.get(position).getGiftName());
					map.put("exchangeScore",
							list.get(position).getExchangeScore());
					map.put("loginUserName", getusername());
					if (GiftType.equals("01")) {
						map.put("giftType", "01");
						String url = "http://www.driverapp.example/freight-driver/user/score/exchange.do";

						// The handle is kept so the back key on the loading dialog can cancel this
						// post while it is still running.
						requestHandle = DownData.instance().downDataPost(url,
								map, new DownData.onDownListener() {

									@Override
									public void getValue(boolean isSuccess,
											String value) {
										if (isSuccess) {
											ResgiterVO rv = NetWorkUtils.gsonToData(new ResgiterVO(), ResgiterVO.class, value);
											handler.sendMessage(handler
													.obtainMessage(3, position,
															0, rv));
										} else {
											handler.sendMessage(handler
													.obtainMessage(2));
										}
										// Runs after the message is queued, whether the post
										// succeeded or failed.
										closeLoadDialog();
									}
								});

					} else {
						closeLoadDialog();
						// Positional array: 0 user id, 1 gift id, 2 gift name, 3 score, 4 login
						// name. Anything reading the "kindinfo" extra must use this order.
						String[] kindinfo = { getuserID(),
								list.get(position).getId(),
								list.get(position).getGiftName(),
								list.get(position).getExchangeScore(),
								getusername() };
						Intent intent = new Intent(context,
								DeliveryInforActivity.class);
						intent.putExtra("kindinfo", kindinfo);
						context.startActivity(intent);
					}

				}
			});
		} else if (list.get(position).getScoreGiftButton().equals("2")) {
			viewHelp.exchange_btn
					.setBackgroundResource(R.drawable.btn_understock);

		} else if (list.get(position).getScoreGiftButton().equals("3")) {
			viewHelp.exchange_btn
					.setBackgroundResource(R.drawable.btn_lack_of_integral);
		} else {
			viewHelp.exchange_btn
					.setBackgroundResource(R.drawable.btn_change_in_the);
		}

		viewHelp.shopkind_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntegrationShop.Kind k = list.get(position);
				Intent intent = new Intent(context,
						ExChangeDetailsActivity.class);
				// The whole Kind object goes into the Intent, so it has to be Serializable or
				// Parcelable.
				intent.putExtra("kinddetail", k);
				context.startActivity(intent);

			}
		});

		String id = list.get(position).getGiftImg();

		// The image id is stored on the ImageView as its tag before the load is started with a
		// default drawable.
		viewHelp.kind_img.setTag(id);
		DownData.instance().downImage(context, viewHelp.kind_img, id,
				R.drawable.img_photo, null);
		return convertView;
	}

	private String getuserID() {
		SharedPreferences sp = context.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);

		// If no id has been saved, this returns an empty string, and the exchange post then sends
		// an empty userId.
		String id = sp.getString("userId", "");
		return id;
	}

	private String getusername() {
		SharedPreferences sp = context.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);

		String name = sp.getString("accountName", "");
		return name;
	}

	private void closeLoadDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}

	private void showUpdateLoadDialog() {
		// Replaces the reference without dismissing any dialog already held in the field.
		loadDialog = new LoadDialog(context, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean flag = true;
				// Only the first back press counts; auto-repeats are ignored. It cancels the
				// pending post, closes the dialog and returns false, so the dialog's own back
				// handling still runs. Every other key returns true and is swallowed while the
				// dialog is up.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}
					closeLoadDialog();
					flag = false;
					return flag;
				}
				return flag;
			}
		});
		loadDialog.show();
	}

	/**
	 * View holder stored as the row's tag so a recycled row reuses its looked-up child views.
	 */
	class viewHelp {
		TextView kind_name;
		TextView kind_num;
		Button exchange_btn;
		TextView kind_needsroce;
		ImageView kind_img;
		RelativeLayout shopkind_rel;
	}

}
