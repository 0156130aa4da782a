/*
 * Shows the driver's favorited goods in a pull-to-refresh list that loads more pages from a footer
 * and can be filtered by departure and destination region codes. The cached favorites appear
 * first. refurbish then starts an automatic pull refresh, whose handler resets to page one and
 * calls netData. netData sends a GET request with the six region codes and the page number, and
 * posts a successful response body to the handler as message 1. The handler parses it, replaces or
 * extends favoriteListAll, and refreshes the adapter and footer. The page counters, region codes
 * and isHasTerm are shared by the click, popup, network and handler paths, and the adapter reports
 * grab results back through the same handler.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.GoodsAdapter;
import com.meldaria.freight.driver.adapter.RunCity_popchildlistAdapter;
import com.meldaria.freight.driver.adapter.RunCity_poplistAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.CityPopupWindow;
import com.meldaria.freight.driver.vo.FavoriteInfos;
import com.meldaria.freight.driver.vo.Goods;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteActivity extends Activity implements View.OnClickListener{
	private PtrClassicFrameLayout ptrClassicFrameLayout;
	private View footerView;
	private TextView footer_click;
	private RelativeLayout footer_layout;
	/**
	 * favoriteList holds only the most recently received page; favoriteListAll is what the adapter
	 * shows, replaced on page one and extended on later pages.
	 */
	private List<Goods> favoriteList,favoriteListAll=new ArrayList<Goods>();
	private GoodsAdapter adapter;
	private ListView goods_list;
	//=========检索==========
	RelativeLayout departure_place,displace_place,aim_place,goods_back;
	TextView departure_place_name,aim_place_name;
	ImageView departure_place_icon,aim_place_icon;
	ListView cityOneList,cityTwoList;
	RunCity_poplistAdapter cityAdapterOne;
	RunCity_popchildlistAdapter cityAdapterTwo;
	/**
	 * currentPage starts at 1 and totalPageNum comes from the server; comparing the two decides
	 * whether the footer offers another page.
	 */
	private int currentPage=1,totalPageNum=1;
	/**
	 * Set to true whenever a filter is chosen or swapped and never reset in this class, so after
	 * that, page-one results no longer overwrite the cache.
	 */
	private boolean isHasTerm;
	private String userId;
	//=====检索信息=================
	private String fromPCode="",fromCCode="",fromTCode="";
	private String toPCode="",toCCode="",toTCode="";
	/**
	 * Keep the last picked codes per side so the city popup reopens with the previous selection;
	 * swapped together with the codes when the places are exchanged.
	 */
	private CityPopupWindow.BackCity fromBackCity=new CityPopupWindow.BackCity()
	,toBackCity=new CityPopupWindow.BackCity();
	/**
	 * Tracks only the latest request so refurbish can cancel it before starting a new refresh.
	 */
	private RequestHandle requestHandle;
	@Override
	protected void onResume() {
		super.onResume();
		refurbish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favorite);
		//添加到Activity容器中遍历
		LocationApplication application = (LocationApplication) getApplication();  
        application.addActivity(this);  
		ptrClassicFrameLayout=(PtrClassicFrameLayout)findViewById(R.id.ptrClassicFrameLayout);
		goods_list=(ListView)findViewById(R.id.goods_list);
		
		departure_place=(RelativeLayout)findViewById(R.id.departure_place);
		displace_place=(RelativeLayout)findViewById(R.id.displace_place);
		aim_place=(RelativeLayout)findViewById(R.id.aim_place);
		goods_back=(RelativeLayout)findViewById(R.id.goods_back);
		
		aim_place_name=(TextView)findViewById(R.id.aim_place_name);
		departure_place_name=(TextView)findViewById(R.id.departure_place_name);
		departure_place_icon=(ImageView)findViewById(R.id.departure_place_icon);
		aim_place_icon=(ImageView)findViewById(R.id.aim_place_icon);
		
		departure_place.setOnClickListener(this);
		displace_place.setOnClickListener(this);
		aim_place.setOnClickListener(this);
		goods_back.setOnClickListener(this);
		//已登录时取用户ID
		if(NetWorkUtils.isLogin(this)){
			userId=NetWorkUtils.getuserID(this);
		}
				//缓存数据
				List<Goods> cacheList=DataBufferUtils.readFavoriteGoods(this);
				if(cacheList!=null){
					favoriteListAll=cacheList;
				}
				adapter=new GoodsAdapter(this,handler);
				adapter.setList(favoriteListAll);
				// The footer is added before setAdapter, because older Android versions reject
				// addFooterView on a ListView that already has an adapter.
				addFooterView();
				goods_list.setAdapter(adapter);
				//======ptr下拉刷新-start	
				ptrClassicFrameLayout.setLastUpdateTimeRelateObject(this);
				ptrClassicFrameLayout.setDurationToCloseHeader(1000);
				ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
					@Override
					public void onRefreshBegin(PtrFrameLayout frame) {
						// Every pull, manual or triggered by refurbish, restarts from page one.
						currentPage=1;
						netData();
					}
					@Override
					public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
						return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
					}
				});
				//======ptr下拉刷新-end==
				refurbish();
				
				goods_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions at or beyond the list size belong to the footer row, e.g. with
						// 5 items the footer is position 5, and are ignored.
						if(position<favoriteListAll.size()){
							//进入详情页面 (跳转传数据)
							if("0".equals(favoriteListAll.get(position).getIsStruct())){
								Intent intent=new Intent(MyFavoriteActivity.this,DetailGoods2Activity.class);
								 Bundle bundle=new Bundle();
								 bundle.putSerializable("info", favoriteListAll.get(position)); 
								 bundle.putInt("position", position); 
								 bundle.putBoolean("isFavorite", true);
							     intent.putExtras(bundle); 
								startActivity(intent);
							}else{
								Intent intent=new Intent(MyFavoriteActivity.this,DetailGoodsActivity.class);
								Bundle bundle=new Bundle();
								bundle.putSerializable("info", favoriteListAll.get(position)); 
						        bundle.putInt("position", position); 
						        bundle.putBoolean("isFavorite", true);
								intent.putExtras(bundle); 
								startActivity(intent);
							}
						}
					}
				});
	}
	/**
	 * Cancels any running request and closes an open header, then posts autoRefresh 10 ms later,
	 * which fires onRefreshBegin and so loads page one.
	 */
	private void refurbish(){
		if(requestHandle!=null){
			requestHandle.cancel(true);
		}
		ptrClassicFrameLayout.refreshComplete();
		if(NetWorkUtils.isAvailable(MyFavoriteActivity.this)){
			//立即刷新
			ptrClassicFrameLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					ptrClassicFrameLayout.autoRefresh();
				}
			}, 10);
		}else{
			Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 设置状态
	 */
	private void setState(){
		// Once the last page is reached, e.g. page 3 of 3, the footer shows the all-loaded text
		// and is made unclickable; otherwise it offers loading more. Both branches hide the
		// progress layout.
		if(totalPageNum<=currentPage){
			footer_click.setText(R.string.footer_all);
			footer_click.setClickable(false);
			footer_layout.setVisibility(View.GONE);
			footer_click.setVisibility(View.VISIBLE);
		}else{
			footer_click.setText(R.string.footer_click);
			footer_click.setClickable(true);
			footer_layout.setVisibility(View.GONE);
			footer_click.setVisibility(View.VISIBLE);
		}
	}
	//添加底部
	private void addFooterView(){
		// The footer is inflated only once; later calls only reset its visibility and state.
		if(footerView==null){
			LayoutInflater mInflater=(LayoutInflater)this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
			footerView=mInflater.inflate(R.layout.item_footer, null);
			footer_click=(TextView)footerView.findViewById(R.id.footer_click);
			footer_layout=(RelativeLayout)footerView.findViewById(R.id.footer_layout);
			footer_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					footer_click.setVisibility(View.GONE);
					footer_layout.setVisibility(View.VISIBLE);
					if(totalPageNum>currentPage){
						//加载
						currentPage++;
						netData();
					}
				}
			});
			goods_list.addFooterView(footerView);
		}
		footer_click.setVisibility(View.VISIBLE);
		footer_layout.setVisibility(View.GONE);
		setState();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goods_back:
			finish();
			break;
		// **********************搜索区域开始***********************
		case R.id.departure_place:// 出发地
			// 出发地变蓝
			departure_place_icon.setImageResource(R.drawable.select_city_c);
			opencity(departure_place_name, true);
			break;
		case R.id.displace_place:// 交换地点
			// The swap is decided by the placeholder labels. If both are placeholders, nothing
			// happens. If only one side is set, its name and codes move to the other side and the
			// emptied side is reset. If both are set, everything is exchanged.
			String depaname=departure_place_name.getText().toString();
			String aimname=aim_place_name.getText().toString();
			if("出发地".equals(depaname)
					&&"目的地".equals(aimname)){
				//都不变
				return;
			}
			//出发 目的地
			if("出发地".equals(depaname)){
				//出发地变目的地
				departure_place_name.setText(aimname);
				fromPCode=toPCode;
				fromCCode=toCCode;
				fromTCode=toTCode;
				aim_place_name.setText("目的地");
				toPCode="";
				toCCode="";
				toTCode="";
			}else if("目的地".equals(aimname)){
				//目的地变出发地
				aim_place_name.setText(depaname);
				toPCode=fromPCode;
				toCCode=fromCCode;
				toTCode=fromTCode;
				departure_place_name.setText("出发地");
				fromPCode="";
				fromCCode="";
				fromTCode="";
			}else{
				//全换
				departure_place_name.setText(aimname);
				aim_place_name.setText(depaname);
				
				String tpcode=fromPCode;
				String tccode=fromCCode;
				String ttcode=fromTCode;
				fromPCode=toPCode;
				fromCCode=toCCode;
				fromTCode=toTCode;
				toPCode=tpcode;
				toCCode=tccode;
				toTCode=ttcode;
			}
			// The popup selections are exchanged too, so each popup reopens with the codes now on
			// its side.
			CityPopupWindow.BackCity tback=fromBackCity;
			fromBackCity=toBackCity;
			toBackCity=tback;
			isHasTerm=true;
			// 刷新第一页
			currentPage=1;
			netData();
			break;
		case R.id.aim_place:// 目的地
			// 目的地变蓝
			aim_place_icon.setImageResource(R.drawable.select_city_c);
			opencity(aim_place_name, false);
			break;
			default:
				break;
		}
	}
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 0 comes from the adapter after a successful grab with the row in arg1; -1
			// and 8 carry text to show; 1 carries the response body from netData.
			switch (msg.what) {
			case 0:
				//抢单成功
				Toast.makeText(MyFavoriteActivity.this, "抢单成功", Toast.LENGTH_SHORT).show();
				int position=msg.arg1;
				// A position of -1 or one past the end skips the marking, but the list is still
				// written to the cache and redrawn.
				if(position!=-1&&position<favoriteListAll.size()){
					favoriteListAll.get(position).setIsGrabPublish("0");
				}
				//更新内存
				DataBufferUtils.writeFavoriteGoods(MyFavoriteActivity.this, favoriteListAll);
				//===更新UI
				adapter.setList(favoriteListAll);
				adapter.notifyDataSetChanged();
				break;
			case -1:
				String result=(String) msg.obj;
				Toast.makeText(MyFavoriteActivity.this,result, Toast.LENGTH_SHORT).show();
				break;
			case 8:
				String value=(String) msg.obj;
				Toast.makeText(MyFavoriteActivity.this,value, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				//更新数据
				String resultEntity=(String) msg.obj;
				//解析
				Gson gson=new Gson();
				// Gson returns null for an empty body, which is treated as an empty page; a
				// malformed body makes fromJson throw.
				FavoriteInfos vo=gson.fromJson(resultEntity, FavoriteInfos.class);
				if(vo==null){
					favoriteList=new ArrayList<Goods>();
				}else{
					favoriteList=vo.getFavorites();
					String countpage=vo.getTotalPageNum();
					// A missing page count keeps the previous totalPageNum.
					if(countpage!=null){
						totalPageNum=Integer.parseInt(countpage);	
					}
					// Only the unfiltered first page is cached, so the cache mirrors what onCreate
					// should show before the first response.
					if(!isHasTerm&&currentPage==1){
						//写入内存
						DataBufferUtils.writeFavoriteGoods(MyFavoriteActivity.this,favoriteList);
					}
					if(favoriteList==null){
						favoriteList=new ArrayList<Goods>();
					}
				}
				// Runs after totalPageNum has been updated, so the footer reflects the new count.
				setState();
				// Page one replaces the list (for example after a new filter), while page 2
				// onwards is appended to the rows already loaded.
				if(currentPage==1){
					if(favoriteList==null){
						favoriteList=new ArrayList<Goods>();
					}
					favoriteListAll=favoriteList;
				}else{
					favoriteListAll.addAll(favoriteList);
				}
				// This branch applies only when no adapter exists yet; onCreate normally creates
				// one, so the usual path is the update below.
				if(adapter==null){
					adapter=new GoodsAdapter(MyFavoriteActivity.this,handler);
					adapter.setList(favoriteListAll);
					goods_list.setAdapter(adapter);
				}else{
					adapter.setList(favoriteListAll);
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}		
	};
	/**
	 * Builds the query from userId, the six region codes and currentPage. On success it hands the
	 * body to the handler; on failure it shows the error and steps the page back, e.g. a failed
	 * page 3 returns to 2. Either way, refreshComplete closes the pull header.
	 */
	private void netData(){
		if(NetWorkUtils.isAvailable(this)){
			String UrlHead="http://www.freight-backend.example/freight-driver/user/favorite/getFavoriteInfos.do?";
			String U_ID="userId="+userId;
			String FROM_P_CODE="&fromPCode="+fromPCode;
			String FROM_C_CODE="&fromCCode="+fromCCode;
			String FROM_T_CODE="&fromTCode="+fromTCode;
			String TO_P_CODE="&toPCode="+toPCode;
			String TO_C_CODE="&toCCode="+toCCode;
			String TO_T_CODE="&toTCode="+toTCode;
			String CUU_PAGE="&pageNo="+currentPage;
			String SEC_KEY="&accessToken=";
			String getUrl=UrlHead+U_ID+FROM_P_CODE+FROM_C_CODE+FROM_T_CODE+TO_P_CODE+TO_C_CODE+TO_T_CODE+CUU_PAGE+SEC_KEY;
			requestHandle=DownData.instance().downDataGet(getUrl, new DownData.onDownListener() {
				@Override
				public void getValue(boolean issuccess, String resultEntity) {
					if(issuccess){
						handler.sendMessage(handler.obtainMessage(1, resultEntity));
					}else{
						//网络异常
						Toast.makeText(MyFavoriteActivity.this, resultEntity+"", Toast.LENGTH_SHORT).show();
						// Page one is never stepped back, so a failed first load stays on page 1.
						if(currentPage>1){
							currentPage--;
						}
						setState();
					}
					ptrClassicFrameLayout.refreshComplete();
				}
			});
		}else{
			Toast.makeText(MyFavoriteActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			if(currentPage>1){
				currentPage--;
			}
			// The offline path restores the footer directly instead of through setState, leaving
			// its text and clickability as they were.
			footer_click.setVisibility(View.VISIBLE);
			footer_layout.setVisibility(View.GONE);
			ptrClassicFrameLayout.refreshComplete();
		}
	}
	/**
	 * POPUPWindows监听点击背景关闭
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			// Restores the window to full opacity and turns both place icons back to their
			// unselected image when the popup closes.
			WindowManager.LayoutParams params = MyFavoriteActivity.this.getWindow().getAttributes();
			params.alpha = 1.f;
			MyFavoriteActivity.this.getWindow().setAttributes(params);
			
			//出发地变黑
			departure_place_icon.setImageResource(R.drawable.select_city_black);
			//目的地变黑
			aim_place_icon.setImageResource(R.drawable.select_city_black);
		}
	}
	/**
	 * flag true edits the departure side and false the destination side. showCetY is the label's
	 * bottom edge in window coordinates, e.g. top 120 plus height 48 gives 168.
	 */
	private void opencity(TextView parent,final boolean flag){
		int showLoc[]=new int[2];
		parent.getLocationInWindow(showLoc);
		int showCetY=showLoc[1]+parent.getHeight();
		
		CityPopupWindow cityWindow=
				CityPopupWindow.instance(this).
				showAllWindow(showCetY,flag?fromBackCity:toBackCity,new CityPopupWindow.onBackCityListener() {
					@Override
					public void setCityInfo(CityPopupWindow.BackCity e) {
						// 点击确定
						if (flag) {
							// The most specific non-empty name wins. A level-three name sets all
							// three codes, a level-two name clears the third code, and a level-one
							// name keeps only the first. Otherwise, and also for a null result,
							// the side is reset to its placeholder.
							if (e != null) {
								if (e.getCityName3() != null
										&& !"".equals(e.getCityName3())) {
									departure_place_name.setText(e
											.getCityName3());
									fromPCode = e.getCityCode1();
									fromCCode = e.getCityCode2();
									fromTCode = e.getCityCode3();
								} else if (e.getCityName2() != null
										&& !"".equals(e.getCityName2())) {
									departure_place_name.setText(e
											.getCityName2());
									fromPCode = e.getCityCode1();
									fromCCode = e.getCityCode2();
									fromTCode = "";
								} else if (e.getCityName1() != null
										&& !"".equals(e.getCityName1())) {
									departure_place_name.setText(e
											.getCityName1());
									fromPCode = e.getCityCode1();
									fromCCode = "";
									fromTCode = "";
								} else {
									departure_place_name.setText("出发地");
									fromPCode = "";
									fromCCode = "";
									fromTCode = "";
								}
							} else {
								departure_place_name.setText("出发地");
								fromPCode = "";
								fromCCode = "";
								fromTCode = "";
							}
							// Stores the chosen codes so the next opening of this popup starts
							// from them.
							fromBackCity.setCityCode1(fromPCode);
							fromBackCity.setCityCode2(fromCCode);
							fromBackCity.setCityCode3(fromTCode);
						} else {
							// 设置目的地名称
							if (e != null) {
								if (e.getCityName3() != null
										&& !"".equals(e.getCityName3())) {
									aim_place_name
											.setText(e.getCityName3());
									toPCode = e.getCityCode1();
									toCCode = e.getCityCode2();
									toTCode = e.getCityCode3();
								} else if (e.getCityName2() != null
										&& !"".equals(e.getCityName2())) {
									aim_place_name
											.setText(e.getCityName2());
									toPCode = e.getCityCode1();
									toCCode = e.getCityCode2();
									toTCode = "";
								} else if (e.getCityName1() != null
										&& !"".equals(e.getCityName1())) {
									aim_place_name
											.setText(e.getCityName1());
									toPCode = e.getCityCode1();
									toCCode = "";
									toTCode = "";
								} else {
									aim_place_name.setText("目的地");
									toPCode = "";
									toCCode = "";
									toTCode = "";
								}
							} else {
								aim_place_name.setText("目的地");
								toPCode = "";
								toCCode = "";
								toTCode = "";
							}
							toBackCity
							.setCityCode1(toPCode);
							toBackCity
							.setCityCode2(toCCode);
							toBackCity
							.setCityCode3(toTCode);
						}
						// 重置第一页
						isHasTerm = true;
						currentPage = 1;
						 netData();
					}
				});
		//添加关闭监听
		cityWindow.setOnDismissListener(new poponDismissListener());
		cityWindow.showAsDropDown(parent);
	}
	
}
