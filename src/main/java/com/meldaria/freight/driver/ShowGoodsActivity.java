/*
 * Shows a paged list of freight goods sources, filtered by a departure and a destination place. It
 * starts with the cached unfiltered list, then pull-to-refresh loads page 1. netData fetches a
 * page through DownData and posts the JSON text to the handler. Handler case 1 parses it as
 * GoodsVo and either replaces goodsListAll (page 1) or appends to it (later pages), then updates
 * the adapter and the footer. Picking a place in the city popup, swapping the places, or a login
 * or add-car broadcast all restart from page 1. Other broadcasts change single items, found by
 * their position in goodsListAll.
 */
package com.meldaria.freight.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.GoodsAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.util.down.DownData.onDownListener;
import com.meldaria.freight.driver.view.CityPopupWindow;
import com.meldaria.freight.driver.view.CityPopupWindow.BackCity;
import com.meldaria.freight.driver.view.CityPopupWindow.onBackCityListener;
import com.meldaria.freight.driver.vo.Goods;
import com.meldaria.freight.driver.vo.GoodsVo;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ShowGoodsActivity extends Activity implements OnClickListener {

	/**
	 * The list shows goodsListAll through the adapter and has one footer view. That footer sits at
	 * index goodsListAll.size(), after the last item.
	 */
	ListView goods_list;
	private RelativeLayout departure_place, displace_place,aim_place,
			goods_back;
	private ImageView departure_place_icon,aim_place_icon;
	private TextView departure_place_name,aim_place_name,title_name;
	private View footerView;
	private TextView footer_click;
	private RelativeLayout footer_layout;
	private PtrClassicFrameLayout ptrClassicFrameLayout; 
	/**
	 * Only the latest request from netData is kept here. refurbish and the back key on the loading
	 * dialog cancel it.
	 */
	private RequestHandle requestHandle;

	/**
	 * showLoadDialog replaces this with a new dialog on each call, so closeLoadDialog dismisses
	 * only the most recent one.
	 */
	private LoadDialog loadDialog;
	private GrabSingleReceiver singleReceiver;
	/**
	 * Holds the page just parsed in case 1. On page 1 it becomes the same list object as
	 * goodsListAll, so later appends change both.
	 */
	private List<Goods> goodsList;
	/**
	 * Holds every loaded item in display order. Positions that come back in broadcasts and handler
	 * messages index into this list. They stay meaningful only until a page-1 reload replaces it.
	 */
	private List<Goods> goodsListAll=new ArrayList<Goods>();
	private GoodsAdapter adapter;
	/**
	 * Stays empty unless the user is logged in. It is sent as the userId query parameter.
	 */
	private String userId="";

	/**
	 * currentPage is the 1-based page last requested. totalPageNum comes from the server and
	 * starts at 1, so setState shows the "all loaded" footer until the first response arrives.
	 */
	private int currentPage = 1, totalPageNum = 1;

	private String currentCityCode = "", currentProvinceCode = "";
	// 城市筛选对象
	private BackCity fromBackCity = new BackCity();
	/**
	 * Holds the last destination selection, handed back to the popup so it opens on that choice.
	 * Only the three codes are stored in it, not the names.
	 */
	private BackCity toBackCity = new BackCity();

	/**
	 * Each place has three codes, from broadest (P) to narrowest (T). A selection fills them down
	 * to its most specific level and leaves the narrower ones empty. The names feed the keywords
	 * in getUrl.
	 */
	private String fromName = "", toName = "",fromPCode="",fromCCode="",fromTCode="",toPCode="",toCCode="",toTCode="";
	/**
	 * Becomes true when the user picks or swaps a place, and it stays true for the life of the
	 * activity. While it is false, page responses are cached as the recommended goods.
	 */
	private boolean isHasTerm;

	/**
	 * Every list and dialog update goes through this handler on the main thread. The what codes
	 * are 0 grab success, 1 page response, 5 open login, 6 reload from page 1, 7 redraw the
	 * list, 11 loading dialog (arg1 0 shows it, 1 closes it); -1, 8 and 9 show msg.obj as a toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: // 抢单成功
				closeLoadDialog();
				Toast.makeText(ShowGoodsActivity.this, "抢单成功", Toast.LENGTH_SHORT)
						.show();
				// arg1 is the grabbed item's position, or -1 for none. The size check skips
				// positions left over from a list that has since been replaced.
				int i = msg.arg1;
				if (i != -1 && i < goodsListAll.size()) {
					goodsListAll.get(i).setIsGrabPublish("0");
					handler.sendMessage(handler.obtainMessage(7));
				}
				adapter.setList(goodsListAll);
				adapter.notifyDataSetChanged();

				break;
			case 1:
				Gson gson = new Gson();
				String goodsValue = (String) msg.obj;
				// A null result is treated the same as a page with no items.
				GoodsVo vo = gson.fromJson(goodsValue, GoodsVo.class);
				String goodsSourcesCount;
				if (vo != null) {
					goodsSourcesCount = vo.getGoodsSourcesCount();
					// The total page count comes as text and must parse as a decimal integer.
					if (vo.getTotalPageNum() != null) {
						totalPageNum = Integer
								.parseInt(vo.getTotalPageNum());
					}
					if (vo.getGoodsSources() != null) {
						goodsList = vo.getGoodsSources();
					} else {
						goodsList = new ArrayList<Goods>();
					}
				} else {
					goodsSourcesCount = "0";
					goodsList = new ArrayList<Goods>();
				}
				// Runs before the merge, comparing the new totalPageNum with currentPage. For
				// example, with totalPageNum 3 and currentPage 3 the footer shows the "all loaded"
				// text and cannot be clicked.
				setState();
				// Page 1 (from pull-down, a new filter or a reload) replaces the whole list. Later
				// pages append. For example, page 1 with 20 items and then page 2 with 20 items
				// gives 40 entries.
				if (currentPage == 1) {
					if (goodsList == null) {
						goodsList = new ArrayList<Goods>();
					}
					goodsListAll = goodsList;
				} else {

					goodsListAll.addAll(goodsList);
				}

				// onCreate already builds the adapter, so normally only the else branch runs.
				if (adapter == null) {
					adapter = new GoodsAdapter(ShowGoodsActivity.this,handler,"推荐");
					adapter.setList(goodsListAll);
					goods_list.setAdapter(adapter);
				} else {
					adapter.setList(goodsListAll);
					adapter.notifyDataSetChanged();
				}
				if (goodsSourcesCount != null) {
					title_name.setText("货源");
				} else {
					title_name.setText("货源");
				}
/**
 * 缓存无条件推荐的货源信息
 */
				if(!isHasTerm&&goodsListAll.size()>0){
					// Only unfiltered, non-empty results are stored. onCreate reads this cache to
					// fill the list before the first response.
					DataBufferUtils.writeRecommendGoods(ShowGoodsActivity.this, goodsListAll);
				}

				break;
			case -1:
				closeLoadDialog();
				String info = (String) msg.obj;
				Toast.makeText(ShowGoodsActivity.this, info + "",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Intent loginIntent = new Intent(ShowGoodsActivity.this,
						LoginActivity.class);
				startActivity(loginIntent);
				break;
			case 6:
				// Reloads from page 1 with the same filter, for example after login or after adding
				// a car.
				currentPage = 1;
				// The request URL uses the current filter fields, so the reload keeps whatever
				// places are selected.
				netData(getUrl() + "&pageNo=" + currentPage);
				break;
			case 7://刷新适配器
				adapter.setList(goodsListAll);
				adapter.notifyDataSetChanged();
				break;
			case 8:
				closeLoadDialog();
				String mess = (String) msg.obj;
				Toast.makeText(ShowGoodsActivity.this, mess + "",
						Toast.LENGTH_SHORT).show();
				break;
			case 9:
				String info2 = (String) msg.obj;
				Toast.makeText(ShowGoodsActivity.this, info2 + "",
						Toast.LENGTH_SHORT).show();
				break;
			case 10:
				showDialog();
				break;
			case 11:

				// arg1 0 opens a new loading dialog. arg1 1 closes it and shows msg.obj as a toast
				// when that is not null.
				if (msg.arg1 == 0) {
					showLoadDialog();
				}
				if (msg.arg1 == 1) {
					closeLoadDialog();
					String str = (String) msg.obj;
					if (str != null) {
						Toast.makeText(ShowGoodsActivity.this, str, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApplication appApplication = (LocationApplication) getApplication();
		appApplication.addActivity(this);
		
		setContentView(R.layout.activity_goods_show);
		// The "address" preferences hold the saved location that initCity also reads.
		SharedPreferences share_city = this.getSharedPreferences("address",
				Context.MODE_PRIVATE);
		currentCityCode = share_city.getString("cityCCode", "");
		currentProvinceCode = share_city.getString("cityPCode", "");

		// Registered here and unregistered in onDestroy, so broadcasts are handled while the
		// activity exists.
		singleReceiver = new GrabSingleReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lzz.login.back");
		intentFilter.addAction("com.lzz.car.back");
		intentFilter.addAction("com.lzz.loot.back");
		intentFilter.addAction("com.lzz.collect.back");
		intentFilter.addAction("com.lzz.complain.success");
		registerReceiver(singleReceiver, intentFilter);

		ptrClassicFrameLayout=(PtrClassicFrameLayout) findViewById(R.id.ptrClassicFrameLayout);
		goods_list = (ListView) findViewById(R.id.goods_list);
		departure_place = (RelativeLayout) findViewById(R.id.departure_place);
		displace_place = (RelativeLayout) findViewById(R.id.displace_place);
		aim_place = (RelativeLayout) findViewById(R.id.aim_place);

		goods_back = (RelativeLayout) findViewById(R.id.goods_back);

		departure_place_icon = (ImageView) findViewById(R.id.departure_place_icon);
		aim_place_icon = (ImageView) findViewById(R.id.aim_place_icon);
		aim_place_name=(TextView)findViewById(R.id.aim_place_name);
		departure_place_name = (TextView) findViewById(R.id.departure_place_name);
		title_name=(TextView)findViewById(R.id.title_name);
		departure_place.setOnClickListener(this);
		displace_place.setOnClickListener(this);
		aim_place.setOnClickListener(this);
		goods_back.setOnClickListener(this);
		
		//初始化当前城市的位置信息
		initCity();
		// Cached items show at once. The first page-1 response drops them, because case 1 assigns
		// a new list.
		List<Goods> goodsInfoList=DataBufferUtils.readRecommendGoods(ShowGoodsActivity.this);
		if(goodsInfoList!=null){
			 goodsListAll.addAll(goodsInfoList);
		}
		adapter = new GoodsAdapter(ShowGoodsActivity.this,handler,"推荐");
		adapter.setList(goodsListAll);
		// Inflates the footer and sets footer_click and footer_layout, which setState and netData
		// use. On older Android versions a ListView footer has to be added before setAdapter.
		addFooterView();
		goods_list.setAdapter(adapter);
		title_name.setText("货源");
		// When the user is not logged in, userId stays empty and requests still go out without it.
		if (NetWorkUtils.isLogin(ShowGoodsActivity.this)) {
			userId=NetWorkUtils.getuserID(ShowGoodsActivity.this);
		}
		/**
		 * 下拉刷新
		 */
		ptrClassicFrameLayout.setLastUpdateTimeRelateObject(this);
		ptrClassicFrameLayout.setDurationToCloseHeader(1000);
		ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Pulling down always restarts from page 1 with the current filter.
				currentPage=1;
				netData(getUrl() + "&pageNo=" + currentPage);
				
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// The library's default check allows a pull only when the list is scrolled to its
				// top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		// The posted autoRefresh starts the header, which calls onRefreshBegin and so requests the
		// first page.
		refurbish();
		
/**
 * 货源列表item点击事件
 */
		goods_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps on the footer fail this check. For example, with 20 items the footer is at
				// position 20.
				if(position<goodsListAll.size()){
					if (NetWorkUtils.isLogin(ShowGoodsActivity.this)) {
						// Records a browse of this item in a fire-and-forget request whose result
						// is ignored. It is skipped when offline, but the detail screen still
						// opens.
						if (NetWorkUtils.isAvailable(ShowGoodsActivity.this)) {
							String browsesUrl="http://www.freight-service.example/freight-driver/goodsSource/addGoodsSourceBrowses.do?&userId="
									+NetWorkUtils.getuserID(ShowGoodsActivity.this)+
									"&infoId="+ goodsListAll.get(position).getGoodsSourceId()+
									"&browseTerminal=02"+
									"&accessToken=";
							DownData.instance().downDataGet(browsesUrl,new onDownListener() {
								
								@Override
								public void getValue(boolean success, String value) {
									
								}
							});
						}
						// isStruct "0" selects DetailGoods2Activity, and any other value selects
						// DetailGoodsActivity. The position is passed so that broadcasts from the
						// detail screen can update this same item.
						Intent intent = new Intent(ShowGoodsActivity.this,"0".equals(goodsListAll.get(position).getIsStruct())?DetailGoods2Activity.class:DetailGoodsActivity.class); 
						Bundle bundle=new Bundle();
						bundle.putSerializable("info", goodsListAll.get(position));
						bundle.putInt("position", position);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						// Users who are not logged in go to login instead, with isFinish set to
						// true.
						Intent intent = new Intent(ShowGoodsActivity.this,LoginActivity.class);
						intent.putExtra("isFinish", true);
						startActivity(intent);
					}
				}
				
			}
		});
		
	}

	/**
	 * Seeds the departure filter from the saved location. The label uses the first non-empty name
	 * among city, district and province. If all three are empty, fromName stays empty and the
	 * label keeps its layout text.
	 */
	private void initCity() {
		SharedPreferences share_city = this.getSharedPreferences("address",Context.MODE_PRIVATE);
		fromPCode = share_city.getString("cityPCode", "");
		fromCCode = share_city.getString("cityCCode", "");
		fromTCode = share_city.getString("cityDCode", "");
		String currentCityName = share_city.getString("currentCityName", "");
		String currentProName = share_city.getString("currentPName", "");
		String currentDistrictName = share_city.getString("currentDistrictName", "");
			fromBackCity.setCityCode1(fromPCode);
			fromBackCity.setCityCode2(fromCCode);
			fromBackCity.setCityCode3(fromTCode);
			if (currentCityName != null && !"".equals(currentCityName)) {
				departure_place_name.setText(currentCityName);
				fromName = currentCityName;
			} else if (currentDistrictName != null
					&& !"".equals(currentDistrictName)) {
				departure_place_name.setText(currentDistrictName);
				fromName = currentDistrictName;
			} else if (currentProName != null && !"".equals(currentProName)) {
				departure_place_name.setText(currentProName);
				fromName = currentProName;
			}
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any loading dialog before the receiver is removed.
		closeLoadDialog();
		unregisterReceiver(singleReceiver);
	}

	private void refurbish() {
		// Drops any in-flight page request before a fresh refresh starts.
		if (requestHandle != null) {
			requestHandle.cancel(true);
		}
		ptrClassicFrameLayout.refreshComplete();
		if (NetWorkUtils.isAvailable(ShowGoodsActivity.this)) {
			// Posting defers autoRefresh to the view's message queue instead of running it inside
			// onCreate.
			ptrClassicFrameLayout.postDelayed(new Runnable() {
	             public void run() {
	            	 ptrClassicFrameLayout.autoRefresh();
	             }
	        }, 10);
		} else {
			Toast.makeText(ShowGoodsActivity.this, "网络异常,请稍后重试",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Both branches hide the progress row and show the text. Only the text and its clickability
	 * differ, depending on whether currentPage has reached totalPageNum.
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
	 * The footer is inflated only once, even if this is called again, and its state is then reset
	 * to show the text.
	 */
	private void addFooterView() {
		if (footerView == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.item_footer, null);
			footer_click = (TextView) footerView.findViewById(R.id.footer_click);
			footer_layout = (RelativeLayout) footerView.findViewById(R.id.footer_layout);
			footer_click.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Shows the progress row in place of the text until setState or netData puts
					// the text back.
					footer_click.setVisibility(View.GONE);
					footer_layout.setVisibility(View.VISIBLE);
					if (totalPageNum > currentPage) {
						// The page is advanced before the request. netData steps it back if the
						// request fails.
						currentPage = currentPage + 1;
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

	/**
	 * Builds the page query without pageNo, which callers append. Keywords are the non-placeholder
	 * place names joined by commas. For example, fromName "A" and toName "B" build ",A,B", and
	 * substring(1) turns it into "A,B". With only "A" set the result is "A".
	 */
	private String getUrl() {
		String keywords="";
		if(fromName!=null&&!"".equals(fromName)&&!"出发地".equals(fromName)){
			keywords+=","+fromName;
		}
		if(toName!=null&&!"".equals(toName)&&!"目的地".equals(toName)){
			keywords+=","+toName;
		}
		if(!"".equals(keywords)){
			keywords=keywords.substring(1, keywords.length());
		}
		keywords=keywords.trim();
		return "http://www.freight-service.example/freight-driver/goodsSource/getGoodsSources.do?"
				+ "userId=" + userId  + "&fromPCode=" + fromPCode + "&fromCCode=" + fromCCode
				+ "&fromTCode=" + fromTCode + "&toPCode=" + toPCode + "&toCCode=" +toCCode+"&toTCode="+toTCode
				+ "&keywords=" +keywords;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goods_back:
			ShowGoodsActivity.this.finish();
			break;

		case R.id.departure_place:
			departure_place_icon.setImageResource(R.drawable.select_city_c);
			openPopupWindow(true, departure_place_name);
			break;
		case R.id.displace_place:
			// Reads the labels rather than fromName and toName, so placeholder text counts as "no
			// place".
			String startPlace=departure_place_name.getText()+"";
			String endPlace=aim_place_name.getText()+"";
			// When both sides show their placeholders there is nothing to swap, so no request is
			// made.
			if("目的地".equals(endPlace)&&"出发地".equals(startPlace)){
				return;
			}
			// Swaps the codes and the BackCity selections so that each popup opens on its new
			// side's choice.
			String numPro = fromPCode;
			fromPCode = toPCode;
			toPCode = numPro;
			String numCity = fromCCode;
			fromCCode = toCCode;
			toCCode = numCity;
			String numTr = fromTCode;
			fromTCode = toTCode;
			toTCode = numTr;
			BackCity numBack = fromBackCity;
			fromBackCity = toBackCity;
			toBackCity = numBack;
			// Placeholder labels are renamed so each side keeps its own placeholder. For example,
			// with start "X" and end at the destination placeholder, the departure shows the
			// departure placeholder and the destination shows "X". getUrl then ignores the
			// placeholder name.
			if("目的地".equals(endPlace)){
				endPlace="出发地";
			}
			if("出发地".equals(startPlace)){
				startPlace="目的地";
			}
			departure_place_name.setText(endPlace);
			aim_place_name.setText(startPlace);
			fromName=endPlace;
			toName=startPlace;
			isHasTerm = true;
			
			currentPage=1;
			netData(getUrl() + "&pageNo=" + currentPage);
			break;
		case R.id.aim_place:
			aim_place_icon.setImageResource(R.drawable.select_city_c);
			openPopupWindow(false, aim_place_name);
			break;

		default:
			break;
		}

	}

	/**
	 * 请求货源数据
	 * 
	 * @param url
	 */
	private void netData(String url) {
		// On success the raw JSON goes to handler case 1. On failure, or when offline, the page is
		// stepped back and the footer text is restored, so the same page can be asked for again.
		if (NetWorkUtils.isAvailable(ShowGoodsActivity.this)) {
			requestHandle=DownData.instance().downDataGet(url,
					new onDownListener() {
						@Override
						public void getValue(boolean success, String value) {
							if (success) {
								handler.sendMessage(handler.obtainMessage(1,
										value));
							} else {
								Toast.makeText(ShowGoodsActivity.this,
										value + "", Toast.LENGTH_SHORT).show();
								// This steps back the page advanced before the request, so the
								// next footer tap asks for the same page again; page 1 stays 1.
								if (currentPage > 1) {
									currentPage = currentPage - 1;
								}
								setState();
								closeLoadDialog();
								
							}
							// Runs on both success and failure, so the pull header always closes.
							ptrClassicFrameLayout.refreshComplete();
						}
					});
		} else {
			Toast.makeText(ShowGoodsActivity.this, "网络异常,请稍后重试",Toast.LENGTH_SHORT).show();
			if (currentPage > 1) {
				currentPage = currentPage - 1;
			}
			footer_click.setVisibility(View.VISIBLE);
			footer_layout.setVisibility(View.GONE);
			// With no request made, the pull header is closed here instead.
			ptrClassicFrameLayout.refreshComplete();
		}
	}

	/**
	 * 城市筛选
	 */
	private void openPopupWindow(final boolean flag, TextView tx) {
		// The popup is told the bottom edge of the tapped label in window coordinates. flag true
		// edits the departure side and false edits the destination side.
		int[] position = new int[2];
		tx.getLocationInWindow(position);
		int y = position[1] + tx.getHeight();
		BackCity lastSelection=flag?fromBackCity:toBackCity;
		CityPopupWindow window = CityPopupWindow.instance(ShowGoodsActivity.this).showAllWindow(y,lastSelection, new onBackCityListener() {

				@Override
				public void setCityInfo(BackCity backCity) {
					if (flag) {
						if(backCity!=null){
							// Uses the most specific non-empty level and clears the narrower
							// codes. A null selection, or one with all names empty, resets to the
							// placeholder name and empty codes.
							if (backCity.getCityName3() != null
									&& !"".equals(backCity.getCityName3())) {
								fromName = backCity.getCityName3();
								fromPCode=backCity.getCityCode1();
								fromCCode=backCity.getCityCode2();
								fromTCode=backCity.getCityCode3();
							} else if (backCity.getCityName2() != null
									&& !"".equals(backCity.getCityName2())) {
								fromName = backCity.getCityName2();
								fromPCode=backCity.getCityCode1();
								fromCCode=backCity.getCityCode2();
								fromTCode="";
							} else if (backCity.getCityName1() != null
									&& !"".equals(backCity.getCityName1())) {
								fromName = backCity.getCityName1();
								fromPCode=backCity.getCityCode1();
								fromCCode="";
								fromTCode="";
							}else{
								fromName = "出发地";
								fromPCode="";
								fromCCode="";
								fromTCode="";
							}
						}else{
							fromName = "出发地";
							fromPCode="";
							fromCCode="";
							fromTCode="";
						}
						departure_place_name.setText(fromName);
						//保存对象
						fromBackCity.setCityCode1(fromPCode);
						fromBackCity.setCityCode2(fromCCode);
						fromBackCity.setCityCode3(fromTCode);
					} else {
						if(backCity!=null){
							if (backCity.getCityName3() != null
									&& !"".equals(backCity.getCityName3())) {
								toName = backCity.getCityName3();
								toPCode=backCity.getCityCode1();
								toCCode=backCity.getCityCode2();
								toTCode=backCity.getCityCode3();
							} else if (backCity.getCityName2() != null
									&& !"".equals(backCity.getCityName2())) {
								toName = backCity.getCityName2();
								toPCode=backCity.getCityCode1();
								toCCode=backCity.getCityCode2();
								toTCode="";
							} else if (backCity.getCityName1() != null
									&& !"".equals(backCity.getCityName1())) {
								toName = backCity.getCityName1();
								toPCode=backCity.getCityCode1();
								toCCode="";
								toTCode="";
							}else{
								toName = "目的地";
								toPCode="";
								toCCode="";
								toTCode="";
							}
						}else{
							toName = "目的地";
							toPCode="";
							toCCode="";
							toTCode="";
						}
						aim_place_name.setText(toName);
						//保存对象
						toBackCity.setCityCode1(toPCode);
						toBackCity.setCityCode2(toCCode);
						toBackCity.setCityCode3(toTCode);
					}
					// Any completed selection, including a reset to the placeholder, reloads from
					// page 1 with the new filter.
					isHasTerm = true;
					currentPage = 1;
					netData(getUrl() + "&pageNo=" + currentPage);

				}
			});
		// On dismiss, the listener restores full window opacity and resets both arrow icons.
		window.setOnDismissListener(new poponDismissListener());
		window.showAsDropDown(tx);
	}

	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			WindowManager.LayoutParams params = ShowGoodsActivity.this.getWindow().getAttributes();
			params.alpha = 1;
			ShowGoodsActivity.this.getWindow().setAttributes(params);
			departure_place_icon.setImageResource(R.drawable.select_city_black);
			aim_place_icon.setImageResource(R.drawable.select_city_black);
		}

	}

	
	/**
	 * 添加车辆弹窗
	 */
	private void showDialog() {
		// Shown for handler case 10. The window is dimmed to 0.8 while the dialog is open, and
		// DialogDismissListener sets it back to 1.
		WindowManager.LayoutParams lp = ShowGoodsActivity.this.getWindow()
				.getAttributes();
		lp.alpha = 0.8f;
		ShowGoodsActivity.this.getWindow().setAttributes(lp);
		View view = LayoutInflater.from(ShowGoodsActivity.this).inflate(
				R.layout.dialog_layout, null);
		TextView message = (TextView) view.findViewById(R.id.dialog_message);
		TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);
		TextView cancal = (TextView) view.findViewById(R.id.dialog_cancal);
		message.setText("亲，抱歉，\n请先添加车辆再抢单！");
		confirm.setText("确定");
		cancal.setText("取消");
		final LoadDialog dialog = new LoadDialog(ShowGoodsActivity.this,
				R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogDismissListener());
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowGoodsActivity.this,
						AddCarActivity.class);
				startActivity(intent);
				// Dismissing also triggers the opacity restore.
				dialog.dismiss();
			}
		});

		cancal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	class DialogDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			WindowManager.LayoutParams lp = ShowGoodsActivity.this.getWindow()
					.getAttributes();
			lp.alpha = 1f;
			ShowGoodsActivity.this.getWindow().setAttributes(lp);
		}

	}

	private void closeLoadDialog() {
		// Does nothing when no loading dialog has been shown yet.
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
	}

	private void showLoadDialog() {
		loadDialog = new LoadDialog(ShowGoodsActivity.this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The first back press (repeat count 0) cancels the page request and closes the
				// pull header. Returning false lets the dialog handle back as usual. All other
				// keys return true and are consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}
					ptrClassicFrameLayout.refreshComplete();
					return false;
				}
				return true;
			}
		});
		loadDialog.show();
	}

	/**
	 * 接收登录、添加车辆、抢单、收藏和投诉结果的广播
	 */
	public class GrabSingleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// After login, the stored user id is read again so the reload carries it.
			if ("com.lzz.login.back".equals(intent.getAction())) {
				userId = NetWorkUtils.getuserID(ShowGoodsActivity.this);
				handler.sendMessage(handler.obtainMessage(6));
			}

			if ("com.lzz.car.back".equals(intent.getAction())) {
				handler.sendMessage(handler.obtainMessage(6));
			}
			if ("com.lzz.loot.back".equals(intent.getAction())) {
				// A successful grab marks the item with isGrabPublish "0" and redraws. Positions
				// that are missing or out of range are ignored.
				int successPosition = intent.getIntExtra("position", -1);
				if (successPosition >= 0 && successPosition < goodsListAll.size()) {
					goodsListAll.get(successPosition).setIsGrabPublish("0");
					handler.sendMessage(handler.obtainMessage(7));
				}

			}
			if ("com.lzz.collect.back".equals(intent.getAction())) {
				// Unlike the other actions, a missing position defaults to 0 here. An empty or
				// missing favoriteId is stored as "0". The list is not redrawn in this branch.
				int position = intent.getIntExtra("position", 0);
				String favoriteId = intent.getStringExtra("favoriteId");
				if (position < 0 || position >= goodsListAll.size()) {
					return;
				}
				if (favoriteId != null && !"".equals(favoriteId)) {
					goodsListAll.get(position).setFavoriteId(favoriteId);
				} else {
					goodsListAll.get(position).setFavoriteId("0");
				}
			}
			if ("com.lzz.complain.success".equals(intent.getAction())) {
				int position = intent.getIntExtra("position", -1);
				if (position>=0 && position<goodsListAll.size()) {
					Goods goods=goodsListAll.get(position);
					// The same Goods object is put back after being marked with isComplain "1",
					// and then the adapter redraws.
					goods.setIsComplain("1");
					goodsListAll.set(position, goods);
					adapter.setList(goodsListAll);
					adapter.notifyDataSetChanged();
					
				}
				
			}
		}
	}

}
