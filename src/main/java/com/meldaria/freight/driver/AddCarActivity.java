/*
 * Lets a driver register a new vehicle or edit or delete an existing one, sending plate, type,
 * length, load weight, driver contact and two photos to the backend. onCreate loads picker options
 * from cached base data and reads the user from shared preferences. initView then fills the form;
 * in edit mode it uses the Cars extra and queues photo downloads. Popups write the chosen codes
 * back into fields, and camera or gallery results arrive in onActivityResult and set the local
 * photo paths. The save button validates the form and posts a multipart request, whose answer
 * returns through the Handler, which closes the loading dialog, broadcasts success and opens the
 * next screen.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.meldaria.freight.driver.photoview.PhotoView;
import com.meldaria.freight.driver.photoview.PhotoViewAttacher;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.BitMapManager;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.ImageLoaderPicture;
import com.meldaria.freight.driver.util.ImageUtil;
import com.meldaria.freight.driver.util.KeyboardUtil;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.SelectCarLengthPopupWindow;
import com.meldaria.freight.driver.util.SelectCarPopupWindow;
import com.meldaria.freight.driver.util.SelectCarTypePopupWindow;
import com.meldaria.freight.driver.util.SelectPicPopupWindow;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.AddCarVo;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.BaseData;
import com.meldaria.freight.driver.vo.Cars;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddCarActivity extends Activity implements OnClickListener {
	TextView title;
	SelectPicPopupWindow menuWindow; // 自定义弹出框类
	SelectCarPopupWindow carWindow;
	SelectCarLengthPopupWindow carLengthWindow;
	SelectCarTypePopupWindow carTypeWindow;
	/**
	 * Car being edited, received as the "itemcar" extra; null means a new car is being added, and
	 * that choice drives isUpdate, the delete button and the save payload.
	 */
	private Cars car;

	/**
	 * Picker options filled by getData; the item listeners index these lists with the clicked
	 * position, so each popup must be built from the same list it reads back.
	 */
	private List<BaseData.carNo> carNoList;

	private List<BaseData.carLength> carLengthList;

	private List<BaseData.carType> carTypeList;
	/**
	 * Type code submitted as carType; set by the type picker, or in edit mode taken from the part
	 * of the car's type code after its last underscore.
	 */
	private String carType;

	/**
	 * Output file handed to the camera for the car photo, read back when request code 2 returns.
	 */
	private File carFile;
	/**
	 * Output file handed to the camera for the licence photo, read back when request code 4
	 * returns.
	 */
	private File licFile;
	/**
	 * Length code submitted as carLength, while tv_length shows the readable name; in edit mode it
	 * briefly holds display text before being reset to the raw stored length.
	 */
	private String carLength;
	/**
	 * Plate prefix text sent as firstNoHZ; kept in step with tv_car by the plate picker and by
	 * edit mode.
	 */
	private String carFirstHZ = "京";
	/**
	 * Local file path of the car photo to upload; stays empty until a photo is picked or taken, or
	 * until save copies the cached server photo.
	 */
	private String imagepath = "";
	/**
	 * Local file path of the licence photo to upload, filled the same way as imagepath.
	 */
	private String Licpath = "";
	/**
	 * Server id of the car being edited; null for a new car, in which case save sends an empty id.
	 */
	private String id;
	LinearLayout car_back;// 返回按钮
	TextView tv_car, tv_length;// 车牌号、车长
	EditText et_car;// 车牌号
	EditText tv_weight;// 车辆载重
	LinearLayout weigh_lin;
	EditText et_hint;
	Button btn_save;// 保存
	RelativeLayout rl_height, rl_camera, rl_type;// 选择车长 车型
	RelativeLayout login_rl5;
	ImageView image_car_select;
	LinearLayout carnum_select;
	TextView car_delete;
	ImageView car_photo;
	ImageView Lic_photo;
	TextView tv_dun;
	RelativeLayout past_add;
	/**
	 * Value of the "logintoadd" extra; when non-empty the screen was opened from the login flow,
	 * so leaving it opens MainActivity.
	 */
	private String loginadd;
	TextView tv_type;
	EditText car_driver;
	EditText car_phone;
	private String drivername = "";
	private String driverphone = "";
	PhotoView big_img;
	RelativeLayout popshow_rel;
	/**
	 * Set only in edit mode; chooses between the edit and register wording of the result toasts.
	 */
	private boolean isUpdate = false;
	/**
	 * 第一个字
	 */
	private String firstNo = "110000";
	/**
	 * Values read from the form on save; s_weight ends up as the formatted weight sent as
	 * loadWeight.
	 */
	private String s_carType;// 车型
	private String s_carLength;// 车长
	private String s_carName;// 车牌号
	private String s_carNO;// 车牌号
	private String s_weight;// 载重
	private RelativeLayout rl;
	/**
	 * User id and account name read by getInfo from the "userinfo" preferences and sent with every
	 * save.
	 */
	private String userId;
	private String userName;
	// 照片id
	private String carId;
	// 司机驾驶证id
	private String licId;

	/**
	 * Form fields of the latest save request, rebuilt on each save.
	 */
	private Map<String, String> map;
	/**
	 * 请求对象
	 */
	private RequestHandle requestHandle;

	/**
	 * Set when the car and licence photo downloads report back; the loading dialog is closed only
	 * once both are true.
	 */
	private boolean isShowCar;
	private boolean isShowLic;
	/**
	 * Loading dialog in use, or null; closeLoadDialog resets it so repeated closes do nothing.
	 */
	private LoadDialog loadDialog;

	@Override
	public void onBackPressed() {
		// The superclass call finishes this screen; when it was reached from the login flow,
		// MainActivity is started so the user lands somewhere.
		super.onBackPressed();
		if (loginadd != null && !"".equals(loginadd)) {
			Intent intent = new Intent(AddCarActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any loading dialog still showing so it goes away together with the activity.
		closeLoadDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);
		setContentView(R.layout.activity_add_car);
		// Base data and user info are loaded before initView wires the listeners and pickers that
		// later read them.
		getData();// 获取下拉框数据
		getInfo();
		initView();// 初始化布局
	}

	/**
	 * 获取页面中需要的基础数据
	 */
	private void getData() {

		// Cached base data is read first; an empty result means no cache, so the data is fetched
		// through NetWorkUtils instead.
		String data = ReadOrWriteData.readSDCard(this, "asfp_basedata.txt");
		if ("".equals(data)) {
			data = NetWorkUtils.readBaseData(this);
		}
		Gson gson = new Gson();
		// Parses the JSON and keeps the three option lists that back the plate, type and length
		// pickers.
		BaseData baseData = gson.fromJson(data, BaseData.class);
		this.carTypeList = baseData.getCarTypeList();
		this.carNoList = baseData.getCarNoList();
		this.carLengthList = baseData.getCarLengthList();

	}

	/**
	 * 页面控件初始化
	 */
	private void initView() {
		rl_camera = (RelativeLayout) findViewById(R.id.carphoto);
		rl_height = (RelativeLayout) findViewById(R.id.login_rl2);
		rl_type = (RelativeLayout) findViewById(R.id.login_rl1);
		image_car_select = (ImageView) findViewById(R.id.car_selec);
		car_back = (LinearLayout) findViewById(R.id.add_back);
		tv_car = (TextView) findViewById(R.id.add_number);// 车牌号
		tv_type = (TextView) findViewById(R.id.car_typ);// 车型
		et_car = (EditText) findViewById(R.id.editText1);// 车牌号
		car_driver = (EditText) findViewById(R.id.car_driver);
		car_phone = (EditText) findViewById(R.id.car_phone);
		tv_length = (TextView) findViewById(R.id.car_length);// 车长
		tv_weight = (EditText) findViewById(R.id.car_weigh);// 载重
		weigh_lin = (LinearLayout) findViewById(R.id.weigh_lin);
		et_hint = (EditText) findViewById(R.id.et_hint);// 提示语
		btn_save = (Button) findViewById(R.id.car_save);// 保存
		carnum_select = (LinearLayout) findViewById(R.id.carnum_select);
		car_delete = (TextView) findViewById(R.id.car_delete);// 删除
		car_photo = (ImageView) findViewById(R.id.car_imageview);
		Lic_photo = (ImageView) findViewById(R.id.lic_imageview);
		tv_dun = (TextView) findViewById(R.id.tv_dun);
		login_rl5 = (RelativeLayout) findViewById(R.id.login_rl5);
		past_add = (RelativeLayout) findViewById(R.id.past_add);
		title = (TextView)findViewById(R.id.title);
		// Default driver name is the stored real name, or the nickname when that is empty; the
		// phone comes from the same preferences.
		SharedPreferences sp = this.getSharedPreferences("userinfo",MODE_PRIVATE);
		String realname = sp.getString("realName","");
		if ("".equals(realname)) {
			realname = sp.getString("nickName","");
		}
		drivername = realname;
		driverphone = sp.getString("mobilePhone","");
		// When opened from the login flow, the back arrow is hidden and the past_add button is
		// shown instead.
		loginadd = getIntent().getStringExtra("logintoadd");
		if (loginadd != null && !"".equals(loginadd)) {
			past_add.setVisibility(View.VISIBLE);
			car_back.setVisibility(View.GONE);
		}
		// Touching the driver or phone field hides the custom plate keyboard; returning false lets
		// the field still take the touch and bring up the normal keyboard.
		car_driver.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				new KeyboardUtil(AddCarActivity.this,
						AddCarActivity.this, et_car).hideKeyboard();
				return false;
			}
		});
		car_phone.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				new KeyboardUtil(AddCarActivity.this,
						AddCarActivity.this, et_car).hideKeyboard();
				return false;
			}
		});
		// Tapping the weight row hides the plate keyboard, focuses the weight field with the caret
		// at the end and toggles the system keyboard.
		weigh_lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new KeyboardUtil(AddCarActivity.this,
						AddCarActivity.this, et_car).hideKeyboard();
				tv_weight.setFocusable(true);
				tv_weight.setFocusableInTouchMode(true);
				tv_weight.requestFocus();
				tv_weight.setSelection(tv_weight.getText().toString().length());
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				// Swaps between the unit label and the hint as the weight text changes.
				tv_weight.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// A positive count means characters were inserted, so the unit label
						// replaces the hint.
						if (count > 0) {
							tv_dun.setVisibility(View.VISIBLE);
							et_hint.setVisibility(View.GONE);
						}

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Clearing the field brings the hint back and hides the unit label.
						if (s.toString().equals("")) {
							tv_dun.setVisibility(View.GONE);
							et_hint.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		car = (Cars) getIntent().getSerializableExtra("itemcar");
		if (car != null) {
			// 如果对象存在 则为修改
			isUpdate = true;
			car_delete.setVisibility(View.VISIBLE);
			car_delete.setOnClickListener(this);
			title.setText("编辑车辆");
			// Splits the stored plate into its first character and the rest: "京A12345" shows "京"
			// in tv_car and "A12345" in et_car.
			String carnum = car.getCarNo();
			String s = carnum.substring(0, 1);
			carnum = carnum.substring(1);
			firstNo = car.getFirstNoCode();
			carFirstHZ = s;
			tv_car.setText(s);
			et_car.setText(carnum);
			tv_type.setText(car.getCarTypeName());
			drivername = car.getDriver();
			car_driver.setText(drivername);
			driverphone = car.getDriverPhone();
			car_phone.setText(driverphone);
			// Formats the stored length for display through NetWorkUtils.setInfoToPoint with a
			// fallback text and a unit suffix.
			carLength = NetWorkUtils.setInfoToPoint(car.getCarLength(), "车长不详", "米");
			tv_length.setText(carLength);// 车长
			String weight = car.getLoadWeight();
			// A weight of "0.0" leaves the hint showing; otherwise a trailing ".0" or ".00" is
			// cut, so "12.0" is shown as "12吨".
			if (weight != null && !weight.equals("0.0")) {
				et_hint.setVisibility(View.GONE);
				if (weight.endsWith(".0") || weight.endsWith(".00")) {
					weight = weight.substring(0, weight.lastIndexOf("."));
				}
				tv_weight.setText(weight + "吨");
			}
			id = car.getId();
			// The raw stored length replaces the display text, so an unchanged length is submitted
			// as its code.
			carLength = car.getCarLength();
			s_weight = car.getLoadWeight();
			String str = car.getCarTypeCode();
			// Keeps what follows the last underscore: "TYPE_3" gives "3"; with no underscore,
			// lastIndexOf returns -1 and the whole code is kept.
			carType = str.substring(str.lastIndexOf("_") + 1, str.length());
			carId = car.getCarPhoto();
			if (car.getDrivingLicensePhoto() != null
					&& car.getDrivingLicensePhoto().length > 0) {
				licId = car.getDrivingLicensePhoto()[0];
			}
			// Queues downloads of the existing photos through the handler: message 6 for the car
			// photo and 5 for the licence.
			if (carId != null && !"".equals(carId)) {
				handler.sendMessage(handler.obtainMessage(6, carId));
			}
			if (licId != null && !"".equals(licId)) {
				handler.sendMessage(handler.obtainMessage(5, licId));
			}
		} else {
			// New car: no delete button, and the driver fields are prefilled from the logged-in
			// user.
			car_delete.setVisibility(View.GONE);
			car_driver.setText(drivername);
			car_phone.setText(driverphone);
		}
		past_add.setOnClickListener(this);
		login_rl5.setOnClickListener(this);
		car_back.setOnClickListener(this);// 返回
		carnum_select.setOnClickListener(this);
		rl_camera.setOnClickListener(this);
		findViewById(R.id.licphoto).setOnClickListener(this);
		rl_height.setOnClickListener(this);
		rl_type.setOnClickListener(this);
		btn_save.setOnClickListener(this);// 保存
		// Touching the plate field replaces the system keyboard with the custom KeyboardUtil
		// keyboard.
		et_car.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On SDK 10 and below, a null input type keeps the system keyboard away.
				if (Build.VERSION.SDK_INT <= 10) {
					et_car.setInputType(InputType.TYPE_NULL);
				} else {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					try {
						Class<EditText> cls = EditText.class;
						Method setShowSoftInputOnFocus;
						// On newer SDKs setShowSoftInputOnFocus(false) is looked up and invoked by
						// reflection; if the lookup fails, the exception is printed and the hidden
						// soft-input mode is what remains.
						setShowSoftInputOnFocus = cls.getMethod(
								"setShowSoftInputOnFocus", boolean.class);
						setShowSoftInputOnFocus.setAccessible(true);
						setShowSoftInputOnFocus.invoke(et_car, false);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// Closes any system keyboard already open before the custom one is shown.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				KeyboardUtil util = new KeyboardUtil(AddCarActivity.this,
						AddCarActivity.this, et_car);
				util.showKeyboard();
				// Returning false lets the EditText still handle the touch, so the caret moves as
				// usual.
				return false;
			}
		});
		rl = (RelativeLayout) findViewById(R.id.main);
		// Touching the background hides both keyboards.
		rl.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				new KeyboardUtil(AddCarActivity.this,
						AddCarActivity.this, et_car).hideKeyboard();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The touch is consumed only when a view has focus and the system keyboard was
				// actually hidden.
				return getCurrentFocus() != null && imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
		});
	}

	/**
	 * 提交事件按钮
	 */
	@Override
	public void onClick(View v) {
		// Dispatches clicks from every control registered with this activity as listener.
		switch (v.getId()) {
		// 返回
		case R.id.add_back:
			finish();
			break;
		case R.id.past_add:
			// From the login flow, this button goes to MainActivity and closes this screen.
			Intent it = new Intent(AddCarActivity.this, MainActivity.class);
			startActivity(it);
			finish();
			break;
		// 删除车辆
		case R.id.car_delete:
			// 弹出对话框
			showDialog("是否删除该车辆？");
			break;
		// 车牌简称
		case R.id.carnum_select:
			// Both keyboards are hidden before a picker popup opens, so neither covers it.
			new KeyboardUtil(AddCarActivity.this, AddCarActivity.this, et_car)
					.hideKeyboard();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// Plate prefix picker over carNoList; the choice is applied by clickListener, and the
			// dismiss listener restores window opacity.
			carWindow = new SelectCarPopupWindow(AddCarActivity.this,
					clickListener, carNoList, "请选择所在地");
			// 重写点击其他部分关闭popupwindow
			carWindow
					.setOnDismissListener(new poponDismissListener());
			// 显示窗口
			carWindow.showAtLocation(
					(View) AddCarActivity.this.findViewById(R.id.login_rl5),
					Gravity.CENTER, 0, 0);// 设置layout在PopupWindow中显示的位置

			break;
		// 车型
		case R.id.login_rl1:
			new KeyboardUtil(AddCarActivity.this, AddCarActivity.this, et_car)
					.hideKeyboard();
			InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null) {
				imm1.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// Type picker over carTypeList, centred on the save button; clickListener2 applies the
			// choice.
			carTypeWindow = new SelectCarTypePopupWindow(AddCarActivity.this,
					clickListener2, carTypeList, "请选择车类型");
			// 重写点击其他部分关闭popupwindow
			carTypeWindow.setOnDismissListener(new poponDismissListener());
			// 显示窗口
			carTypeWindow.showAtLocation(
					(View) AddCarActivity.this.findViewById(R.id.car_save),
					Gravity.CENTER, 0, 0);// 设置layout在PopupWindow中显示的位置
			break;
		// 车长
		case R.id.login_rl2:
			new KeyboardUtil(AddCarActivity.this, AddCarActivity.this, et_car)
					.hideKeyboard();
			InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null) {
				imm2.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// Length picker over carLengthList; clickListener1 stores the length code and shows
			// its name.
			carLengthWindow = new SelectCarLengthPopupWindow(
					AddCarActivity.this, clickListener1, carLengthList, "请选择车长");
			// 重写点击其他部分关闭popupwindow
			carLengthWindow
					.setOnDismissListener(new poponDismissListener());
			// 显示窗口
			carLengthWindow.showAtLocation(
					(View) AddCarActivity.this.findViewById(R.id.car_save),
					Gravity.CENTER, 0, 0);// 设置layout在PopupWindow中显示的位置
			break;
		// 车辆照片
		case R.id.carphoto:
			// The car photo area previews the current photo full screen if there is one, or else
			// opens the photo source menu.
			new KeyboardUtil(AddCarActivity.this, AddCarActivity.this, et_car)
					.hideKeyboard();
			// 隐藏键盘
			InputMethodManager imm3 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm3.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// 弹出大图显示
			final PopupWindow pop = new PopupWindow(AddCarActivity.this);
			// Full-screen popup with a PhotoView for the preview.
			pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			pop.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			View view = LayoutInflater.from(this).inflate(R.layout.popshowimg,
					null);
			popshow_rel = (RelativeLayout) view
					.findViewById(R.id.popshow_rel);
			big_img = (PhotoView) view.findViewById(R.id.shoew_big_img);
			pop.setContentView(view);
			ColorDrawable dw = new ColorDrawable(0xff000000);
			// 设置PopupWindow的背景
			pop.setBackgroundDrawable(dw);
			// 设置PopupWindow是否能响应外部点击事件
			pop.setOutsideTouchable(false);
			// Being focusable, with a background drawable set, lets the back key dismiss the
			// preview.
			pop.setFocusable(true);
			// Dims the window behind; poponDismissListener brings the opacity back to 1.0 when the
			// popup closes.
			backgroundAlpha(0.6f);
			pop.setOnDismissListener(new poponDismissListener());
			// Tapping the backdrop or the photo itself closes the preview.
			popshow_rel.setOnClickListener(new OnClickListener() {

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
			// A local photo chosen this session wins; next comes the server photo of the edited
			// car; with neither, the picker menu is shown.
			if (imagepath != null && !"".equals(imagepath)) {
				pop.showAtLocation(view, Gravity.CENTER, 0, 0);
				// Decodes the local file and scales it with ImageUtil.zoomImage before display.
				Bitmap bitmap = BitmapFactory.decodeFile(imagepath);
				if (bitmap != null) {
					bitmap = ImageUtil.zoomImage(bitmap);
					big_img.setImageBitmap(bitmap);
				}
				big_img.setImageBitmap(bitmap);
			} else if (carId != null && !"".equals(carId)) {
				pop.showAtLocation(view, Gravity.CENTER, 0, 0);
				// Loads the server photo by its id through ImageUtil.getImage.
				Bitmap carBitmap = ImageUtil.getImage(this, carId);
				if (carBitmap != null) {
					big_img.setImageBitmap(carBitmap);
				}
			} else {
				// 实例化SelectPicPopupWindow
				menuWindow = new SelectPicPopupWindow(AddCarActivity.this,
						itemsOnClick);
				// 显示窗口
				backgroundAlpha(0.8f);
				// 重写点击其他部分关闭popupwindow
				menuWindow
						.setOnDismissListener(new poponDismissListener());
				// Source menu (camera or gallery) anchored at the bottom; itemsOnClick handles the
				// choice.
				menuWindow.showAtLocation(
						(View) this.findViewById(R.id.login_rel2),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);// 设置layout在PopupWindow中显示的位置
			}
			break;
		case R.id.licphoto:// 行驶证照片
			// The licence photo goes straight to the source menu without a preview;
			// licitemsOnClick handles the choice.
			menuWindow = new SelectPicPopupWindow(AddCarActivity.this, licitemsOnClick);
			menuWindow.showAtLocation((View) this.findViewById(R.id.login_rel2),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.car_save:// 提交数据
			// Saving needs a network connection; without one it stops with a toast.
			if (!NetWorkUtils.isAvailable(this)) {
				Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
				return;
			}
			// Reads the form, dropping the unit suffixes so length and weight are plain numbers.
			s_carName = tv_car.getText().toString().trim();
			if (s_carName == null) {
				s_carName = "京";
			}
			s_carNO = et_car.getText().toString().trim();
			s_carType = tv_type.getText().toString().trim();
			s_carLength = tv_length.getText().toString().trim();
			s_carLength = s_carLength.replace("米", "");
			s_weight = tv_weight.getText().toString().trim();
			s_weight = s_weight.replace("吨", "");
			// Type, length and plate are required; the first empty one, checked in that order, is
			// named in the toast.
			if (s_carType == null || s_carType.equals("") || s_carLength == null
					|| s_carLength.equals("") || s_carNO.equals("")
					|| s_carNO == null) {
				if (s_carType.equals("") || s_carType == null) {
					Toast.makeText(this, "车型不能为空", Toast.LENGTH_SHORT).show();
				} else if (s_carLength.equals("") || s_carLength == null) {
					Toast.makeText(this, "车长不能为空", Toast.LENGTH_SHORT).show();
				} else if (s_carNO.equals("")) {
					Toast.makeText(this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
				}
				return;
			} else {
				// 载重
				if (s_weight == null || "".equals(s_weight)) {
					Toast.makeText(this, "载重不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// Weight is required and must parse as a float; otherwise the save stops with a
				// toast.
				float w;
				try {
					w = Float.valueOf(s_weight);
				} catch (NumberFormatException e) {
					Toast.makeText(this, "载重输入错误", Toast.LENGTH_SHORT).show();
					return;
				}
				// The ".0" pattern keeps one decimal place: 12 becomes "12.0" and 12.34 becomes
				// "12.3".
				DecimalFormat decimalFormat = new DecimalFormat(".0");
				s_weight = decimalFormat.format(w);// format 返回的是字符
				// Weights above 999.9 stop the save with an alert.
				if (w > 999.9) {
					Dialog dialog = new AlertDialog.Builder(AddCarActivity.this)
							.setTitle("提示")
							.setMessage("载重最大为999.9吨")
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create();
					dialog.show();
					return;
				}
				// The submitted plate is the prefix plus the typed rest, e.g. "京" + "A12345".
				s_carNO = s_carName + s_carNO;
			}
			// The loading dialog stays up until handler message 2 or the failure callback closes
			// it.
			showUpdateLoadDialog();
			map = new HashMap<String, String>();
			if (id != null) {
				map.put("id", id);// 车辆id
			} else {
				map.put("id", "");
			}
			map.put("userId", userId + "");// 用户id
			// Type, prefix and length go to the server as codes, not as the shown names.
			map.put("carType", carType);//
			map.put("carNo", s_carNO);// 车牌号
			map.put("firstNo", firstNo);
			map.put("carLength", carLength);// 车长
			if (s_weight != null && !"".equals(s_weight))
				map.put("loadWeight", s_weight);// 车载重量
			map.put("loginUserName", userName);// 用户名
			map.put("firstNoHZ", carFirstHZ);
			map.put("driver", car_driver.getText().toString());
			map.put("driverPhone", car_phone.getText().toString());
			// When editing without choosing a new photo, the cached server photo is copied and
			// uploaded again.
			if (car != null) {
				if ("".equals(imagepath) && car.getCarPhoto() != null
						&& !"".equals(car.getCarPhoto())) {
					// The cache file is <external files>/image/<photoId>.jpg; replaceAll swaps
					// every occurrence of the id in the path, giving CAR.jpg as the upload copy.
					imagepath = new File(getExternalFilesDir("image"),
							car.getCarPhoto() + ".jpg").getPath();
					String newFilePath = imagepath.replaceAll(car.getCarPhoto(),
							"CAR");
					NetWorkUtils.CopyFile(imagepath, newFilePath);
					imagepath = newFilePath;
				}
				if ("".equals(Licpath)
						&& car.getDrivingLicensePhoto() != null
						&& car.getDrivingLicensePhoto().length > 0) {
					Licpath = new File(getExternalFilesDir("image"),
							car.getDrivingLicensePhoto()[0] + ".jpg")
							.getPath();
					String newFilePath = Licpath.replaceAll(
							car.getDrivingLicensePhoto()[0], "RUN");
					NetWorkUtils.CopyFile(Licpath, newFilePath);
					Licpath = newFilePath;
				}
			}
			// Both photos are attached under fixed part names, whatever their paths hold.
			Map<String, File> fileMap = new HashMap<String, File>();
			fileMap.put("carPhoto", new File(imagepath));
			fileMap.put("drivingLicencePhoto", new File(Licpath));
			// Multipart POST of the form map and the photo files; the callback reports success
			// with the response body.
			requestHandle = DownData
					.instance()
					.downDataPostToFile(
							"http://api.example/freight-driver/user/car/addCar.do",
							map, fileMap, new DownData.onDownListener() {

								@Override
								public void getValue(boolean isSuccess,
										String value) {
									// A successful response goes through handler message 2; a
									// failure shows the returned text and closes the loading
									// dialog.
									if (isSuccess) {
										handler.sendMessage(handler.obtainMessage(2, value));
									} else {
										Toast.makeText(AddCarActivity.this,
												value + "", Toast.LENGTH_SHORT)
												.show();
										closeLoadDialog();
									}
								}
							});
			break;
		default:
			break;
		}
	}

	/**
	 * 主界面透明度
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Sets the alpha of the whole window, from 0 (transparent) to 1 (opaque), to dim the
		// screen behind popups.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	// 获取用户信息
	public void getInfo() {
		// Loads the user id and account name that save sends.
		SharedPreferences share = getSharedPreferences("userinfo",
				MODE_PRIVATE);
		userId = share.getString("userId", "");
		userName = share.getString("accountName", "");
	}

	/**
	 * 为弹出窗口车牌号公用个按钮点击事件
	 */
	private OnItemClickListener clickListener = new OnItemClickListener() {

		// Plate picker choice: the data name is shown and sent as firstNoHZ, and the data code is
		// sent as firstNo.
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			String str = carNoList.get(position).getDataName();
			firstNo = carNoList.get(position).getDataCode();
			System.out.println(firstNo);
			carFirstHZ = carNoList.get(position).getDataName();
			tv_car.setText(str);// 简化车牌
			carWindow.dismiss();
		}
	};

	/**
	 * 为弹出窗口车长公用个按钮点击事件
	 */
	private OnItemClickListener clickListener1 = new OnItemClickListener() {

		// Length picker choice: the name goes to tv_length and the code into carLength.
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			String str = carLengthList.get(position).getValName();
			carLength = carLengthList.get(position).getValCode();
			tv_length.setText(str);
			carLengthWindow.dismiss();
		}
	};
	/**
	 * 为弹出窗口车型公用个按钮点击事件
	 */
	private OnItemClickListener clickListener2 = new OnItemClickListener() {

		// Type picker choice: the name goes to tv_type and the code into carType.
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			String str = carTypeList.get(position).getValName();
			carType = carTypeList.get(position).getValCode();
			tv_type.setText(str);
			carTypeWindow.dismiss();
		}
	};

	// 弹出窗口关闭时恢复背景透明度
	class poponDismissListener implements OnDismissListener {
		/**
		 * Shared by every popup that dims the window, undoing backgroundAlpha once it closes.
		 */
		@Override
		public void onDismiss() {
			backgroundAlpha(1.0F);
		}
	}

	/**
	 * 选择照片 跳转到相册
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {
		// The menu is dismissed first; the camera uses request code 2 and the gallery request code
		// 1.
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// The camera writes to a randomly named file in the app's external image folder,
				// given through EXTRA_OUTPUT, so the photo is read back from carFile rather than
				// from the result intent.
				if (NetWorkUtils.isUserSD()) {
					carFile = new File(getExternalFilesDir("image"),
							DataBufferUtils.getRandomString() + ".jpg");
					Intent intent = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					// 指定存放拍摄照片的位置
					Uri uri = Uri.fromFile(carFile);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 2);
				} else {
					Toast.makeText(AddCarActivity.this, "SD卡不可用",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_pick_photo:
				// Gallery pick of any image type, returned under request code 1.
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, 1);
				break;

			}
		}

	};

	/**
	 * 选择照片 跳转到相册
	 */
	private OnClickListener licitemsOnClick = new OnClickListener() {

		// Same as itemsOnClick but for the licence: licFile, camera code 4, gallery code 3.
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				if (NetWorkUtils.isUserSD()) {
					licFile = new File(getExternalFilesDir("image"),
							DataBufferUtils.getRandomString() + ".jpg");
					Intent intent = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					// 指定存放拍摄照片的位置
					Uri uri = Uri.fromFile(licFile);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, 4);
				} else {
					Toast.makeText(AddCarActivity.this, "SD卡不可用",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_pick_photo:
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, 3);
				break;

			}
		}
	};

	/**
	 * Request codes: 1 car photo from gallery, 2 car photo from camera, 3 licence from gallery, 4
	 * licence from camera; resultCode is not checked, so an empty or missing result stands for a
	 * cancelled pick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		switch (requestCode) {
		// 如果是直接从相册获取
		case 1:
			// showImgAndgetpath displays the picked image in car_photo, tagged "CAR", and returns
			// its local path; null leaves imagepath as it was and shows a toast.
			if (data != null) {
				uri = data.getData();
				String url = NetWorkUtils.showImgAndgetpath(this, uri,
						car_photo, "CAR");
				if (url != null) {
					imagepath = url;
				} else {
					Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT).show();
				}
				try {
					// The current car photo path is stored through ReadOrWriteData whether or not
					// the pick succeeded.
					ReadOrWriteData.savecarImgpath(this, imagepath);
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			break;
		// 如果是调用相机拍照时
		case 2:
			// Camera result for the car photo, taken from carFile when external storage is usable;
			// otherwise only the returned URI is read and path stays empty.
			try {
				String path = "";
				if (!NetWorkUtils.isUserSD()) {
					if (data == null) {
						return;
					}
					uri = data.getData();
				} else {
					if (carFile != null)
						path = carFile.getPath();
					if (!"".equals(path) && path != null) {
						// A zero-length output file means nothing was captured, so it is deleted
						// and the user is asked to retry.
						if (carFile == null || carFile.length() <= 0) {// 如果因为删除而拍照为空
							carFile.delete();
							Toast.makeText(this, "获取失败，请重试", Toast.LENGTH_SHORT)
									.show();
							break;
						}
						// Compresses the capture, tagged "CAR", and shows a downscaled bitmap from
						// the compressed file.
						carFile = ImageUtil.compressFile(this, carFile, "CAR");
						path = carFile.getPath();
						Bitmap bitmap = BitMapManager.getBitmap(path, 2);
						car_photo.setImageBitmap(bitmap);
					} else {
						// With no path from carFile, the compressed result is inserted into
						// MediaStore and read back through its URI to show it and get a path.
						File file = ImageUtil.compressFile(this, carFile, "CAR");
						if (file == null) {
							Toast.makeText(this, "获取失败，请重试", Toast.LENGTH_SHORT)
									.show();
							break;
						}
						String insertedUrl = MediaStore.Images.Media.insertImage(
								getContentResolver(), carFile.getAbsolutePath(),
								null, null);
						uri = Uri.parse(insertedUrl);
						path = NetWorkUtils.showImgAndgetpath(this, uri,
								car_photo, "CAR");
					}
				}
				// Whatever path was reached becomes the car photo to upload and is stored.
				imagepath = path;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			try {
				ReadOrWriteData.savecarImgpath(this, imagepath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		// 从相册获取行驶证照片
		case 3:
			// Gallery result for the licence, shown in Lic_photo with the "RUN" tag; the path is
			// stored whether or not the pick succeeded.
			if (data != null) {
				uri = data.getData();
				String url = NetWorkUtils.showImgAndgetpath(this, uri,
						Lic_photo, "RUN");
				if (url != null) {
					Licpath = url;
				} else {
					Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT).show();
				}
				try {
					ReadOrWriteData.savelicImgpath(this, Licpath);
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			break;
		// 拍照获取行驶证照片
		case 4:
			// Camera result for the licence; it follows request code 2 but uses licFile,
			// Lic_photo, the "RUN" tag and Licpath.
			try {
				String path = "";
				if (!NetWorkUtils.isUserSD()) {
					if (data == null) {
						return;
					}
					uri = data.getData();
				} else {
					if (licFile != null)
						path = licFile.getPath();
					if (!"".equals(path) && path != null) {
						Bitmap bitmap = BitMapManager.getBitmap(licFile.getPath(), 2);
						if (licFile == null || licFile.length() <= 0) {// 如果因为删除而拍照为空
							licFile.delete();
							Toast.makeText(this, "获取失败，请重试", Toast.LENGTH_SHORT)
									.show();
							break;
						}
						licFile = ImageUtil.compressFile(this, licFile, "RUN");
						path = licFile.getPath();
						bitmap = BitMapManager.getBitmap(path, 2);
						Lic_photo.setImageBitmap(bitmap);
					} else {
						File file = ImageUtil.compressFile(this, licFile, "RUN");
						if (file == null) {
							Toast.makeText(this, "获取失败，请重试", Toast.LENGTH_SHORT)
									.show();
							break;
						}
						String insertedUrl = MediaStore.Images.Media.insertImage(
								getContentResolver(), licFile.getAbsolutePath(),
								null, null);
						uri = Uri.parse(insertedUrl);
						path = NetWorkUtils.showImgAndgetpath(this, uri,
								Lic_photo, "RUN");
					}
				}
				Licpath = path;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			try {
				ReadOrWriteData.savelicImgpath(this, Licpath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * 显示删除确认对话框
	 */
	private void showDialog(String text) {
		// 设置透明度
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims the window while the confirm dialog shows; its dismiss listener restores full
		// opacity.
		params.alpha = 0.8f;
		getWindow().setAttributes(params);
		// 弹出框的布局
		View view = LayoutInflater.from(this)
				.inflate(R.layout.dialog_layout, null);
		// 声明获取弹出框中的控件
		TextView message = (TextView) view.findViewById(R.id.dialog_message);// 文本
		TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);// 设置按钮
		TextView cancal = (TextView) view.findViewById(R.id.dialog_cancal);// 设置按钮
		message.setText(text);
		// 创建弹出框
		final LoadDialog dialog = new LoadDialog(this, R.style.dialog);
		dialog.setView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});
		// Confirm closes the dialog and then starts the delete request; cancel only closes it.
		confirm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// 删除。
				deleteCar();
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
	 * 删除车辆信息
	 */
	private void deleteCar() {
		// 判断是否有网络
		if (!NetWorkUtils.isAvailable(this)) {
			Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
			return;
		}
		showUpdateLoadDialog();
		// GET request carrying the car id and the logged-in user name as query parameters.
		String url = "http://api.example/freight-driver/user/car/deleteCar.do?carId="
				+ id
				+ "&loginUserName="
				+ NetWorkUtils.getusername(this)
				+ "&accessToken=";
		requestHandle = DownData.instance().downDataGet(url,
				new DownData.onDownListener() {

					@Override
					public void getValue(boolean isSuccess, String value) {
						// On failure an empty message is replaced by a generic retry text, and the
						// loading dialog is closed.
						if (!isSuccess) {
							if ("".equals(value)) {
								Toast.makeText(AddCarActivity.this, "请求失败，请稍后重试",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(AddCarActivity.this, value,
										Toast.LENGTH_SHORT).show();
							}
							closeLoadDialog();
						} else {
							Gson gson = new Gson();
							// Code "0" in the response means deleted, and the screen closes;
							// otherwise the server message, or a generic text if parsing gave
							// null, is shown.
							BackVo bv = gson.fromJson(value, BackVo.class);
							if (bv!=null && "0".equals(bv.getCode())) {
								closeLoadDialog();
								Toast.makeText(AddCarActivity.this, "删除成功",
										Toast.LENGTH_SHORT).show();
								finish();
							} else {
								closeLoadDialog();
								Toast.makeText(AddCarActivity.this, bv == null ? "请求失败，请稍后重试" : bv.getMsg(),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * Runs callbacks on the main thread: 2 is the save response, 3 and 4 load an image into the
	 * preview, 5 and 6 download the licence and car photos.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Gson gson = new Gson();
			switch (msg.what) {
			// 接收到返回的信息
			case 2:
				// The loading dialog closes before the result is checked, so it goes away on
				// success and on error alike.
				closeLoadDialog();
				String addStr = (String) msg.obj;
				// A null parse result is reported with the edit or register wording and nothing
				// else happens.
				AddCarVo addcar = gson.fromJson(addStr,
						AddCarVo.class);
				if (addcar == null) {
					Toast.makeText(AddCarActivity.this, isUpdate?"修改异常":"登记异常", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				int code1 = addcar.getCode();
				switch (code1) {
				// 信息函加载完成成功
				case 0:
					// Code 0 is success: it toasts, sends a broadcast with a fixed action, and
					// then picks where to go.
					Toast.makeText(AddCarActivity.this, isUpdate?"修改成功":"登记成功",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();// 创建Intent对象
					intent.setAction("com.lzz.car.back");
					sendBroadcast(intent);// 发送广播
					// 在车量登记成功后 判断跳转到哪里页面

					String who = getIntent().getStringExtra("mainToaddcar");
					// The "mainToaddcar" extra picks the next screen: "1" opens
					// PublishBackCarActivity, "2" PublishOptionsActivity and "3" ShowCarActivity;
					// other values open none.
					if (who != null && !"".equals(who)) {
						if ("1".equals(who)) {
							Intent it = new Intent(AddCarActivity.this,
									PublishBackCarActivity.class);
							it.putExtra("publishoverTomain", "1");
							startActivity(it);
						}
						else if ("2".equals(who)) {
							Intent it = new Intent(AddCarActivity.this,
									PublishOptionsActivity.class);
							it.putExtra("publishoverTomain", "1");
							startActivity(it);
						} else if ("3".equals(who)) {
							Intent it = new Intent(AddCarActivity.this,ShowCarActivity.class);
							startActivity(it);
						}
					}
					// From the login flow, MainActivity is also started before this screen closes.
					if(loginadd != null && !"".equals(loginadd)){
						Intent it = new Intent(AddCarActivity.this,
								MainActivity.class);
						startActivity(it);
					}
					finish();
					break;
				// Any other code shows the server message and leaves the form open for another
				// try.
				default:
					// 接口默认失败

					Toast.makeText(AddCarActivity.this, addcar.getMsg(),
							Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case 3:
			case 4:
				// Loads the image at the given address into the preview view with the shared
				// ImageLoader options.
				ImageLoader.getInstance().displayImage((String) msg.obj,
						big_img,
						new ImageLoaderPicture(AddCarActivity.this).getOptions(),
						new SimpleImageLoadingListener());
				break;
			case 5:
				// Downloads the licence photo by id into Lic_photo, with a placeholder shown until
				// it arrives.
				String licId = (String) msg.obj;
				DownData.instance().downImage(AddCarActivity.this,
						Lic_photo, licId, R.drawable.img_photo,
						new DownData.OnBitmapListener() {
							
							@Override
							public void getBitmap(Bitmap bitmap) {
								// Each download sets its own flag, and the loading dialog closes
								// once both have reported; when only one photo id exists, the
								// other flag stays false.
								isShowLic = true;
								if(isShowCar&&isShowLic){
									closeLoadDialog();
								}
							}
						});
				break;
			case 6:
				// Downloads the car photo by id into car_photo, with the same placeholder and flag
				// handling.
				String carId = (String) msg.obj;
				DownData.instance().downImage(AddCarActivity.this,
						car_photo, carId, R.drawable.img_photo,
						new DownData.OnBitmapListener() {
							
							@Override
							public void getBitmap(Bitmap bitmap) {
								isShowCar = true;
								if(isShowCar&&isShowLic){
									closeLoadDialog();
								}
							}
						});
				break;
			default:
				break;
			}
		}
	};
	

	/**
	 * 关闭提示信息
	 */
	private void closeLoadDialog() {
		// Safe to call at any time: a null field is skipped, and clearing it makes repeat calls do
		// nothing.
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}
	/**
	 * 显示提示信息
	 */
	private void showUpdateLoadDialog() {
		// Each call makes a new dialog and overwrites the field, so only the latest one can be
		// closed by closeLoadDialog.
		loadDialog = new LoadDialog(this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The first back press cancels the running request and returns false, so the
				// dialog's normal back handling runs.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getRepeatCount() == 0) {
						// 拦截返回操作方法
						if (requestHandle != null) {
							requestHandle.cancel(true);
						}
						return false;
					}
				}
				// Other keys and repeated back events are consumed and do nothing while loading.
				return true;
			}
		});
		loadDialog.show();
	}
}
