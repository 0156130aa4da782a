/*
 * Shows a pageable list of freight goods sources that can be filtered by departure place,
 * destination, car type and car length. Any previously cached list is shown at once, and a first
 * load then starts through the pull-to-refresh header. Each filter change, pull,
 * broadcast-triggered reload or footer click builds a URL with getUrl plus a page number and hands
 * it to netData. Successful responses come back as handler message 1, which replaces the list on
 * page 1 and appends to it on later pages. The list is cached only while no filter has been
 * applied. A broadcast receiver, registered in onCreateView and unregistered in onDestroyView,
 * updates single items after grab, favourite and complaint actions elsewhere.
 */
package com.meldaria.freight.driver.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.AddCarActivity;
import com.meldaria.freight.driver.DetailGoods2Activity;
import com.meldaria.freight.driver.DetailGoodsActivity;
import com.meldaria.freight.driver.LoginActivity;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.adapter.GoodsAdapter;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.SelectCarLengthPopupWindow;
import com.meldaria.freight.driver.util.SelectCarTypePopupWindow;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.CityPopupWindow;
import com.meldaria.freight.driver.vo.BaseData;
import com.meldaria.freight.driver.vo.Goods;
import com.meldaria.freight.driver.vo.GoodsVo;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 找货页
 *
 */
public class Find_fragment extends Fragment implements View.OnClickListener {

	/**
	 * Set to null by handler cases 2, 3 and 4, so that the next list response (case 1) builds a
	 * fresh adapter and binds it to the ListView again.
	 */
	private GoodsAdapter adapter;
	private TextView departure_place_name, aim_place_name, title_name;
	private RelativeLayout departure_place, displace_place, aim_place,
			show_car;
	private ImageView departure_place_icon, aim_place_icon;
	/************************************* 车 *************************************/
	private LinearLayout car_model, car_length;
	private ImageView show_car_icon, car_model_icon, car_length_icon;
	private TextView car_model_name, car_length_name;
	private List<BaseData.carType> carTypeList;
	private List<BaseData.carLength> carLengthList;
	/************************************************************************/
	private SelectCarTypePopupWindow carTypeWindow;
	private SelectCarLengthPopupWindow carLengthWindow;
	private PtrClassicFrameLayout ptrClassicFrameLayout;
	private ListView goods_list;

	/**
	 * The list the adapter shows. A page 1 response replaces this reference and later pages are
	 * appended to it. The broadcast receiver and the item click listener index into it by
	 * position.
	 */
	private List<Goods> goodsListAll = new ArrayList<Goods>();
	private HashMap<Integer, List<BaseData.district.childDis>> cityTwoMap = new HashMap<Integer, List<BaseData.district.childDis>>();
	private Context context;
	/**
	 * These defaults equal the picker labels, and getUrl leaves a name out of the keywords while
	 * it still holds its default.
	 */
	private String carTypeNeedNames = "车型", carLengthNeedNames = "车长";
	private String carTypeNeedCode, carLengthNeedCode, fromName, toName;
	private String userId;
	private View footerView;
	private TextView footer_click;
	private RelativeLayout footer_layout;
	private boolean isShowCar;
	/**
	 * Pages are 1-based. More pages can be loaded while totalPageNum > currentPage; for example,
	 * with 3 pages in total, the footer stops offering more once currentPage reaches 3.
	 */
	private int currentPage = 1, totalPageNum = 1;
	private List<Goods> goodsList;
	private GrabSingleReceiver singleReceiver;
	/********************************* 城市 ***********************************************/
	private List<BaseData.district> cityOneInfo;
	/**
	 * Hold the selected first, second and third level codes that are passed to CityPopupWindow
	 * when it opens. The place-swap button exchanges the two objects.
	 */
	private CityPopupWindow.BackCity fromBackCity = new CityPopupWindow.BackCity();
	private CityPopupWindow.BackCity toBackCity = new CityPopupWindow.BackCity();
	/**
	 * An empty string means no filter at that level. Picking a coarser place clears the finer
	 * codes.
	 */
	private String fromPCode = "", fromCCode = "", fromTCode = "";
	private String toPCode = "", toCCode = "", toTCode = "";
	/*************************************************************************************/
	private String currentCityName = "", currentProvinceName = "";
	private boolean flag = false;
	private LoadDialog loadDialog;
	/**
	 * The most recent list request. refurbish, onDestroyView and the back key in the loading
	 * dialog cancel it.
	 */
	private RequestHandle requestHandle;

	private String fromFullName, toFullName;
	private LinearLayout window_car_layout;
	/**
	 * Becomes true after the first filter change or swap and is never reset here, so from then on
	 * handler case 1 stops caching the list.
	 */
	private boolean isHasTerm;

	/**
	 * getData must run before refurbish, because the refresh it starts calls getUrl, which reads
	 * the userId and base data set by getData. The footer is added before setAdapter, which older
	 * ListView versions require. The receiver registered here must be unregistered in
	 * onDestroyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_find, container, false);
		context = getActivity();
		singleReceiver = new GrabSingleReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lzz.login.back");
		intentFilter.addAction("com.lzz.car.back");
		intentFilter.addAction("com.lzz.loot.back");
		intentFilter.addAction("com.lzz.collect.back");
		intentFilter.addAction("com.lzz.complain.success");
		context.registerReceiver(singleReceiver, intentFilter);
		ptrClassicFrameLayout = (PtrClassicFrameLayout) view
				.findViewById(R.id.ptrClassicFrameLayout);
		goods_list = (ListView) view.findViewById(R.id.goods_list);
		departure_place = (RelativeLayout) view
				.findViewById(R.id.departure_place);
		displace_place = (RelativeLayout) view
				.findViewById(R.id.displace_place);
		aim_place = (RelativeLayout) view.findViewById(R.id.aim_place);
		departure_place_icon = (ImageView) view
				.findViewById(R.id.departure_place_icon);
		aim_place_icon = (ImageView) view.findViewById(R.id.aim_place_icon);
		aim_place_name = (TextView) view.findViewById(R.id.aim_place_name);
		departure_place_name = (TextView) view
				.findViewById(R.id.departure_place_name);
		window_car_layout = (LinearLayout) view
				.findViewById(R.id.window_car_layout);
		// 车
		show_car = (RelativeLayout) view.findViewById(R.id.show_car);
		show_car_icon = (ImageView) view.findViewById(R.id.show_car_icon);
		car_model = (LinearLayout) view.findViewById(R.id.car_model);
		car_model_icon = (ImageView) view.findViewById(R.id.car_model_icon);
		car_length = (LinearLayout) view.findViewById(R.id.car_length);
		car_length_icon = (ImageView) view.findViewById(R.id.car_length_icon);
		car_model_name = (TextView) view.findViewById(R.id.car_model_name);
		car_length_name = (TextView) view.findViewById(R.id.car_length_name);
		title_name = (TextView) view.findViewById(R.id.title_name);
		departure_place.setOnClickListener(this);
		displace_place.setOnClickListener(this);
		aim_place.setOnClickListener(this);
		show_car.setOnClickListener(this);
		car_model.setOnClickListener(this);
		car_length.setOnClickListener(this);
		// 初始化城市名
		initCity();
		// 获取缓存数据
		List<Goods> list = DataBufferUtils.readFindGoods(context);
		// The cache may hold nothing, in which case the list starts empty until the first response
		// arrives.
		if (list != null) {
			goodsListAll.addAll(list);
		}
		adapter = new GoodsAdapter(context, handler);
		adapter.setList(goodsListAll);
		adapter.setTime(true);
		addFooterView();
		goods_list.setAdapter(adapter);
		title_name.setText("货源");
		// 获取数据
		getData();
		// 设置下拉刷新
		ptrClassicFrameLayout.setLastUpdateTimeRelateObject(this);
		ptrClassicFrameLayout.setDurationToCloseHeader(1000);
		ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Resetting to page 1 makes the response replace the list instead of appending to
				// it.
				currentPage = 1;
				netData(getUrl() + "&pageNo=" + currentPage);
			}
		});
		// 自动第一次进入刷新
		refurbish();
		// 设置点击条目事件
		goods_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past the list size belong to the footer row and are ignored.
				if (position < goodsListAll.size()) {
					if (NetWorkUtils.isLogin(context)) {
						if (NetWorkUtils.isAvailable(context)) {
							// Records the view of this item. The result is ignored, and the detail
							// screen opens even when the network is down and the record is
							// skipped.
							String url = "http://www.freight-host.example/freight-driver/"
									+ "goodsSource/addGoodsSourceBrowses.do?"
									+ "&userId="
									+ NetWorkUtils.getuserID(context)
									+ "&infoId="
									+ goodsListAll.get(position)
											.getGoodsSourceId()
									+ "&browseTerminal=02&accessToken=";
							DownData.instance().downDataGet(url,
									new DownData.onDownListener() {

										@Override
										public void getValue(boolean isSuccess,
												String value) {
										}
									});
						}
						// An isStruct value of "0" selects DetailGoods2Activity; any other value,
						// including null, selects DetailGoodsActivity. The item's position is
						// passed along, and the broadcasts handled below look items up by a
						// position extra in goodsListAll.
						Intent intent = new Intent(context,
								"0".equals(goodsListAll.get(position).getIsStruct())
										? DetailGoods2Activity.class : DetailGoodsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("info",
								goodsListAll.get(position));
						bundle.putInt("position", position);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context,
								LoginActivity.class);
						intent.putExtra("isFinish", true);
						context.startActivity(intent);
					}
				}
			}
		});
		return view;
	}

	/**
	 * Restores the stored departure place from the "address" preferences. The label comes from the
	 * first non-empty value among currentCityName, currentDistrictName and currentPName. If all
	 * three are empty, fromName stays null and the label keeps its layout text.
	 */
	private void initCity() {
		SharedPreferences share = context.getSharedPreferences("address", Context.MODE_PRIVATE);
		// 城市码
		fromPCode = share.getString("cityPCode", "");
		fromCCode = share.getString("cityCCode", "");
		fromTCode = share.getString("cityDCode", "");
		String cityDName = share.getString("currentCityName", "");
		String cityPName = share.getString("currentPName", "");
		String cityCName = share.getString("currentDistrictName", "");
		fromBackCity.setCityCode1(fromPCode);
		fromBackCity.setCityCode2(fromCCode);
		fromBackCity.setCityCode3(fromTCode);
		if (cityDName != null && !"".equals(cityDName)) {
			departure_place_name.setText(cityDName);
			fromName = cityDName;

		} else if (cityCName != null && !"".equals(cityCName)) {
			departure_place_name.setText(cityCName);
			fromName = cityCName;

		} else if (cityPName != null && !"".equals(cityPName)) {
			departure_place_name.setText(cityPName);
			fromName = cityPName;

		}
	}

	/**
	 * The request is cancelled and the dialog closed before the receiver is removed, so no
	 * response is handled after the views are gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		closeLoadDialog();
		if (requestHandle != null) {
			requestHandle.cancel(true);
		}
		context.unregisterReceiver(singleReceiver);
	}

	/**
	 * Drops any pending request and closes the header. It then calls autoRefresh 10 ms later,
	 * which runs onRefreshBegin and loads page 1. With no network, only a toast is shown.
	 */
	private void refurbish() {
		if (requestHandle != null) {
			requestHandle.cancel(true);
		}
		ptrClassicFrameLayout.refreshComplete();
		if (NetWorkUtils.isAvailable(context)) {
			ptrClassicFrameLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					ptrClassicFrameLayout.autoRefresh();
				}
			}, 10);
		} else {
			Toast.makeText(context, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resets the footer after a load or failure. On the last page the footer shows the all-loaded
	 * text and cannot be clicked; otherwise it offers loading more. Both branches hide the
	 * progress layout.
	 */
	private void setState() {
		if (totalPageNum <= currentPage) {
			footer_click.setText(R.string.footer_all);
			footer_click.setClickable(false);
			footer_layout.setVisibility(View.GONE);
			footer_click.setVisibility(View.VISIBLE);
		} else {
			footer_click.setText(R.string.footer_click);
			footer_click.setClickable(true);
			footer_layout.setVisibility(View.GONE);
			footer_click.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The footer is inflated and attached only once. A click swaps the button for the progress
	 * layout and requests the next page. netData undoes the page increment if that request fails.
	 */
	private void addFooterView() {
		if (footerView == null) {
			footerView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_footer, null);
			footer_click = (TextView) footerView
					.findViewById(R.id.footer_click);
			footer_layout = (RelativeLayout) footerView
					.findViewById(R.id.footer_layout);
			footer_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					footer_click.setVisibility(View.GONE);
					footer_layout.setVisibility(View.VISIBLE);
					if (totalPageNum > currentPage) {
						currentPage++;
						netData(getUrl() + "&pageNo=" + currentPage);
					}
				}
			});
			goods_list.addFooterView(footerView);
		}
		footer_click.setVisibility(View.VISIBLE);
		footer_layout.setVisibility(View.GONE);
		setState();
	}

	// 获取fragment接口网址
	private String getUrl() {
		String url = "http://www.freight-host.example/freight-driver/goodsSource/getGoodsSources.do";
		String key = "";
		if (fromName != null && !"".equals(fromName) && !"出发地".equals(fromName)) {
			key += "," + fromName;
		}
		if (toName != null && !"".equals(toName) && !"目的地".equals(toName)) {
			key += "," + toName;
		}
		if (carTypeNeedNames != null && !"".equals(carTypeNeedNames)
				&& !"车型".equals(carTypeNeedNames)) {
			key += "," + carTypeNeedNames;
		}
		if (carLengthNeedNames != null && !"".equals(carLengthNeedNames)
				&& !"车长".equals(carLengthNeedNames)) {
			key += "," + carLengthNeedNames;
		}
		if (!"".equals(key)) {
			key = key.substring(1, key.length());
		}
		key=key.trim();
		url += "?userId=" + userId + "&fromPCode=" + fromPCode + "&fromCCode="
				+ fromCCode + "&fromTCode=" + fromTCode + "&toPCode=" + toPCode
				+ "&toCCode=" + toCCode + "&toTCode=" + toTCode + "&keywords="
				+ key;
		return url;
	}

	// 获取数据
	private void getData() {
		userId = NetWorkUtils.getuserID(context);
		String static_json = ReadOrWriteData.readSDCard(context,
				"asfp_basedata.txt");
		if ("".equals(static_json)) {
			static_json = NetWorkUtils.readBaseData(context);
		}
		Gson gson = new Gson();
		BaseData base = gson.fromJson(static_json, BaseData.class);
		carTypeList = base.getCarTypeList();
		if (carTypeList == null) {
			carTypeList = new ArrayList<>();
		}
		BaseData.carType carType = new BaseData.carType();
		carType.setValCode("");
		carType.setValName("不限");
		carTypeList.add(0, carType);
		carLengthList = base.getCarLengthList();
		if (carLengthList == null) {
			carLengthList = new ArrayList<>();
		}
		BaseData.carLength carLength = new BaseData.carLength();
		carLength.setValCode("");
		carLength.setValName("不限");
		carLengthList.add(0, carLength);
	}

	/**
	 * 
	 * @param url
	 *            地址
	 */
	private void netData(String url) {
		if (NetWorkUtils.isAvailable(context)) {
			requestHandle = DownData.instance().downDataGet(url,
					new DownData.onDownListener() {

						@Override
						public void getValue(boolean isSuccess, String value) {
							if (isSuccess) {
								handler.sendMessage(handler.obtainMessage(1,
										value));
							} else {
								Toast.makeText(context, value + "",
										Toast.LENGTH_SHORT).show();
								// Undoes the increment made by the footer click before this
								// request; a failed page 1 stays page 1.
								if (currentPage > 1) {
									currentPage--;
								}
								setState();
							}
							// 刷新完成
							ptrClassicFrameLayout.refreshComplete();
						}
					});
		} else {
			Toast.makeText(context, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			// Undoes the footer click's increment and restores the footer button that the click
			// handler hid, so the user can retry the same page.
			if (currentPage > 1) {
				currentPage--;
			}
			footer_click.setVisibility(View.VISIBLE);
			footer_layout.setVisibility(View.GONE);
			ptrClassicFrameLayout.refreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
		/**
		 * 与要选择条件选项的布局对应
		 * 并取得两个参数。高和宽，传递继要弹出的popuwindow
		 * 去显示。
		 */
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		switch (v.getId()) {
		case R.id.departure_place:
			// 出发地
			departure_place_icon.setImageResource(R.drawable.select_city_c);
			openPopupWindow(departure_place_name, true);
			break;
		// Exchanges departure and destination: the codes, the BackCity objects and the labels.
		// Each default label is renamed to the other side's default, so a departure "A" with no
		// destination becomes departure "出发地" and destination "A". getUrl then drops the "出发地"
		// value from the keywords.
		case R.id.displace_place:
			// 相互调换
			String aimName = aim_place_name.getText() + "";
			String departureName = departure_place_name.getText() + "";
			// Both sides still show their default labels, so there is nothing to swap and no
			// reload.
			if ("目的地".equals(aimName) && "出发地".equals(departureName)) {
				return;
			}
			String temp;
			temp = fromPCode;
			fromPCode = toPCode;
			toPCode = temp;
			temp = fromCCode;
			fromCCode = toCCode;
			toCCode = temp;
			temp = fromTCode;
			fromTCode = toTCode;
			toTCode = temp;
			CityPopupWindow.BackCity tempCity = fromBackCity;
			fromBackCity = toBackCity;
			toBackCity = tempCity;
			if ("目的地".equals(aimName)) {
				aimName = "出发地";
			}
			if ("出发地".equals(departureName)) {
				departureName = "目的地";
			}
			departure_place_name.setText(aimName);
			aim_place_name.setText(departureName);
			fromName = aimName;
			toName = departureName;
			isHasTerm = true;
			currentPage = 1;
			netData(getUrl() + "&pageNo=" + currentPage);
			break;
		case R.id.aim_place:
			// 目的地
			aim_place_icon.setImageResource(R.drawable.select_city_c);
			openPopupWindow(aim_place_name, false);

			break;
		// Toggles the car filter bar and its arrow icon. isShowCar records whether the bar is
		// currently shown.
		case R.id.show_car:
			// 显示或隐藏车辆筛选栏
			if (isShowCar) {
				show_car_icon.setImageBitmap(null);
				show_car_icon.setImageResource(R.drawable.nav_car_pull);
				window_car_layout.setVisibility(View.GONE);
				isShowCar = !isShowCar;
			} else {
				show_car_icon.setImageBitmap(null);
				show_car_icon.setImageResource(R.drawable.nav_car_down);
				window_car_layout.setVisibility(View.VISIBLE);
				isShowCar = !isShowCar;
			}
			break;
		case R.id.car_model:
			// 车型：类型
			car_model_icon.setImageResource(R.drawable.select_city_c);
			// Clears the car type filter before the picker opens. A choice sets it again;
			// dismissing without one leaves it cleared for the next request. The picker is
			// screen-wide and half the screen high, centred on the filter bar.
			carTypeNeedNames = "车型";
			carTypeNeedCode = "";
			int width = wm.getDefaultDisplay().getWidth();
			int heigth = wm.getDefaultDisplay().getHeight() / 2;
			carTypeWindow = new SelectCarTypePopupWindow(getActivity(),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String name = carTypeList.get(position)
									.getValName();
							// Maps the "不限" row back to the default label so getUrl omits it.
							// Message 4 then reloads page 1.
							if ("不限".equals(name)) {
								name = "车型";
							}
							carTypeNeedNames = name;
							carTypeNeedCode = carTypeList.get(position)
									.getValCode();
							car_model_name.setText(carTypeNeedNames);

							carTypeWindow.dismiss();
							handler.sendMessage(handler.obtainMessage(4));
						}
					}, carTypeList, "请选择车类型", width, heigth);
			carTypeWindow.setOnDismissListener(new poponDismissListener());
			carTypeWindow.showAtLocation(window_car_layout, Gravity.CENTER, 0,
					0);
			break;
		case R.id.car_length:
			// 车型：车长
			car_length_icon.setImageResource(R.drawable.select_city_c);
			// Same flow as car type: the length filter is cleared first and set again only by a
			// choice.
			carLengthNeedNames = "车长";
			carLengthNeedCode = "";
			int widthL = wm.getDefaultDisplay().getWidth();
			int heigthL = wm.getDefaultDisplay().getHeight() / 2;
			carLengthWindow = new SelectCarLengthPopupWindow(getActivity(),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String name = carLengthList.get(position)
									.getValName();
							if ("不限".equals(name)) {
								name = "车长";
							}
							carLengthNeedNames = name;
							carLengthNeedCode = carLengthList.get(position)
									.getValCode();
							car_length_name.setText(carLengthNeedNames);
							carLengthWindow.dismiss();
							handler.sendMessage(handler.obtainMessage(4));
						}
					}, carLengthList, "请选择车长", widthL, heigthL);
			carLengthWindow.setOnDismissListener(new poponDismissListener());
			carLengthWindow
					.showAtLocation(window_car_layout, Gravity.CENTER, 0, 0);

			break;
		}
	}

	// 设置窗口背景透明度
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getActivity().getWindow()
				.getAttributes();
		lp.alpha = bgAlpha;
		getActivity().getWindow().setAttributes(lp);
	}

	/**
	 * Shared by every city and car picker. On dismissal it restores the window alpha and resets
	 * all four arrow icons, whichever picker was open.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			backgroundAlpha(1.0f);
			departure_place_icon.setImageResource(R.drawable.select_city_black);
			aim_place_icon.setImageResource(R.drawable.select_city_black);
			car_model_icon.setImageResource(R.drawable.select_city_black);
			car_length_icon.setImageResource(R.drawable.select_city_black);
		}
	}

	/**
	 * 打开城市选择
	 * 
	 * @param city_name
	 *            城市名称
	 */
	private void openPopupWindow(TextView city_name, final boolean flag) {
		int[] location = new int[2];
		city_name.getLocationInWindow(location);
		int seat = location[1] + city_name.getHeight();
		CityPopupWindow.BackCity backCity;
		if (flag) {
			backCity = fromBackCity;
		} else {
			backCity = toBackCity;
		}
		CityPopupWindow window = CityPopupWindow.instance(context)
				.showAllWindow(seat, backCity, new CityPopupWindow.onBackCityListener() {
					@Override
					public void setCityInfo(CityPopupWindow.BackCity city) {
						// Takes the most specific non-empty level: third, then second, then first,
						// and clears the codes below it. For example, a second-level name "X" with
						// an empty third level gives fromName "X" and an empty fromTCode. With
						// nothing chosen, the default label is used and all codes are cleared.
						if (flag) {
							fromFullName = "";
							if (city != null) {
								if (city.getCityName3() != null
										&& !"".equals(city.getCityName3())) {
									fromName = city.getCityName3();
									fromFullName = city.getCityName1()+city.getCityName2()+city.getCityName3();
									fromPCode = city.getCityCode1();
									fromCCode = city.getCityCode2();
									fromTCode = city.getCityCode3();
								} else if (city.getCityName2() != null
										&& !"".equals(city.getCityName2())) {
									fromName = city.getCityName2();
									fromFullName = city.getCityName1()+city.getCityName2();
									fromPCode = city.getCityCode1();
									fromCCode = city.getCityCode2();
									fromTCode = "";
								} else if (city.getCityName1() != null
										&& !"".equals(city.getCityName1())) {
									fromName = city.getCityName1();
									fromFullName = city.getCityName1();
									fromPCode = city.getCityCode1();
									fromCCode = "";
									fromTCode = "";
								} else {
									fromName = "出发地";
									fromPCode = "";
									fromCCode = "";
									fromTCode = "";
								}
							} else {
								fromName = "出发地";
								fromPCode = "";
								fromCCode = "";
								fromTCode = "";
							}
							departure_place_name.setText(fromName);
							// Writes the codes back into the BackCity so the next time the picker
							// opens it starts from this choice.
							fromBackCity.setCityCode1(fromPCode);
							fromBackCity.setCityCode2(fromCCode);
							fromBackCity.setCityCode3(fromTCode);
						} else {
							toFullName = "";
							if (city != null) {
								if (city.getCityName3() != null
										&& !"".equals(city.getCityName3())) {
									toName = city.getCityName3();
									toFullName = city.getCityName1()+city.getCityName2()+city.getCityName3();
									toPCode = city.getCityCode1();
									toCCode = city.getCityCode2();
									toTCode = city.getCityCode3();
								} else if (city.getCityName2() != null
										&& !"".equals(city.getCityName2())) {
									toName = city.getCityName2();
									toFullName = city.getCityName1()+city.getCityName2();
									toPCode = city.getCityCode1();
									toCCode = city.getCityCode2();
									toTCode = "";
								} else if (city.getCityName1() != null
										&& !"".equals(city.getCityName1())) {
									toName = city.getCityName1();
									toFullName = city.getCityName1();
									toPCode = city.getCityCode1();
									toCCode = "";
									toTCode = "";
								} else {
									toName = "目的地";
									toPCode = "";
									toCCode = "";
									toTCode = "";
								}
							} else {
								toName = "目的地";
								toPCode = "";
								toCCode = "";
								toTCode = "";
							}
							aim_place_name.setText(toName);
							toBackCity.setCityCode1(toPCode);
							toBackCity.setCityCode2(toCCode);
							toBackCity.setCityCode3(toTCode);
						}
						// Every choice, including clearing a place, marks the list as filtered and
						// reloads from page 1.
						isHasTerm = true;
						currentPage = 1;
						netData(getUrl() + "&pageNo=" + currentPage);
					}
				});
		window.setOnDismissListener(new poponDismissListener());
		window.showAsDropDown(city_name);
	}

	/**
	 * Runs on the main thread and is also handed to GoodsAdapter. Message codes: 11 shows (arg1 0)
	 * or closes (arg1 1) the loading dialog; -1, 8 and 9 show the text in obj; 0 marks a grab at
	 * position arg1; 1 carries a list response; 2 to 4 apply filter changes; 5 opens login; 6
	 * reloads; 7 redraws; 10 asks the user to add a car.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				if (msg.arg1 == 0) {
					showLoadDialog();
				}
				if (msg.arg1 == 1) {
					closeLoadDialog();
				}
				break;
			case -1:
				closeLoadDialog();
				String info = (String) msg.obj;
				Toast.makeText(context, info + "", Toast.LENGTH_SHORT).show();
				break;
			// Marks the grabbed item by setting its isGrabPublish to "0". Position -1 or an index
			// past the list skips the marking but still shows the success toast.
			case 0:
				closeLoadDialog();
				Toast.makeText(context, "抢单成功", Toast.LENGTH_SHORT).show();
				int position = msg.arg1;
				if (position != -1 && position < goodsListAll.size()) {
					goodsListAll.get(position).setIsGrabPublish("0");
					handler.sendMessage(handler.obtainMessage(7));
				}
				// A filter change clears the adapter until its response arrives, and that may
				// never come.
				if (adapter != null) {
					adapter.setList(goodsListAll);
					adapter.notifyDataSetChanged();
				}
				break;
			// A null parse result or a missing goods list counts as an empty page. totalPageNum
			// keeps its old value when the response omits it.
			case 1:
				Gson gson = new Gson();
				String goodsJson = (String) msg.obj;
				GoodsVo goodsV = gson.fromJson(goodsJson, GoodsVo.class);
				String size = "0";
				if (goodsV != null) {
					size = goodsV.getGoodsSourcesCount();
					if (goodsV.getTotalPageNum() != null) {
						totalPageNum = Integer.parseInt(goodsV
								.getTotalPageNum());
					}
					if (goodsV.getGoodsSources() != null) {
						goodsList = goodsV.getGoodsSources();
					} else {
						goodsList = new ArrayList<>();
					}
				} else {
					goodsList = new ArrayList<Goods>();
				}
				setState();
				// Page 1 replaces the list, for example after a pull or filter change. Later pages
				// append, so the adapter must receive the current reference again each time.
				if (currentPage == 1) {
					if (goodsList == null) {
						goodsList = new ArrayList<Goods>();
					}
					goodsListAll = goodsList;
				} else {
					goodsListAll.addAll(goodsList);
				}
				if (adapter == null) {
					adapter = new GoodsAdapter(context, handler);
					adapter.setList(goodsListAll);
					flag = true;
					adapter.setTime(true);
					goods_list.setAdapter(adapter);
				} else {
					adapter.setList(goodsListAll);
					adapter.notifyDataSetChanged();
				}
				if (size != null) {
					title_name.setText("货源");
				} else {
					title_name.setText("货源");
				}
				// 无筛选条件时缓存货源列表
				if(!isHasTerm && goodsListAll.size()>0){
					DataBufferUtils.writeFindGoods(context, goodsListAll);
				}
				break;
			// Chooses the departure label. The default label is kept as is; otherwise the province
			// name is shown when it is set and not "不限", and the city name is shown otherwise.
			case 2:
				// 选择出发地的时候更改view的显示内容
				currentPage = 1;
				isHasTerm = true;
				if (!"".equals(currentCityName)) {
					if ("出发地".equals(currentCityName)) {
						departure_place_name.setText(currentCityName + "");

					} else if (!"".equals(currentProvinceName)
							&& !"不限".equals(currentProvinceName)) {
						departure_place_name.setText(currentProvinceName + "");

					} else {
						departure_place_name.setText(currentCityName + "");

					}
				}
				netData(getUrl() + "&pageNo=" + currentPage);
				flag = true;
				// Cleared after the request is sent; the response then finds no adapter and builds
				// a new one.
				adapter = null;
				break;
			case 3:
				// 选择目的地的时候更改view的显示内容
				currentPage = 1;
				isHasTerm = true;
				if (!"".equals(currentCityName)) {
					if ("目的地".equals(currentCityName)) {
						aim_place_name.setText(currentCityName + "");

					} else if (!"".equals(currentProvinceName)
							&& !"不限".equals(currentProvinceName)) {
						aim_place_name.setText(currentProvinceName + "");

					} else {
						aim_place_name.setText(currentCityName + "");

					}
				}
				netData(getUrl() + "&pageNo=" + currentPage);
				flag = true;
				adapter = null;
				break;
			// Both car labels are refreshed from the current names, so a picker dismissed without
			// a choice still shows the cleared default.
			case 4:
				// 选择车型的时候更改view的显示内容
				currentPage = 1;
				isHasTerm = true;
				car_model_name.setText(carTypeNeedNames);
				car_length_name.setText(carLengthNeedNames);
				netData(getUrl() + "&pageNo=" + currentPage);
				adapter = null;
				break;
			case 5:
				if (context != null) {
					context.startActivity(new Intent(context,
							LoginActivity.class));
				}
				break;
			// Reloads page 1 but keeps isHasTerm unchanged, so an unfiltered result is still
			// cached.
			case 6:
				// 发布车辆后，进行刷新
				currentPage = 1;
				netData(getUrl() + "&pageNo=" + currentPage);
				break;
			case 7:
				if (adapter != null) {
					adapter.setList(goodsListAll);
					adapter.notifyDataSetChanged();
				}
				break;
			case 8:
				closeLoadDialog();
				String value = (String) msg.obj;
				Toast.makeText(context, value + "", Toast.LENGTH_SHORT).show();
				break;
			case 9:
				String care = (String) msg.obj;
				Toast.makeText(context, care + "", Toast.LENGTH_SHORT).show();
				break;
			case 10:
				showDialog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 抢单广播接收数据
	 */
	public class GrabSingleReceiver extends BroadcastReceiver {

		/**
		 * Each action is checked separately against the intent. Item updates are applied only when
		 * the position extra indexes an existing item.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lzz.login.back".equals(intent.getAction())) {
				// Reloads from page 1 with the user id just logged in.
				userId = NetWorkUtils.getuserID(context);
				currentPage = 1;
				netData(getUrl() + "&pageNo=" + currentPage);
			}
			if ("com.lzz.car.back".equals(intent.getAction())) {
				// 刷新车辆
				handler.sendMessage(handler.obtainMessage(6));
			}
			if ("com.lzz.loot.back".equals(intent.getAction())) {
				// 抢单后更新条目状态
				int position = intent.getIntExtra("position", -1);
				if (position >= 0 && position < goodsListAll.size()) {
					goodsListAll.get(position).setIsGrabPublish("0");
					handler.sendMessage(handler.obtainMessage(7));
				}
			}
			if ("com.lzz.collect.back".equals(intent.getAction())) {
				// Unlike the other item actions, a missing position defaults to 0, so the first
				// item is updated. An empty or missing favoriteId stores "0". The adapter is not
				// told of this change.
				int position = intent.getIntExtra("position", 0);
				if (position < 0 || position >= goodsListAll.size()) {
					return;
				}
				String favoriteId = intent.getStringExtra("favoriteId");
				if (favoriteId != null && !"".equals(favoriteId)) {
					goodsListAll.get(position).setFavoriteId(favoriteId);
				} else {
					goodsListAll.get(position).setFavoriteId("0");
				}
			}
			if ("com.lzz.complain.success".equals(intent.getAction())) {
				int position = intent.getIntExtra("position", -1);
				if (position >= 0 && position < goodsListAll.size()) {
					// The item is changed in place and set back at the same index before the
					// adapter is told to redraw.
					Goods goods = goodsListAll.get(position);
					goods.setIsComplain("1");
					goodsListAll.set(position, goods);
					if (adapter != null) {
						adapter.setList(goodsListAll);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Does the same work as poponDismissListener for the add-car dialog: restores full window
	 * alpha and resets the four arrow icons.
	 */
	class DialogDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			WindowManager.LayoutParams lp = getActivity().getWindow()
					.getAttributes();
			lp.alpha = 1f;
			getActivity().getWindow().setAttributes(lp);
			departure_place_icon.setImageResource(R.drawable.select_city_black);
			aim_place_icon.setImageResource(R.drawable.select_city_black);
			car_model_icon.setImageResource(R.drawable.select_city_black);
			car_length_icon.setImageResource(R.drawable.select_city_black);
		}
	}

	/**
	 * Dims the window to 0.8 and asks the user to add a car. Both buttons dismiss the dialog,
	 * whose dismiss listener restores the alpha; confirm first opens AddCarActivity.
	 */
	private void showDialog() {
		WindowManager.LayoutParams lp = getActivity().getWindow()
				.getAttributes();
		lp.alpha = 0.8f;
		getActivity().getWindow().setAttributes(lp);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_layout,
				null);
		TextView message = (TextView) view.findViewById(R.id.dialog_message);
		TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);
		TextView cancal = (TextView) view.findViewById(R.id.dialog_cancal);
		message.setText("亲，抱歉，\n请先添加车辆再抢单！");
		final LoadDialog dialog = new LoadDialog(context, R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogDismissListener());
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						AddCarActivity.class));
				dialog.dismiss();
			}
		});
		cancal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Clearing the field makes repeated calls harmless, and lets showLoadDialog create a new
	 * dialog next time.
	 */
	private void closeLoadDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}

	private void showLoadDialog() {
		loadDialog = new LoadDialog(context, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		// Only the first back press, with a repeat count of 0, is acted on: it cancels the request
		// and closes the pull header. Returning false then lets the dialog's own back handling
		// run. Every other key event returns true and is consumed.
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}
					ptrClassicFrameLayout.refreshComplete();
					return false;
				} else {
					return true;
				}
			}
		});
		loadDialog.show();
	}
}
