/*
 * Shows the details of one goods listing handed in through the launching intent, and lets the
 * driver share it, call the shipper, grab the order and add or remove it as a favorite. onCreate
 * reads the extras and fills every view, using fallback text for missing values. onClick
 * dispatches on the tapped view's id and starts requests through DownData. Their callbacks report
 * most outcomes as numbered messages to the handler, which updates the buttons and broadcasts the
 * change with the list position. The fields flag, isState and canAddFavorite are shared between
 * onClick, the callbacks and the handler, and record grab state and favorite mode.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.photoview.PhotoView;
import com.meldaria.freight.driver.photoview.PhotoViewAttacher;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.NewlineViewGroup;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.SharePopupWindow;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.CarVo;
import com.meldaria.freight.driver.vo.Goods;

import java.util.HashMap;
import java.util.Map;

public class DetailGoodsActivity extends Activity implements View.OnClickListener {

	/**
	 * Index of this listing in the caller's list; every broadcast sent from here (complain,
	 * collect, loot) carries it so the receiver can update that row.
	 */
	private int position;
	private TextView complain;
	private TextView goods_info;
	private TextView goods_info_linkMan;
	private TextView goods_info_enterpriseName;
	private TextView goods_info_from;
	private TextView goods_info_to;
	private TextView goods_info_weight;
	private TextView goods_info_price;
	private TextView goods_info_carLength;
	private TextView goods_info_remark;
	private TextView goods_info_volume;
	private NewlineViewGroup goods_info_carType;
	private NewlineViewGroup goods_info_describe;
	private RelativeLayout goods_info_favorite;
	private ImageView goods_info_favorite_icon;
	private ImageView goods_info_isAuth;
	private TextView goods_info_publishTime;
	private RelativeLayout goods_details_back;
	private RelativeLayout options_share;
	private RelativeLayout popshow_rel;
	private PhotoView big_img;
	private TextView goods_details_call;
	private TextView goods_details_loot;
	/**
	 * True once the listing counts as grabbed, either from isGrabPublish "0" at start or after
	 * handler case 0; it enables the call button and blocks the grab branch.
	 */
	private boolean flag;
	private TextView goods_info_loadDate;
	private Goods goods;
	private LinearLayout four_details_layout_2;
	private LinearLayout one_details_layout_3;
	/**
	 * True means the next favorite tap adds a favorite, false means it cancels one; set in
	 * onCreate and flipped by handler cases 1 and 2.
	 */
	private boolean canAddFavorite;
	private boolean isShowFavorite;
	/**
	 * Id returned by the add-favorite request, sent out in the collect broadcast of handler case
	 * 1.
	 */
	private String favoriteId="";
	private ImageView goods_info_img;
	private Bitmap photoBitmap;
	/**
	 * Most recent request; the loading dialog's back key cancels it, and each new request
	 * overwrites it, so only the latest can be cancelled that way.
	 */
	private RequestHandle requestHandle;
	String imagepath="";
	private final int COMPLAINREQUESTCODE=200;
	private boolean isComplain;
	/**
	 * Busy guard for the grab flow: set when a grab starts and cleared on each failure path and on
	 * success, so taps while a request is pending do nothing.
	 */
	private boolean isState;
	private LoadDialog loadDialog;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_details);
		LocationApplication myApplication = (LocationApplication) getApplication();
		myApplication.addActivity(this);	
		// Reads the list position, the isFavorite flag and the Goods object stored under "info".
		Bundle bundle=this.getIntent().getExtras();
		position=bundle.getInt("position");
		isShowFavorite=bundle.getBoolean("isFavorite");
		goods=(Goods) bundle.get("info");
		// With no Goods there is nothing to show, so the activity finishes; the return is needed
		// because everything below dereferences goods.
		if(goods==null){
			Toast.makeText(this, "数据获取失败！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		//获得页面
		complain=(TextView) findViewById(R.id.complains);
		goods_info_favorite=(RelativeLayout) findViewById(R.id.goods_info_favorite);
		goods_info_favorite_icon=(ImageView) findViewById(R.id.goods_info_favorite_icon);
		goods_details_back=(RelativeLayout) findViewById(R.id.goods_details_back);
		options_share=(RelativeLayout) findViewById(R.id.options_share);
		goods_details_call=(TextView) findViewById(R.id.goods_details_call);
		goods_details_loot=(TextView) findViewById(R.id.goods_details_loot);
		goods_info=(TextView) findViewById(R.id.goods_info);
		goods_info_loadDate=(TextView) findViewById(R.id.goods_info_loadDate);
		goods_info_from=(TextView) findViewById(R.id.goods_info_from);
		goods_info_to=(TextView) findViewById(R.id.goods_info_to);
		goods_info_weight=(TextView) findViewById(R.id.goods_info_weight);
		goods_info_price=(TextView) findViewById(R.id.goods_info_price);
		goods_info_carLength=(TextView) findViewById(R.id.goods_info_carLength);
		goods_info_remark=(TextView) findViewById(R.id.goods_info_remark);
		goods_info_linkMan=(TextView) findViewById(R.id.goods_info_linkMan);
		goods_info_enterpriseName=(TextView) findViewById(R.id.goods_info_enterpriseName);
		goods_info_publishTime=(TextView) findViewById(R.id.goods_info_publishTime);
		goods_info_volume=(TextView) findViewById(R.id.goods_info_volume);
		goods_info_carType=(NewlineViewGroup) findViewById(R.id.goods_info_carType);
		goods_info_describe=(NewlineViewGroup) findViewById(R.id.goods_info_describe);
		goods_info_isAuth=(ImageView) findViewById(R.id.goods_info_isAuth);
		four_details_layout_2=(LinearLayout) findViewById(R.id.four_details_layout_2);
		one_details_layout_3=(LinearLayout) findViewById(R.id.one_details_layout_3);
		goods_info_img=(ImageView) findViewById(R.id.goods_info_img);
		//设置抢单信息
		String isGrabPublish=goods.getIsGrabPublish();
		Log.i("value", "用户"+getuserID()+"   "+getusername());
		// isGrabPublish "0" means already grabbed: call turns green, grab gray, flag true; "1" is
		// the reverse. Any other value keeps the layout's default backgrounds and leaves flag
		// false, so the grab branch stays open.
		if("0".equals(isGrabPublish)){
			goods_details_call.setBackgroundResource(R.drawable.btn_circular_green);
			goods_details_loot.setBackgroundResource(R.drawable.btn_circular_gray);
			flag=true;	
		}
		if("1".equals(isGrabPublish)){
			goods_details_call.setBackgroundResource(R.drawable.btn_circular_gray);
			goods_details_loot.setBackgroundResource(R.drawable.btn_circular_red);
			flag=false;	
		}
		//判断是否认证
		if("0".equals(goods.getIsAuth())){
			goods_info_isAuth.setImageBitmap(null);
		}else if("1".equals(goods.getIsAuth())){
			goods_info_isAuth.setImageResource(R.drawable.ul_approve);
		}
		//隐藏投诉
		complain.setVisibility(View.GONE);
		//设置页面
		goods_info.setText(goods.getInfoContent());
		//设置收藏信息
		if(!("0".equals(goods.getFavoriteId())) && goods.getFavoriteId()!=null){
			goods_info_favorite_icon.setBackgroundResource(R.drawable.btn_collect_c);
			canAddFavorite=false;
		}else{
			goods_info_favorite_icon.setBackgroundResource(R.drawable.btn_collect);
			canAddFavorite=true;
		}
		// Null, empty and the literal text "null" all count as missing here, and the same test is
		// used for the destination, contact and enterprise name.
		if(goods.getFromPlace()!=null && !"".equals(goods.getFromPlace()) && !"null".equals(goods.getFromPlace())){
			goods_info_from.setText(goods.getFromPlace()+"");
		}else{
			goods_info_from.setText("出发地不详");
		}
		if(goods.getToPlace()!=null && !"".equals(goods.getToPlace()) && !"null".equals(goods.getToPlace())){
			goods_info_to.setText(goods.getToPlace()+"");
		}else{
			goods_info_to.setText("目的地不详");
		}
		// A load date of 0 means none was given, so the row keeps the layout's default visibility.
		if(goods.getLoadDate()!=0){
			one_details_layout_3.setVisibility(View.VISIBLE);
			goods_info_loadDate.setText(DateUtils.getDateToString(goods.getLoadDate())+"");
		}
		String weight=goods.getWeight();
		String weightUnit=goods.getWeightUnit();
			weight=NetWorkUtils.setInfoToPoint(weight, "载重不详", weightUnit);
		goods_info_weight.setText(weight);
		String volume=goods.getVolume();
		// Only null and empty count as missing here; otherwise the volume unit is appended
		// directly, e.g. "20" and "方" give "20方".
		if(volume!=null && !"".equals(volume)){
			goods_info_volume.setText(volume+goods.getVolumeUnit());
		}else{
			goods_info_volume.setText("体积不详");
		}
		
		String price=goods.getPrice();
		String priceUnit=goods.getPriceUnit();
			price=NetWorkUtils.setInfoToPoint(price);
		// A null formatted price shows the negotiable text; a missing unit (null, empty or "null")
		// gives the price plus "元"; otherwise, for a formatted price P and unit "吨", the text is
		// "P元/吨".
		if(price==null){
			goods_info_price.setText("面议");
		}else if(priceUnit==null || "".equals(priceUnit)|| "null".equals(priceUnit)){
			goods_info_price.setText(price+"元");
		}else{
			goods_info_price.setText(price+"元/"+priceUnit);
		}
		// Car lengths come as comma-separated names; empty pieces are dropped and the rest joined
		// with tabs. E.g. "9.6米,,13米" becomes "9.6米\t13米\t", and trim removes the trailing tab.
		// ",," splits to no pieces, so "车长不限" shows.
		String carLengthList="";
		if(goods.getCarLengthNeedName()!=null && !"".equals(goods.getCarLengthNeedName())){
			String[] carLengthListArray=goods.getCarLengthNeedName().split(",");
			for (String carLenght : carLengthListArray) {
				if(carLenght!=null && !"".equals(carLenght)){
					carLengthList=carLengthList+carLenght+"\t";
				}
			}
		}
		if("".equals(carLengthList)){
			goods_info_carLength.setText("车长不限");
		}else{
			goods_info_carLength.setText(carLengthList.trim());
		}
		
		String mark=goods.getMark();
		if(mark==null || "".equals(mark)){
			goods_info_remark.setText("无");
		}else{
			goods_info_remark.setText(mark);
		}
		
		if(goods.getLinkMan()==null || "".equals(goods.getLinkMan())|| "null".equals(goods.getLinkMan())){
			goods_info_linkMan.setText("联系人不详");
		}else{
			goods_info_linkMan.setText(goods.getLinkMan());
		}
		if(goods.getEnterpriseName()!=null && !"".equals(goods.getEnterpriseName()) && !"null".equals(goods.getEnterpriseName())){
			four_details_layout_2.setVisibility(View.VISIBLE);
			goods_info_enterpriseName.setText(goods.getEnterpriseName());
		}
		
		if(goods.getPublishTime()==0){
			goods_info_publishTime.setText("发布时间不详");
		}else{
			goods_info_publishTime.setText(DateUtils.getDateToString(goods.getPublishTime()));
		}
		
		// Cleared first so only this listing's chips remain; each non-empty comma piece becomes
		// its own option_item chip. A null or empty name gives one "车型不限" chip, while a name made
		// only of commas adds no chip at all.
		goods_info_carType.removeAllViews();
		if(goods.getCarTypeNeedName()!=null && !"".equals(goods.getCarTypeNeedName())){
			String[] strings=goods.getCarTypeNeedName().split(",");
			for (String string : strings) {
				if(string!=null && !"".equals(string)){
					View view=LayoutInflater.from(this).inflate(R.layout.option_item, null);
					TextView name=(TextView) view.findViewById(R.id.option_name);
					name.setText(string);
					goods_info_carType.addView(view);
				}
			}
		}else{
			View view=LayoutInflater.from(this).inflate(R.layout.option_item, null);
			TextView name=(TextView) view.findViewById(R.id.option_name);
			name.setText("车型不限");
			goods_info_carType.addView(view);
		}
		
		
		// Up to two chips, goods type name first, then goods name, each added only when non-empty;
		// a fresh view is inflated for the second because one view can have only one parent.
		goods_info_describe.removeAllViews();
		View view=LayoutInflater.from(this).inflate(R.layout.option_item, null);
		TextView name=(TextView) view.findViewById(R.id.option_name);
		if(goods.getGoodsTypeName()!=null && !"".equals(goods.getGoodsTypeName())){
			name.setText(goods.getGoodsTypeName());
			goods_info_describe.addView(view);
		}
		view=LayoutInflater.from(this).inflate(R.layout.option_item, null);
		name=(TextView) view.findViewById(R.id.option_name);
		if(goods.getGoodsName()!=null && !"".equals(goods.getGoodsName())){
			name.setText(goods.getGoodsName());
			goods_info_describe.addView(view);
		}
		
		//绑定监听事件
		goods_details_back.setOnClickListener(this);
		options_share.setOnClickListener(this);
		goods_info_favorite.setOnClickListener(this);
		goods_details_call.setOnClickListener(this);
		goods_details_loot.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tests the result code, not the request code, against 200; on a match the complain label
		// shows as done, repeat complaints are refused, and a complain broadcast carries the
		// position.
		if(resultCode==COMPLAINREQUESTCODE){
			complain.setText(" 已投诉");
			complain.setBackgroundResource(R.drawable.complain_round_2);
			isComplain=true;
			Intent intent=new Intent();
			intent.setAction("com.lzz.complain.success");
			intent.putExtra("position", position);
			sendBroadcast(intent);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Login state comes from the "islogin" preferences and the user id from "userinfo"; both
		// are read once per click for all branches.
		SharedPreferences prefer=getSharedPreferences("islogin", Context.MODE_PRIVATE);
		boolean islogin=prefer.getBoolean("is_login", false);
		String userId=getuserID();
		switch (v.getId()) {
		//返回
		case R.id.goods_details_back:
			this.finish();
			break;
		//分享
		case R.id.options_share:
			// Share text is the info content, contact name and first non-empty mobile (mobile1,
			// else mobile2) plus a fixed suffix; the share window is anchored on the grab button.
			if(goods!=null){
				String phone=goods.getLinkMobile1();
				if(phone==null || "".equals(phone)){
					phone=goods.getLinkMobile2();
				}
				String infoContent=goods.getInfoContent()+" 联系人："+goods.getLinkMan()+" "+phone+"。http://www.freight-app.example【货运通】";
				SharePopupWindow.instance(this).openShareWindow(goods_details_loot, infoContent);
			}
			break;
		//拨打电话
		case R.id.goods_details_call:
			//判断是否抢单
			if(flag){
				String phone=goods.getLinkMobile1();
				if(phone==null || "".equals(phone)){
					phone=goods.getLinkMobile2();
				}
				DialogHint.showMobileDialog(this, phone);
			}
			break;
		//抢单
		case R.id.goods_details_loot:
			//判断是否已经抢单
			if(!flag && !isState){
				isState=true;
				prefer=getSharedPreferences("islogin", Context.MODE_PRIVATE);
				islogin=prefer.getBoolean("is_login", false);
				final String loginUserId=getuserID();
				if(islogin && userId!=null && !"".equals(userId)){
					if(NetWorkUtils.isAvailable(this)){
						showLoadDialog();
						// The grab needs a vehicle, so the user's car list is fetched first; a car
						// count of "2" leads to grabSingle, "0" leads to handler case 3 (add-car
						// dialog), and a null reply or null count leads to case 6.
						String url="http://www.freight-app.example/freight-driver/user/car/getUserCars.do?userId="+loginUserId+"&accessToken=";
						requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
							
							@Override
							public void getValue(boolean isSuccess, String value) {
								if(isSuccess){
									Gson gson=new Gson();
									CarVo vo = gson.fromJson(value,
											CarVo.class);
										if(vo!=null){
											String num=vo.getCarCount();
											if(num!=null){
												int sum=Integer.parseInt(num);
												if(sum>0){
													// The loading dialog stays open here; grabSingle's
													// callback closes it on every outcome.
													grabSingle(goods.getGoodsSourceId(), goods.getPublishId(), loginUserId);
												}else{
													//没有车辆，提示添加车辆
													handler.sendMessage(handler.obtainMessage(3));
													closeLoadDialog();
												}
											}else{
												handler.sendMessage(handler.obtainMessage(6));
												closeLoadDialog();
											}
										}else{
											handler.sendMessage(handler.obtainMessage(6));
											closeLoadDialog();
										}
								}else{
									//获取车辆数据失败
									isState=false;
									Message msg=handler.obtainMessage();
									msg.what=-1;
									msg.obj=value+"";
									handler.sendMessage(msg);
									closeLoadDialog();
								}
							}
						});
					}else{
						isState=false;
						Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
					}
				}else{
					isState=false;
					// Not logged in (or no stored user id): handler case 5 opens the login screen.
					handler.sendMessage(handler.obtainMessage(5));
				}
			}
			
			break;
		//投诉
		case R.id.complains:
			if(isComplain){
				Toast.makeText(this, "对不起,请不要重复投诉", 3).show();
			}else{
				Intent intent=new Intent(this,ComplainActivity.class);
				String headImgId=goods.getUserPhoto();
				String name=goods.getLinkMan();
				String infoId=goods.getGoodsSourceId();
				String enterpriseName=goods.getEnterpriseName();
				intent.putExtra("infoId", infoId);
				intent.putExtra("headImgId", headImgId);
				intent.putExtra("name", name);
				intent.putExtra("phone", enterpriseName);
				intent.putExtra("infoType", "1");
				startActivityForResult(intent, COMPLAINREQUESTCODE);
			}
			break;	
		
		case R.id.goods_info_favorite:
			// Favorites need a logged-in user; adding is a POST with infoId, infoType "1", userId
			// and login name, and cancelling is a GET with the stored favorite id.
			if(islogin && userId!=null && !"".equals(userId)){
				if(canAddFavorite){
					Map<String, String> map=new HashMap<>();
					map.put("infoId", goods.getGoodsSourceId());
					map.put("infoType", "1");
					map.put("userId", userId);
					map.put("loginUserName", getusername());
					if(NetWorkUtils.isAvailable(this)){
						showLoadDialog();
						requestHandle = DownData.instance().downDataPost("http://www.freight-app.example/freight-driver/user/favorite/favoriteInfo.do", map, new DownData.onDownListener() {
							
							@Override
							public void getValue(boolean isSuccess, String value) {
								if(isSuccess){
									Gson gson=new Gson();
									BackVo backVo = gson.fromJson(value,
											BackVo.class);
									if(backVo==null){
										handler.sendMessage(handler.obtainMessage(6));
										closeLoadDialog();
									}else if("0".equals(backVo.getCode())){
										// The returned id is kept both in goods and in favoriteId,
										// so a later cancel in the same session uses it and case 1
										// can broadcast it.
										goods.setFavoriteId(backVo.getFavoriteId());
										Message msg=handler.obtainMessage();
										msg.what=1;
										msg.obj="收藏成功";
										favoriteId=backVo.getFavoriteId();
										handler.sendMessage(msg);
										closeLoadDialog();
									}else{
										Message msg=handler.obtainMessage();
										msg.what=-1;
										msg.obj="对不起，收藏失败！";
										handler.sendMessage(msg);
										closeLoadDialog();
									}
								}else{
									Message msg=handler.obtainMessage();
									msg.what=-1;
									msg.obj=value+"";
									handler.sendMessage(msg);
									closeLoadDialog();
								}
							}
						});
					}else{
						Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
					}
				}else{
					// Uses goods.getFavoriteId(), which holds either the id from the intent or the
					// one from the last add in this session.
					String url="http://www.freight-app.example/freight-driver/user/favorite/cancelFavorite.do?userId="+userId+"&favoriteId="+goods.getFavoriteId()+"&accessToken=";
					if(NetWorkUtils.isAvailable(this)){
						showLoadDialog();
						requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
							
							@Override
							public void getValue(boolean isSuccess, String value) {
								if(isSuccess){
									Gson gson=new Gson();
									BackVo backVo = gson.fromJson(value,
											BackVo.class);
									if(backVo!=null){
										if("0".equals(backVo.getCode())){
											// Stores whatever id the cancel reply carries; handler
											// case 2 then broadcasts an empty favoriteId and
											// switches back to add mode.
											goods.setFavoriteId(backVo.getFavoriteId());
											Message msg=handler.obtainMessage();
											msg.what=2;
											msg.obj="取消收藏成功";
											handler.sendMessage(msg);
											closeLoadDialog();
										}else{
											Message msg=handler.obtainMessage();
											msg.what=-1;
											msg.obj="对不起，取消收藏失败";
											handler.sendMessage(msg);
											closeLoadDialog();
										}	
									}else{
										handler.sendMessage(handler.obtainMessage(6));
										closeLoadDialog();
									}
								}else{
									Message msg=handler.obtainMessage();
									msg.what=-1;
									msg.obj=value+"";
									handler.sendMessage(msg);
									closeLoadDialog();
								}
							}
						});
					}else{
						Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				handler.sendMessage(handler.obtainMessage(5));
			}
			break;	
		case R.id.goods_info_img:
			// showpop must run first because it creates big_img; without a loaded photo the
			// placeholder image shows.
			showpop();
			if(photoBitmap==null){
				big_img.setImageResource(R.drawable.phone_card_big);
			}else{
				big_img.setImageBitmap(photoBitmap);
			}
			break;	
		default:
			break;
		}
		
	}
	
	/**
	 * Opens a full-screen popup on an opaque black background and dims the window to alpha 0.6;
	 * poponDismissListener restores it to 1. Tapping either the container or the photo dismisses
	 * it.
	 */
	public void showpop(){
		PopupWindow pop=new PopupWindow(this);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		View view=LayoutInflater.from(this).inflate(R.layout.popshowimg, null);
		popshow_rel = (RelativeLayout) view.findViewById(R.id.popshow_rel);
		big_img=(PhotoView) view.findViewById(R.id.shoew_big_img);
		pop.setContentView(view);
		ColorDrawable dw = new ColorDrawable(0xFF000000);
		pop.setBackgroundDrawable(dw);
		pop.setOutsideTouchable(false);
		pop.setFocusable(true);
		backgroundAlpha(0.6f);
		pop.setOnDismissListener(new poponDismissListener());
		popshow_rel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		big_img.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			
			@Override
			public void onPhotoTap(View view, float x, float y) {
				pop.dismiss();
			}
		});
		pop.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	//抢单
	private void grabSingle(String infoId, String publishId, String userId) {
		// Posts infoId, publishId, userId and login name. Code "0" sends handler case 0, a null
		// reply sends case 6, and any other code or a failed request shows a toast and clears
		// isState; each branch closes the loading dialog.
		Map<String, String> map=new HashMap<>();
		map.put("infoId", infoId);
		map.put("publishId", publishId);
		map.put("userId", userId);
		map.put("loginUserName", NetWorkUtils.getusername(this));
		requestHandle = DownData.instance().downDataPost(
				"http://www.freight-app.example/freight-driver/order/transport/grabWaybill.do", map,
				new DownData.onDownListener() {
					@Override
					public void getValue(boolean isSuccess, String value) {
						if (isSuccess) {
							Gson gson = new Gson();
							BackVo backVo = gson.fromJson(value,
									BackVo.class);
							if(backVo==null){
								handler.sendMessage(handler.obtainMessage(6));
								closeLoadDialog();
							}else if("0".equals(backVo.getCode())){
								Message msg=handler.obtainMessage();
								msg.what=0;
								msg.obj="抢单成功";
								handler.sendMessage(msg);
								closeLoadDialog();
							}else{
								isState=false;
								Toast.makeText(DetailGoodsActivity.this, backVo.getMsg()+"",
										Toast.LENGTH_SHORT).show();
								closeLoadDialog();
							}
						} else {
							isState=false;
							Toast.makeText(DetailGoodsActivity.this, value+"", Toast.LENGTH_SHORT).show();
							closeLoadDialog();
						}
					}
				});
	}
	//添加车辆弹框
	private void showDialog() {
		//设置背景透明
		WindowManager.LayoutParams layoutParams=getWindow().getAttributes();
		// Window alpha drops to 0.8 while the add-car dialog shows; DialogDismissListener sets it
		// back to 1.0 however the dialog closes.
		layoutParams.alpha=0.8f;
		getWindow().setAttributes(layoutParams);
		//加载弹框布局
		LayoutInflater inflater=LayoutInflater.from(this);
		View view=inflater.inflate(R.layout.dialog_layout, null);
		TextView message=(TextView) view.findViewById(R.id.dialog_message);
		TextView confirm=(TextView) view.findViewById(R.id.dialog_confirm);
		TextView cancal=(TextView) view.findViewById(R.id.dialog_cancal);
		message.setText("亲，抱歉，\n请先添加车辆再抢单！");
		final LoadDialog dialog=new LoadDialog(this, R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogDismissListener());
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm opens the add-car screen before dismissing; cancel only dismisses.
				startActivity(new Intent(DetailGoodsActivity.this,AddCarActivity.class));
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
	 * Sets the alpha of the whole activity window; the image popup passes 0.6 on show and 1 on
	 * dismiss.
	 */
	public void backgroundAlpha(float bgAlpha){
		WindowManager.LayoutParams lp=getWindow().getAttributes();
		lp.alpha=bgAlpha;
		getWindow().setAttributes(lp);
	}
	class poponDismissListener implements PopupWindow.OnDismissListener{
		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}
	}
	//恢复背景不透明
	class DialogDismissListener implements DialogInterface.OnDismissListener{
		@Override
		public void onDismiss(DialogInterface dialog) {
			WindowManager.LayoutParams layoutParams=getWindow().getAttributes();
			layoutParams.alpha=1.0f;
			getWindow().setAttributes(layoutParams);
		}
	}
	//抢单广播接收器
	public class GrabSingleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lzz.login.back".equals(intent.getAction())) {
				// 查询用户车辆
				String url="http://www.freight-app.example/freight-driver/user/car/getUserCars.do?userId="
						+ NetWorkUtils.getuserID(DetailGoodsActivity.this) + "&accessToken=";
				DownData.instance().downDataGet(url, new DownData.onDownListener() {
					@Override
					public void getValue(boolean isSuccess, String value) {
						if (isSuccess) {
							Gson gson = new Gson();
							CarVo vo = gson.fromJson(value, CarVo.class);
							String num = vo.getCarCount();
							if (num != null) {
								int sum = Integer.parseInt(num);
								if (sum < 0) {
									startActivity(new Intent(
											DetailGoodsActivity.this,
											AddCarActivity.class));
								}
							}
						}
					}
				});
			}
		}
	}
	//获取用户id
	private String getuserID(){
		// Returns "" when no id is stored, so callers test for empty rather than null.
		SharedPreferences preference=this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String userId=preference.getString("userId", "");
		return userId;
	}
	//获取用戶名
	private String getusername(){
		SharedPreferences preference=this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String username=preference.getString("accountName", "");
		return username;
	}
	
	/**
	 * Message codes: -1 failure with text in obj, 0 grab done, 1 favorite added, 2 favorite
	 * removed, 3 no vehicle, 5 not logged in, 6 unreadable reply. Cases -1, 0, 3 and 6 clear
	 * isState.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//请求失败
			case -1:					
				isState=false;
				String info=(String) msg.obj;
				Toast.makeText(DetailGoodsActivity.this, info+"", Toast.LENGTH_SHORT).show();
				break;
			//收藏成功
			case 1:
				String info1=(String) msg.obj;
				Toast.makeText(DetailGoodsActivity.this, info1+"", Toast.LENGTH_SHORT).show();
				// Switches the icon to filled, broadcasts the new favorite id with the position,
				// and puts the next tap into cancel mode.
				goods_info_favorite_icon.setBackgroundResource(R.drawable.btn_collect_c);
				Intent intent=new Intent();
				intent.setAction("com.lzz.collect.back");
				intent.putExtra("favoriteId", favoriteId);
				intent.putExtra("position", position);
				sendBroadcast(intent);
				canAddFavorite=false;
				break;
			//取消收藏成功
			case 2:
				String info12=(String) msg.obj;
				Toast.makeText(DetailGoodsActivity.this, info12+"", Toast.LENGTH_SHORT).show();
				Intent intent2=new Intent();
				intent2.setAction("com.lzz.collect.back");
				intent2.putExtra("favoriteId", "");
				intent2.putExtra("position", position);
				sendBroadcast(intent2);
				goods_info_favorite_icon.setBackgroundResource(R.drawable.btn_collect);
				canAddFavorite=true;
				break;
			//返回数据无法解析
			case 6:					
				isState=false;
				Toast.makeText(DetailGoodsActivity.this, "抱歉，请求失败", Toast.LENGTH_SHORT).show();
				break;
			//没有车辆
			case 3:
				isState=false;
				showDialog();
				break;
			//抢单成功
			case 0:
				// After a grab the loot broadcast carries the position, the button colors swap and
				// flag turns true, so calling works and the grab branch is closed.
				isState=false;
				String message=(String) msg.obj;
				Intent intent1=new Intent();
				intent1.setAction("com.lzz.loot.back");
				intent1.putExtra("position", position);
				sendBroadcast(intent1);
				goods_details_call.setBackgroundResource(R.drawable.btn_circular_green);
				goods_details_loot.setBackgroundResource(R.drawable.btn_circular_gray);
				flag=true;
				Toast.makeText(DetailGoodsActivity.this, message+"", Toast.LENGTH_SHORT).show();
				break;
			//未登录
			case 5:
				Intent intent3=new Intent(DetailGoodsActivity.this,LoginActivity.class);
				startActivity(intent3);
				break;
			}
		}
	};
	private void closeLoadDialog(){
		// Does nothing if no loading dialog was ever shown.
		if(loadDialog!=null){
			loadDialog.dismiss();
		}
	}
	private void showLoadDialog(){
		 // Each call creates a new dialog and replaces the reference, so closeLoadDialog dismisses
		 // only the latest one.
		 loadDialog = new LoadDialog(this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The first back press cancels the current request and returns false so the
				// dialog's default back handling closes it; every other key, including repeated
				// back events, is consumed by returning true.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if(requestHandle!=null){
						requestHandle.cancel(true);
					}
					return false;
				} else {
					return true;
				}
			}
		});
		loadDialog.show();
	}

}
