/*
 * Shows one freight listing received through the launching intent's extras and lets the driver
 * call, grab, favorite, share, complain about it or enlarge the poster's photo. onCreate fills the
 * views from the Goods object and sets the flags that later gate each click, and onClick
 * dispatches every registered view by id and starts asynchronous requests through DownData.
 * Request callbacks either toast directly or post coded messages to the handler, which updates
 * buttons and icons and broadcasts the change with the item's list position. A loading dialog is
 * opened before each request and closed on every callback branch, while isState keeps a second
 * grab from starting while one is pending.
 */
package com.meldaria.freight.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import com.meldaria.freight.driver.photoview.PhotoViewAttacher.OnPhotoTapListener;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.util.DialogHint;
import com.meldaria.freight.driver.util.ImageUtil;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.util.down.DownData.OnBitmapListener;
import com.meldaria.freight.driver.util.down.DownData.onDownListener;
import com.meldaria.freight.driver.view.SharePopupWindow;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.CarVo;
import com.meldaria.freight.driver.vo.Goods;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the click listener for all of its actionable views, so every button's handling
 * goes through the single switch in onClick.
 */
public class DetailGoods2Activity extends Activity implements OnClickListener {
	private RelativeLayout goods_details_back;
	private RelativeLayout goods_info_favorite;
	private ImageView goods_info_favorite_icon;
	private TextView complain;
	private RelativeLayout options_share;
	private TextView goods_details_call;
	private TextView goods_details_loot;
	private TextView goods_info_loadDate;// 装货时间
	private TextView goods_info_from;// 货物始发地
	private TextView goods_info_to;// 货物目的地
	private TextView goods_info_linkMan;// 货物联系人
	private TextView goods_info_enterpriseName;
	private TextView goods_info_publishTime;
	private ImageView goods_info_isAuth;
	private TextView goods_info;// 货物备注见明细
	private TextView goods_info_address;
	private TextView photo_line;// 图片上的虚线
	private ImageView goods_info_img;

	private RelativeLayout popshow_rel;
	private PhotoView big_img;

	private LinearLayout four_details_layout_2;
	private LinearLayout one_details_layout_3;
	private LinearLayout five_details_layout_1;
	/**
	 * Bitmap shown in the enlarged popup. It is decoded from the default drawable when the poster
	 * has no photo, or set from the download callback once DownData delivers the image. It stays
	 * null until then, and the popup falls back to a large placeholder in that case.
	 */
	private Bitmap photoBitmap;
	/**
	 * Id returned by a successful add-favorite request. The callback stores it before sending
	 * message 1, which broadcasts it. It starts empty.
	 */
	private String favoriteId = "";
	
	/**
	 * Index of this item in the launching list, copied from the extras and included in every
	 * broadcast so receivers can tell which row changed.
	 */
	private int position;
	/**
	 * True when the listing can only be called and not grabbed: the call button is green and grab
	 * taps do nothing. It is set from isGrabPublish at start and after a successful grab, and it
	 * keeps its default false when isGrabPublish is neither '0' nor '1'.
	 */
	private boolean flag;

	private Goods goods;
	private LoadDialog loadDialog;
	/**
	 * Handle of the most recent request, kept so a back press on the loading dialog can cancel it.
	 */
	private RequestHandle requestHandle;
	// 是否已经投诉
	private boolean isComplain;
	/**
	 * Chooses between the add and the cancel favorite request on the next tap. It is initialised
	 * from the listing's favorite id and flipped by handler messages 1 and 2.
	 */
	private boolean canAddFavorite;
	/**
	 * Set from the isFavorite extra. When true, the photo row, the dashed line and the complain
	 * button are hidden.
	 */
	private boolean isShowFavorite;
	/**
	 * In-flight guard for the grab chain (vehicle count check, then grab). Every failure path and
	 * the success message clear it.
	 */
	private boolean isState;
	/**
	 * Applies request results on the main thread, where the activity creates this handler, keyed
	 * by what: 0 grab succeeded, -1 request rejected with text in obj, 1 favorite added, 2
	 * favorite removed, 3 user has no vehicle, 5 login needed, 6 response unreadable or missing
	 * its count.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// Grab succeeded: swap the button colours so calling becomes possible and set flag so
			// further grab taps are ignored. The broadcast tells receivers which position was
			// grabbed.
			case 0:
				isState = false;
				String str = (String) msg.obj;
				Intent intent = new Intent();
				intent.setAction("com.lzz.loot.back");
				intent.putExtra("position", position);
				sendBroadcast(intent);
				goods_details_call
						.setBackgroundResource(R.drawable.btn_circular_green);
				goods_details_loot
						.setBackgroundResource(R.drawable.btn_circular_gray);
				flag = true;
				Toast.makeText(DetailGoods2Activity.this, str + "", Toast.LENGTH_SHORT).show();
				break;
			// Rejection text from the server. isState is cleared here because this code is sent by
			// the favorite callbacks, which never set it.
			case -1:
				isState = false;
				String stre = (String) msg.obj;
				Toast.makeText(DetailGoods2Activity.this, stre + "", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// favoriteId was assigned by the add callback before this message was sent, so the
				// broadcast below carries the new id.
				String str1 = (String) msg.obj;
				Toast.makeText(DetailGoods2Activity.this, str1 + "", Toast.LENGTH_SHORT).show();
				goods_info_favorite_icon
						.setBackgroundResource(R.drawable.btn_collect_c);
				
				Intent intent1 = new Intent();
				intent1.setAction("com.lzz.collect.back");
				intent1.putExtra("favoriteId", favoriteId);
				intent1.putExtra("position", position);
				sendBroadcast(intent1);
				canAddFavorite = false;
				break;
			case 2:
				String str2 = (String) msg.obj;
				Toast.makeText(DetailGoods2Activity.this, str2 + "", Toast.LENGTH_SHORT).show();
				Intent intent2 = new Intent();
				intent2.setAction("com.lzz.collect.back");
				// An empty favoriteId in this broadcast signals that the favorite was removed.
				intent2.putExtra("favoriteId", "");
				intent2.putExtra("position", position);
				sendBroadcast(intent2);
				goods_info_favorite_icon
						.setBackgroundResource(R.drawable.btn_collect);
				canAddFavorite = true;
				break;
			// No vehicle registered: release the grab guard and prompt the user to add one.
			case 3:
				isState = false;
				showDialog();
				break;
			// Sent when the login flag is off or no user id is stored.
			case 5:
				startActivity(new Intent(DetailGoods2Activity.this,
						LoginActivity.class));
				break;
			case 6:
				isState = false;
				Toast.makeText(DetailGoods2Activity.this, "抱歉，请求失败", Toast.LENGTH_SHORT)
						.show();

				break;

			default:
				break;
			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_details2);

		// Registers this screen in the application's list of open activities.
		LocationApplication app = (LocationApplication) getApplication();
		app.addActivity(this);
		// The launching intent must carry extras. A missing 'info' entry finishes the screen
		// before any view is touched.
		Bundle bundle = getIntent().getExtras();

		position = bundle.getInt("position");
		isShowFavorite = bundle.getBoolean("isFavorite");
		goods = (Goods) bundle.get("info");
		if (goods == null) {
			Toast.makeText(this, "数据获取失败！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		complain=(TextView) findViewById(R.id.complain);
		goods_info_favorite = (RelativeLayout) findViewById(R.id.goods_info_favorite);
		goods_info_favorite_icon = (ImageView) findViewById(R.id.goods_info_favorite_icon);
		goods_details_back = (RelativeLayout) findViewById(R.id.goods_details_back);
		options_share = (RelativeLayout) findViewById(R.id.options_share);
		goods_details_call = (TextView) findViewById(R.id.goods_details_call);
		goods_details_loot = (TextView) findViewById(R.id.goods_details_loot);
		goods_info_loadDate = (TextView) findViewById(R.id.goods_info_loadDate);
		goods_info_from = (TextView) findViewById(R.id.goods_info_from);
		goods_info_to = (TextView) findViewById(R.id.goods_info_to);
		goods_info_linkMan = (TextView) findViewById(R.id.goods_info_linkMan);
		goods_info_enterpriseName = (TextView) findViewById(R.id.goods_info_enterpriseName);
		goods_info_publishTime = (TextView) findViewById(R.id.goods_info_publishTime);
		goods_info_isAuth = (ImageView) findViewById(R.id.goods_info_isAuth);

		goods_info = (TextView) findViewById(R.id.goods_info);
		goods_info_address = (TextView) findViewById(R.id.goods_info_address);

		photo_line = (TextView) findViewById(R.id.photo_line);
		four_details_layout_2 = (LinearLayout) findViewById(R.id.four_details_layout_2);
		one_details_layout_3 = (LinearLayout) findViewById(R.id.one_details_layout_3);
		five_details_layout_1 = (LinearLayout) findViewById(R.id.five_details_layout_1);

		goods_info_img = (ImageView) findViewById(R.id.goods_info_img);
		// '0' means the listing can only be called (call green, grab gray); '1' means it is open
		// for grabbing (call gray, grab red).
		String isGrabPublish = goods.getIsGrabPublish();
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
		// Shows the verified badge only for '1'. '0' clears it, and other values leave the
		// layout's image.
		if ("0".equals(goods.getIsAuth())) {
			goods_info_isAuth.setImageBitmap(null);
		} else if ("1".equals(goods.getIsAuth())) {
			goods_info_isAuth.setImageResource(R.drawable.ul_approve);
		}
		// In favorites mode the poster row and the complain button are not shown, so the photo
		// download below is also skipped.
		if (isShowFavorite) {
			five_details_layout_1.setVisibility(View.GONE);
			photo_line.setVisibility(View.GONE);
			complain.setVisibility(View.GONE);
		} else {
			complain.setOnClickListener(this);
			complain.setVisibility(View.VISIBLE);
			String complainState = goods.getIsComplain();
			// Complaint state '0' offers a complaint, '1' shows it as already filed and blocks
			// repeats, '2' hides the button entirely.
			if ("0".equals(complainState)) {
				complain.setText(" 投诉");
				complain.setBackgroundResource(R.drawable.complain_round_1);
				isComplain = false;
			} else if ("1".equals(complainState)) {
				complain.setText(" 已投诉");
				complain.setBackgroundResource(R.drawable.complain_round_2);
				isComplain = true;
			} else if ("2".equals(complainState)) {
				complain.setVisibility(View.GONE);
			}

			// Null, empty and the literal text 'null' all count as no photo. The default drawable
			// is then also decoded into photoBitmap so the enlarged view has an image.
			final String userPhoto = goods.getUserPhoto();
			if (userPhoto == null || "".equals(userPhoto) || "null".equals(userPhoto)) {
				photoBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.goodstocar);
				goods_info_img.setImageResource(R.drawable.goodstocar);
			} else {

				// Downloads asynchronously with phone_card as the placeholder. The listener keeps
				// the bitmap for the popup as well as displaying it.
				DownData.instance().downImage(this, goods_info_img, userPhoto,
						R.drawable.phone_card,
						new OnBitmapListener() {

							@Override
							public void getBitmap(Bitmap bitmap) {

								photoBitmap = bitmap;
								goods_info_img.setImageBitmap(bitmap);

							}
						});

			}
			// imagepath is always empty at this point because its field initializer runs at
			// construction. This only resolves a local file path through ImageUtil when userPhoto
			// is non-null and non-empty.
			if ("".equals(imagepath)) {
				if (userPhoto == null || "".equals(userPhoto)) {

				} else {
					imagepath = ImageUtil.getImageFilePath(this, userPhoto);
				}

			}

		}
		if (goods.getInfoContent() != null) {
			goods_info.setText(goods.getInfoContent());
		}
		// An absent address leaves the layout's own text in place.
		if (goods.getAddress() == null || "".equals(goods.getAddress())
				|| "null".equals(goods.getAddress())) {
		} else {
			goods_info_address.setText(goods.getAddress());
		}

		// A null or '0' favorite id means not yet favorited. '0'.equals(null) is false, so the
		// null case is caught by the second test.
		if ("0".equals(goods.getFavoriteId()) || goods.getFavoriteId() == null) {
			goods_info_favorite_icon
					.setBackgroundResource(R.drawable.btn_collect);
			canAddFavorite = true;
		} else {
			goods_info_favorite_icon
					.setBackgroundResource(R.drawable.btn_collect_c);
			canAddFavorite = false;
		}

		// 货物出发地
		if (goods.getFromPlace() == null || "".equals(goods.getFromPlace())
				|| "null".equals(goods.getFromPlace())) {

			goods_info_from.setText("出发地不详");
		} else {
			goods_info_from.setText(goods.getFromPlace() + "");
		}
		// 货物目的地
		if (goods.getToPlace() == null || "".equals(goods.getToPlace())
				|| "null".equals(goods.getToPlace())) {
			goods_info_to.setText("目的地不详");
		} else {
			goods_info_to.setText(goods.getToPlace() + "");
		}
		// 装货时间
		if (goods.getLoadDate() != 0) {
			one_details_layout_3.setVisibility(View.VISIBLE);
			goods_info_loadDate.setText(DateUtils.getDateToString(goods
					.getLoadDate()) + "");

		}
		// 联系人
		if (goods.getLinkMan() == null || "".equals(goods.getLinkMan())
				|| "null".equals(goods.getLinkMan())) {
			goods_info_linkMan.setText("联系人不详");
		} else {
			goods_info_linkMan.setText(goods.getLinkMan());
		}
		// 企业名称
		if (goods.getEnterpriseName() == null
				|| "".equals(goods.getEnterpriseName())
				|| "null".equals(goods.getEnterpriseName())) {

		} else {
			four_details_layout_2.setVisibility(View.VISIBLE);
			goods_info_enterpriseName.setText(goods.getEnterpriseName());
		}
		if (goods.getPublishTime() == 0) {
			goods_info_publishTime.setText("发布时间不详");
		} else {
			goods_info_publishTime.setText(DateUtils.getDateToString(goods
					.getPublishTime()));
		}
		// Listeners are attached last, once the flags they read have been initialised.
		goods_details_back.setOnClickListener(this);
		options_share.setOnClickListener(this);
		goods_info_favorite.setOnClickListener(this);

		goods_details_call.setOnClickListener(this);
		goods_details_loot.setOnClickListener(this);
		goods_info_img.setOnClickListener(this);
	}
	/**
	 * Request code used to start the complaint screen.
	 */
	private final int COMPLAINREQUESTCODE=200;
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code, not the request code, is compared with 200. A match switches the button
		// to the complained state and broadcasts the position.
		if(resultCode == COMPLAINREQUESTCODE) {
			complain.setText(" 已投诉");
			complain.setBackgroundResource(R.drawable.complain_round_2);
			isComplain = true;
			Intent intent=new Intent();
			intent.setAction("com.lzz.complain.success");
			intent.putExtra("position", position);
			sendBroadcast(intent);
		}
	};
	
	
	@Override
	public void onClick(View v) {
		// Login state and user id are read on every click. The favorite case uses both, and the
		// grab case re-reads the preference itself.
		SharedPreferences sp = getSharedPreferences("islogin",
				Context.MODE_PRIVATE);
		boolean islogin = sp.getBoolean("is_login", false);
		final String userId = NetWorkUtils.getuserID(DetailGoods2Activity.this);
		switch (v.getId()) {
		case R.id.complain:
			// A complaint already recorded blocks a second one.
			if(isComplain)
				Toast.makeText(this, "对不起,请不要重复投诉", 3).show();
			else{
				// Starts the complaint screen with the listing id, poster photo id, contact name
				// and enterprise name, and infoType '1'. The outcome returns through
				// onActivityResult.
				Intent intent=new Intent(DetailGoods2Activity.this, ComplainActivity.class);
				String headImgId = goods.getUserPhoto();
				String name = goods.getLinkMan();
				String infoId = goods.getGoodsSourceId();
				String enterpriseName = goods.getEnterpriseName();
				intent.putExtra("infoId", infoId);
				intent.putExtra("headImgId", headImgId);
				intent.putExtra("name", name);
				intent.putExtra("phone", enterpriseName);
				intent.putExtra("infoType", "1");
				startActivityForResult(intent,COMPLAINREQUESTCODE);
			}
			break;
		case R.id.goods_details_back:
			finish();
			break;
		case R.id.options_share:
			if (goods != null) {
				// Uses the first mobile number and falls back to the second when the first is null
				// or empty. The text joins the description, the contact and that number, and the
				// share popup is anchored to the grab button.
				String phone = goods.getLinkMobile1();
				if (phone == null || "".equals(phone)) {
					phone = goods.getLinkMobile2();
				}

				String content = goods.getInfoContent() + " " + "联系人：" + goods.getLinkMan() + " "
						+ phone + "。http://www.freight.example【货运助手】";

				SharePopupWindow.instance(DetailGoods2Activity.this)
						.openShareWindow(goods_details_loot, content);
			}
			break;
		case R.id.goods_details_call:
			// Calling is allowed only after the listing is marked as taken, whether at start or by
			// a successful grab.
			if (flag) {
				String phone = goods.getLinkMobile1();
				if (phone == null || "".equals(phone)) {
					phone = goods.getLinkMobile2();
				}
				DialogHint.showMobileDialog(DetailGoods2Activity.this, phone);
			}
			break;
		case R.id.goods_details_loot:
			// Grab runs only when flag is false and no grab is in flight. isState is set before
			// the login and network checks so rapid taps cannot start two chains, and each early
			// exit below clears it again.
			if (flag) {
			} else {
				if (isState) {

				} else {
					isState = true;
					if (getSharedPreferences("islogin", MODE_PRIVATE)
							.getBoolean("is_login", false)
							&& userId != null && !"".equals(userId)) {
						if (NetWorkUtils.isAvailable(DetailGoods2Activity.this)) {
							// First asks the server how many vehicles the user has, because
							// grabbing needs at least one.
							showLoadDialog();
							String url = "http://www.freight.example/freight-driver/user/car/getUserCars.do?userId="
									+ NetWorkUtils
											.getuserID(DetailGoods2Activity.this)
									+ "&accessToken=";
							requestHandle = DownData.instance().downDataGet(
									url, new onDownListener() {

										@Override
										public void getValue(boolean isSuccess,
												String value) {
											if (isSuccess) {
												Gson gson = new Gson();
												CarVo car = gson.fromJson(
														value, CarVo.class);
												if (car != null) {
													// carCount arrives as a string. For example, '2'
													// parses to 2 and calls grabSingle, leaving the
													// loading dialog open until the grab callback closes
													// it, while '0' sends message 3 to show the
													// add-vehicle prompt.
													String num = car
															.getCarCount();
													if (num != null) {
														int sum = Integer
																.parseInt(num);
														if (sum > 0) {
															// 抢单
															grabSingle(
																	goods.getGoodsSourceId(),
																	goods.getPublishId(),
																	NetWorkUtils
																			.getuserID(DetailGoods2Activity.this));
														} else {
															handler.sendMessage(handler
																	.obtainMessage(3));
															closeLoadDialog();
														}
													} else {
														// A missing count or an unreadable body ends the
														// chain with message 6, which also clears isState.
														handler.sendMessage(handler.obtainMessage(6));
														closeLoadDialog();
													}
												} else {
													handler.sendMessage(handler.obtainMessage(6));
													closeLoadDialog();
												}
											} else {
												// Transport failure: value holds the error text to
												// show.
												isState = false;
												Toast.makeText(
														DetailGoods2Activity.this,
														value + "", Toast.LENGTH_SHORT).show();
												closeLoadDialog();
											}
										}
									});

						} else {
							isState = false;
							Toast.makeText(DetailGoods2Activity.this, "网络连接异常",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						isState = false;
						handler.sendMessage(handler.obtainMessage(5));
					}

				}

			}

			break;
		case R.id.goods_info_favorite:
			// Requires the login flag and a user id. Otherwise message 5 opens the login screen.
			if (islogin && userId != null && !"".equals(userId)) {
				if (canAddFavorite) {
					// Add request: posts the listing id, infoType '1', user id and login name.
					Map<String, String> map = new HashMap<String, String>();
					map.put("infoId", goods.getGoodsSourceId());
					map.put("infoType", "1");
					map.put("userId", userId);
					map.put("loginUserName",
							NetWorkUtils.getusername(DetailGoods2Activity.this));
					if (NetWorkUtils.isAvailable(DetailGoods2Activity.this)) {
						showLoadDialog();
						requestHandle = DownData.instance().downDataPost(
								"http://www.freight.example/freight-driver/user/favorite/favoriteInfo.do", map,
								new onDownListener() {
									@Override
									public void getValue(boolean isSuccess,
											String value) {
										if (isSuccess) {
											Gson gson = new Gson();
											BackVo backVo = gson.fromJson(
													value, BackVo.class);
											if (backVo == null) {
												handler.sendMessage(handler.obtainMessage(6));
												closeLoadDialog();
											} else if ("0".equals(backVo.getCode())) {
												// On code '0', both the Goods object and favoriteId
												// take the server's id before message 1 is sent, so
												// a later cancel has the id to send.
												goods.setFavoriteId(backVo
														.getFavoriteId());
												Message msg = handler
														.obtainMessage();
												msg.what = 1;
												msg.obj = "收藏成功";
												favoriteId = backVo
														.getFavoriteId();
												handler.sendMessage(msg);
												closeLoadDialog();

											} else {
												Message msg = handler
														.obtainMessage();
												msg.what = -1;
												msg.obj = "对不起，收藏失败！";
												handler.sendMessage(msg);
												closeLoadDialog();
											}

										} else {
											Toast.makeText(
													DetailGoods2Activity.this,
													value + "", Toast.LENGTH_SHORT).show();
											closeLoadDialog();
										}

									}
								});

					} else {
						Toast.makeText(DetailGoods2Activity.this, "网络连接异常",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Cancel sends the favorite id stored on the Goods object, which is either the
					// one passed in or the one from the last successful add.
					String url = "http://www.freight.example/freight-driver/user/favorite/cancelFavorite.do?userId=" + userId
							+ "&favoriteId=" + goods.getFavoriteId()
							+ "&accessToken=";
					if (NetWorkUtils.isAvailable(DetailGoods2Activity.this)) {
						showLoadDialog();
						requestHandle = DownData.instance().downDataGet(url,
								new onDownListener() {
									@Override
									public void getValue(boolean isSuccess,
											String value) {
										if (isSuccess) {
											Gson gson = new Gson();
											BackVo backVo = gson.fromJson(
													value, BackVo.class);
											if (backVo != null) {
												if ("0".equals(backVo.getCode())) {
													// The Goods favorite id is replaced with whatever
													// the server returns for the cancelled favorite.
													goods.setFavoriteId(backVo
															.getFavoriteId());
													Message msg = handler
															.obtainMessage();
													msg.what = 2;
													msg.obj = "取消收藏成功";
													handler.sendMessage(msg);
													closeLoadDialog();
												} else {
													Message msg = handler
															.obtainMessage();
													msg.what = -1;
													msg.obj = "对不起，取消收藏失败";
													handler.sendMessage(msg);
													closeLoadDialog();
												}
											} else {
												handler.sendMessage(handler
														.obtainMessage(6));
												closeLoadDialog();
											}

										} else {
											Toast.makeText(
													DetailGoods2Activity.this,
													value + "", Toast.LENGTH_SHORT).show();
											closeLoadDialog();
										}

									}
								});

					} else {
						Toast.makeText(DetailGoods2Activity.this, "网络连接异常",
								Toast.LENGTH_SHORT).show();
					}

				}

			} else {

				handler.sendMessage(handler.obtainMessage(5));

			}

			break;

		case R.id.goods_info_img:

			// showpop must run first: it inflates a fresh popup and assigns big_img, which the
			// next lines fill.
			showpop();
			if (photoBitmap == null) {

				big_img.setImageResource(R.drawable.phone_card_big);
			} else {
				big_img.setImageBitmap(photoBitmap);
			}
			break;

		default:
			break;
		}

	}

	String imagepath = "";

	/**
	 * Builds a full-screen popup on a black background and dims the activity window to 0.6 while
	 * it is shown. Tapping the surrounding layout or the photo closes it, and the dismiss listener
	 * restores full opacity. It is focusable so the back key reaches the popup.
	 */
	public void showpop() {

		final PopupWindow pop = new PopupWindow(this);
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.MATCH_PARENT);

		View view = LayoutInflater.from(this).inflate(R.layout.popshowimg,
				null);
		popshow_rel = (RelativeLayout) view.findViewById(R.id.popshow_rel);
		big_img = (PhotoView) view.findViewById(R.id.shoew_big_img);

		pop.setContentView(view);

		ColorDrawable dw = new ColorDrawable(0xff000000);
		pop.setBackgroundDrawable(dw);
		pop.setOutsideTouchable(false);
		pop.setFocusable(true);
		backgroundAlpha(0.6f);
		pop.setOnDismissListener(new poponDismissListener());
		popshow_rel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		big_img.setOnPhotoTapListener(new OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				pop.dismiss();
			}
		});
		pop.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Undoes the dimming applied by showpop however the popup is closed.
	 */
	class poponDismissListener implements
			android.widget.PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}

	}

	/**
	 * 抢单
	 * 
	 * @param infoId
	 * @param publishId
	 * @param userId
	 */
	private void grabSingle(String infoId, String publishId, String userId) {
		// Posts the grab with listing id, publisher id, user id and login name. Code '0' sends
		// message 0, which clears isState and flips the buttons. Any other code shows the server's
		// message and clears isState here, and an unreadable body sends message 6.
		Map<String, String> map = new HashMap<String, String>();
		map.put("infoId", infoId);
		map.put("publishId", publishId);
		map.put("userId", userId);
		map.put("loginUserName",
				NetWorkUtils.getusername(DetailGoods2Activity.this));
		requestHandle = DownData.instance().downDataPost(
				"http://www.freight.example/freight-driver/order/transport/grabWaybill.do", map, new onDownListener() {

					@Override
					public void getValue(boolean isSuccess, String value) {
						if (isSuccess) {
							Gson gson = new Gson();
							BackVo backVo = gson.fromJson(value, BackVo.class);
							if (backVo == null) {
								handler.sendMessage(handler.obtainMessage(6));
								closeLoadDialog();
							} else if ("0".equals(backVo.getCode())) {

								Message msg = handler.obtainMessage();
								msg.what = 0;
								msg.obj = "抢单成功";
								handler.sendMessage(msg);
								closeLoadDialog();

							} else {
								isState = false;
								Toast.makeText(DetailGoods2Activity.this,
										backVo.getMsg() + "", Toast.LENGTH_SHORT).show();
								closeLoadDialog();
							}

						} else {
							isState = false;
							Toast.makeText(DetailGoods2Activity.this,
									value + "", Toast.LENGTH_SHORT).show();
							closeLoadDialog();

						}

					}
				});
	}

	/**
	 * Dims the window to 0.8 and shows a two-button prompt built on LoadDialog. Confirm opens the
	 * add-vehicle screen, and both buttons dismiss the dialog. DialogDismissListener restores full
	 * opacity however it closes.
	 */
	private void showDialog() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.8f;
		getWindow().setAttributes(params);
		View view = LayoutInflater.from(DetailGoods2Activity.this).inflate(
				R.layout.dialog_layout, null);
		TextView message = (TextView) view.findViewById(R.id.dialog_message);
		TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);
		TextView cancal = (TextView) view.findViewById(R.id.dialog_cancal);

		message.setText("亲，抱歉，\n请先添加车辆再抢单！");
		final LoadDialog dialog = new LoadDialog(DetailGoods2Activity.this,
				R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogDismissListener());
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(DetailGoods2Activity.this,
						AddCarActivity.class));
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

	/**
	 * Restores full window opacity after the no-vehicle prompt set it to 0.8.
	 */
	class DialogDismissListener implements OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 1f;
			getWindow().setAttributes(params);

		}

	}

	/**
	 * Sets the alpha of the whole activity window: 1 is fully opaque, and lower values make it
	 * translucent.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	// 关闭加载框
	private void closeLoadDialog() {
		// Only the most recently created loading dialog is referenced, so this dismisses that one.
		// The field is null before the first request.
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
	}

	// 显示加载
	private void showLoadDialog() {
		// A new dialog is created for each request and replaces the field.
		loadDialog = new LoadDialog(DetailGoods2Activity.this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean state = true;
				// A first back press cancels the pending request and returns false so the dialog
				// handles the key itself. Every other key event, including repeated back presses,
				// is consumed and ignored.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}
					state = false;

				}
				return state;

			}
		});
		loadDialog.show();
	}

	/**
	 * On the login-return action, queries the user's vehicle count again and opens the add-vehicle
	 * screen when the parsed count is below zero.
	 */
	public class GrabSingleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			if ("com.lzz.login.back".equals(intent.getAction())) {

				String url = "http://www.freight.example/freight-driver/user/car/getUserCars.do?userId="
						+ NetWorkUtils.getuserID(DetailGoods2Activity.this)
						+ "&accessToken=";
				DownData.instance().downDataGet(url, new onDownListener() {

					@Override
					public void getValue(boolean isSuccess, String value) {
						if (isSuccess) {
							Gson gson = new Gson();
							CarVo car = gson.fromJson(value, CarVo.class);
							String num = car.getCarCount();
							if (num != null) {
								int sum = Integer.parseInt(num);
								if (sum < 0) {
									Intent intent = new Intent(
											DetailGoods2Activity.this,
											AddCarActivity.class);
									startActivity(intent);
								}
							}
						}
					}
				});

			}
		}
	}

}
