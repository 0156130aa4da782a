/*
 * The activity shows and edits the driver's profile. On creation it fetches the profile from the
 * server, fills the name, phone and QQ fields, and downloads the head image into the avatar view.
 * Network callbacks hand their results to the handler: message 1 carries the loaded profile and
 * message 2 the update reply, while message 0 closes the screen with a timeout notice. A popup
 * menu starts the camera or the gallery, and onActivityResult stores the chosen file path in
 * imagepath; saving posts the form fields plus that file. The load flow and the save flow share
 * the single loadDialog and requestHandle fields.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.photoview.PhotoView;
import com.meldaria.freight.driver.photoview.PhotoViewAttacher;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.BitMapManager;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.ImageUtil;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.SelectPicPopupWindow;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.util.down.DownData.OnBitmapListener;
import com.meldaria.freight.driver.util.down.DownData.onDownListener;
import com.meldaria.freight.driver.vo.PersonMsgVo;
import com.meldaria.freight.driver.vo.PersonMsgVo.perInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class PersonalinfoActivity extends Activity implements OnClickListener {

	RelativeLayout personalinfo_back;
	EditText ed_name;
	EditText ed_phone;
	EditText ed_QQ;
	RelativeLayout personalinfo_camera;
	RelativeLayout personalinfo_imgrel;
	ImageView personalinfo_img;

	private static final int GET_IMAGE_VIA_CAMERA = 1;
	private static final int GET_IMAGE_VIA_ALBUM = 2;
	/**
	 * Set to "1" once the server reports a head image id; tapping the avatar then previews the
	 * downloaded image instead of opening the picker.
	 */
	private String headImageFlag;
	/**
	 * Assigned before the camera starts, because the camera writes to this file and returns no
	 * path; onActivityResult replaces it with the compressed copy.
	 */
	private File file;// 照相后 创建的文件

	Button btn_save;

	/**
	 * Local path of an avatar picked in this session; empty means none was picked, and save then
	 * falls back to the cached file for id.
	 */
	String imagepath = "";
	PhotoView big_img;

	RelativeLayout popshow_rel;

	PopupWindow pop;

	Bitmap bitmap = null;

	/**
	 * Holds whichever request was started last, either the profile load or the save, so onDestroy
	 * and the back key in the loading dialog can cancel it.
	 */
	private RequestHandle requestHandle;

	/**
	 * First element of the profile's headImage array. It is used to download the avatar, to
	 * preview it and to locate the cached file when saving without a new picture.
	 */
	private String id;

	/**
	 * Dismissing the dialog here keeps it from outliving the window, and cancelling the request
	 * stops callbacks into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeLoadDialog();
		if (requestHandle != null) {
			requestHandle.cancel(true);
		}
	}

	/**
	 * Network callbacks post here so that view updates, toasts and finish() run through this
	 * handler and not inside the callback.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				closeLoadDialog();
				Toast.makeText(PersonalinfoActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1:
				// obj is null when the response could not be parsed into a PersonMsgVo, which
				// leads to the failure toast below.
				perInfo po = (perInfo) msg.obj;
				if (po != null) {
					ed_name.setText(po.getNickName());
					ed_phone.setText(po.getMobilePhone());
					ed_QQ.setText(po.getQQ());
					if(po.getHeadImage()!=null){
						id = po.getHeadImage()[0];
					}
				
					// When an id exists, the loading dialog stays open until the avatar download
					// reports back, so one dialog covers both the profile and the image.
					if (id!=null&&!"".equals(id)) {
						headImageFlag = "1";
						DownData.instance().downImage(
								PersonalinfoActivity.this, personalinfo_img,
								id, R.drawable.img_photo,
								new OnBitmapListener() {

									@Override
									public void getBitmap(Bitmap bitmap) {
										closeLoadDialog();
									}
								});
					} else {
						closeLoadDialog();
					}
				} else {
					closeLoadDialog();
					Toast.makeText(PersonalinfoActivity.this, "获取个人信息失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				closeLoadDialog();
				// Case 2 carries the raw JSON of the update reply; only code "0" counts as
				// success.
				Gson gson = new Gson();
				PersonMsgVo permsg = gson.fromJson((String) msg.obj,
						PersonMsgVo.class);
				if (permsg != null) {
					if (permsg.getCode().equals("0")) {
						// The new nickname and head image id are written to the "userinfo"
						// preferences before finishing. commit() writes synchronously, so the
						// values are stored before the screen closes.
						SharedPreferences.Editor edi = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
						edi.putString("nickName", permsg.getUserInfo().getNickName());
						if (permsg.getUserInfo().getHeadImage() != null) {
							// The stored headImage keeps its old value when the reply has no image
							// array.
							edi.putString("headImage", permsg.getUserInfo().getHeadImage()[0]);
						}
						edi.commit();
						Toast.makeText(PersonalinfoActivity.this, "更改信息成功", Toast.LENGTH_SHORT)
								.show();
						finish();
					} else {
						Toast.makeText(PersonalinfoActivity.this,
								"更改信息失败,请稍后重试", Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.activity_personalinfo);
		LocationApplication application = (LocationApplication) this
				.getApplication();
		application.addActivity(this);
		ed_name = (EditText) findViewById(R.id.personalinfo_name);
		ed_phone = (EditText) findViewById(R.id.personalinfo_phone);
		ed_QQ = (EditText) findViewById(R.id.personalinfo_QQ);
		personalinfo_camera = (RelativeLayout) findViewById(R.id.personalinfo_camera);
		personalinfo_imgrel = (RelativeLayout) findViewById(R.id.personalinfo_imgrel);
		personalinfo_back = (RelativeLayout) findViewById(R.id.personalinfo_back);

		btn_save = (Button) findViewById(R.id.personalinfo_save);
		personalinfo_img = (ImageView) findViewById(R.id.personalinfo_img);

		personalinfo_camera.setOnClickListener(this);
		personalinfo_imgrel.setOnClickListener(this);
		personalinfo_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		// The profile is requested only when the network is available; otherwise the fields stay
		// empty and only a toast appears.
		if (NetWorkUtils.isAvailable(this)) {
			showLoadDialog();
			String url = "http://www.freight-service.example/freight-driver/user/getUserInfo.do"
					+"?userId="+NetWorkUtils.getuserID(this)+"&accessToken="; 
			requestHandle = DownData.instance().downDataGet(url,
					new onDownListener() {

						@Override
						public void getValue(boolean isSuccess, String value) {

							if (isSuccess) {
								Gson gson = new Gson();
								PersonMsgVo permsg = gson.fromJson(value,
										PersonMsgVo.class);
								perInfo po = null;
								if (permsg != null) {
									po = permsg.getUserInfo();
								}
								// Message 1 is sent even when po is null, so the handler decides
								// between filling the fields and showing the failure toast.
								handler.sendMessage(handler.obtainMessage(1, po));
							} else {
								// On failure value is shown as the toast text; concatenating with
								// "" turns a null value into the text "null" and not an exception.
								Toast.makeText(PersonalinfoActivity.this,
										value + "", Toast.LENGTH_SHORT).show();
								closeLoadDialog();
							}
						}
					});
		} else {
			Toast.makeText(PersonalinfoActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
		}
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Touches that reach the activity itself, not consumed by a child view, hide the soft keyboard
	 * of the focused field.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(
					focus.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.personalinfo_save:
			if (NetWorkUtils.isAvailable(PersonalinfoActivity.this)) {
				showUpdateLoadDialog();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", NetWorkUtils.getuserID(this));
				map.put("nickName", ed_name.getText().toString().trim());
				map.put("mobilePhone", ed_phone.getText().toString().trim());
				map.put("QQ", ed_QQ.getText().toString().trim());
				//userType  1:司机端
				map.put("userType", "1");
				map.put("loginUserName", getusername());
				// When no new picture was picked but the server has a head image, imagepath
				// becomes the path ImageUtil.getImageFilePath gives for id, so the existing avatar
				// is sent again.
				if("".equals(imagepath)&&id !=null&& !"".equals(id)){
					imagepath = ImageUtil.getImageFilePath(this, id);
				}
				
				Map<String, File> fileMap = new HashMap<String, File>();
				fileMap.put("headImage", new File(imagepath));
				// A successful reply goes to handler message 2; a failure shows value and closes
				// the dialog, leaving the form for another try.
				requestHandle = DownData.instance().downDataPostToFile(
						"http://www.freight-service.example/freight-driver/user/updateUserInfo.do", map,
						fileMap, new onDownListener() {

							@Override
							public void getValue(boolean isSuccess, String value) {
								if (isSuccess) {
									handler.sendMessage(handler.obtainMessage(2,
											value));
								} else {
									Toast.makeText(PersonalinfoActivity.this,
											value + "", Toast.LENGTH_SHORT).show();
									closeLoadDialog();
								}

							}
						});

			} else {
				Toast.makeText(PersonalinfoActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.personalinfo_back:
			finish();
			break;
		case R.id.personalinfo_camera:

			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(
					getCurrentFocus().getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// The picker menu is anchored to the bottom of the window through the save button's
			// view. The background is dimmed to 0.8, and the dismiss listener restores it to full
			// opacity.
			menuWindow = new SelectPicPopupWindow(PersonalinfoActivity.this,
					itemsOnClick);
			backgroundAlpha(0.8f);
			menuWindow.setOnDismissListener(new poponDismissListener());
			menuWindow.showAtLocation(
					(View) findViewById(R.id.personalinfo_save),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.personalinfo_imgrel:
			InputMethodManager im1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im1.hideSoftInputFromWindow(
					getCurrentFocus().getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// There are three outcomes. A path picked in this session is decoded and scaled with
			// ImageUtil.zoomImage. With a server avatar, the image from ImageUtil.getImage for id
			// is previewed. With no avatar, the picker menu opens.
			if (imagepath != null && !"".equals(imagepath)) {
				// showpop() must come before setImageBitmap because it is what assigns big_img.
				showpop();
				Bitmap bitmap = BitmapFactory.decodeFile(imagepath);
				if (bitmap != null) {
					bitmap = ImageUtil.zoomImage(bitmap);
					big_img.setImageBitmap(bitmap);
				}
				big_img.setImageBitmap(bitmap);
			} else {
				if ("1".equals(headImageFlag) || bitmap != null) {
					showpop();
					Bitmap b = ImageUtil.getImage(
							PersonalinfoActivity.this, id);
					if (b != null) {
						big_img.setImageBitmap(b);
					}
				} else {
					menuWindow = new SelectPicPopupWindow(
							PersonalinfoActivity.this, itemsOnClick);
					backgroundAlpha(0.8f);
					menuWindow.setOnDismissListener(new poponDismissListener());
					menuWindow.showAtLocation(
							(View) findViewById(R.id.personalinfo_save), Gravity.BOTTOM
									| Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
			break;

		}
	}

	/**
	 * The preview is a full-screen black popup. Because it is focusable it receives the back key,
	 * and a tap on the container or on the photo dismisses it. Its dismiss listener restores the
	 * background alpha changed here.
	 */
	public void showpop() {

		pop = new PopupWindow(PersonalinfoActivity.this);
		pop.setWidth(LayoutParams.FILL_PARENT);
		pop.setHeight(LayoutParams.FILL_PARENT);
		LayoutInflater factory = LayoutInflater.from(PersonalinfoActivity.this);
		View view = factory.inflate(R.layout.popshowimg, null);
		popshow_rel = (RelativeLayout) view.findViewById(R.id.popshow_rel);
		big_img = (PhotoView) view.findViewById(R.id.shoew_big_img);
		pop.setContentView(view);
		ColorDrawable dw = new ColorDrawable(0xFF000000);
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
		big_img.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				pop.dismiss();

			}
		});

		pop.showAtLocation(view, Gravity.CENTER, 0, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GET_IMAGE_VIA_CAMERA:
			try {
				String path = "";
				if (NetWorkUtils.isUserSD()) {
					if (file != null) {
						path = file.getPath();
					}
					if (!"".equals(path) && path != null) {

						if (file == null || file.length() <= 0) {
							file.delete();
							Toast.makeText(PersonalinfoActivity.this,
									"获取失败，请重试", Toast.LENGTH_SHORT).show();
							break;
						}
						// compressFile replaces the camera file, and BitMapManager.getBitmap(path,
						// 2) decodes the preview shown in the avatar view.
						file = ImageUtil.compressFile(
								PersonalinfoActivity.this, file, null);
						path = file.getPath();
						Bitmap bitmap = BitMapManager.getBitmap(path, 2);
						personalinfo_img.setImageBitmap(bitmap);
					} else {
						if (ImageUtil.compressFile(
								PersonalinfoActivity.this, file, null) == null) {
							Toast.makeText(PersonalinfoActivity.this,
									"获取失败，请重试", Toast.LENGTH_SHORT).show();
							break;
						}
						// This branch registers the file in MediaStore and obtains the displayed
						// path from showImgAndgetpath.
						Uri uri = Uri.parse(MediaStore.Images.Media
								.insertImage(getContentResolver(),
										file.getAbsolutePath(), null, null));
						path = NetWorkUtils.showImgAndgetpath(
								PersonalinfoActivity.this, uri,
								personalinfo_img, null);
					}
				} else {
					if (data == null) {
						break;
					}
					data.getData();
				}
				// This line is reached only when no break was taken. When SD storage is unusable,
				// path stays empty, so imagepath is reset to empty.
				imagepath = path;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			break;
		case GET_IMAGE_VIA_ALBUM:
			String url = "";
			if (data != null) {
				Uri uri = data.getData();
				// showImgAndgetpath shows the picked image in the avatar view and returns its
				// path; null means no usable path, and the earlier imagepath is kept.
				url = NetWorkUtils.showImgAndgetpath(PersonalinfoActivity.this,
						uri, personalinfo_img, null);
				if (url != null) {
					imagepath = url;
				} else {
					Toast.makeText(PersonalinfoActivity.this, "图片获取失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dims the whole activity window: 0.8 behind the picker menu, 0.6 behind the preview and 1
	 * after either popup is dismissed.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}
	}

	/**
	 * Account name from the "userinfo" preferences, or empty if none is stored; it is sent as
	 * loginUserName on save.
	 */
	private String getusername() {
		SharedPreferences pref = PersonalinfoActivity.this
				.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String username = pref.getString("accountName", "");
		return username;
	}

	private LoadDialog loadDialog;// 加载框

	// 关闭加载进度条
	private void closeLoadDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}

	// 显示加载进度条
	private void showLoadDialog() {
		// During the profile load, the first back press cancels the request and finishes the
		// activity, since the form is useless without data. Other keys and repeated back events
		// are consumed.
		loadDialog = new LoadDialog(this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}
					finish();
					return false;
				}
				return true;
			}
		});
		loadDialog.show();
	}

	private void showUpdateLoadDialog() {
		// Unlike the load dialog, a back press here only cancels the save and stays on the form so
		// the edits are kept.
		loadDialog = new LoadDialog(this, R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		loadDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if (requestHandle != null) {
						requestHandle.cancel(true);
					}

					return false;
				}
				return true;
			}
		});
		loadDialog.show();
	}

	SelectPicPopupWindow menuWindow; // 自定义的弹出框类

	private OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {
			// The menu is dismissed before any action so it does not stay over the camera or the
			// gallery screen.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// 点击拍照
				if (NetWorkUtils.isUserSD()) {
					// The photo gets a random name in the app's external "image" directory, and
					// the file field remembers it for onActivityResult.
					file = new File(getExternalFilesDir("image"),
							DataBufferUtils.getRandomString() + ".jpg");
					// 开启系统拍照的Activity
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 指定调用相机拍照后照片的储存路径
					Uri uri = Uri.fromFile(file);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, GET_IMAGE_VIA_CAMERA);
				} else {
					Toast.makeText(PersonalinfoActivity.this, "SD卡不可用",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_pick_photo:
				// 进入相册
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				startActivityForResult(intent, GET_IMAGE_VIA_ALBUM);
			default:
				break;
			}
		}

	};
}
