/*
 * Fetches the driver's identity-verification record from the server, shows its status and any
 * stored ID card and driving licence photos, and lets the driver supply new photos by camera or
 * gallery and submit both for review. onCreate starts a GET whose callback posts message 1 to
 * handler. Message 1 fills cardid and diver and queues message 2, which loads the thumbnails. The
 * save button starts a multipart upload whose reply arrives as message 3. Idcardpath and diverpath
 * hold local files set in onActivityResult and take precedence over the server photo names for
 * both preview and upload. The fetch and the upload share the loadDialog and requestHandle fields.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.meldaria.freight.driver.util.BitMapManager;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.ImageUtil;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.SelectPicPopupWindow;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.AuthInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class ApproveActivity extends Activity implements View.OnClickListener {
	RelativeLayout approve_imgrel, approve_camera;
	RelativeLayout approve_imgrel2, approve_camera2;
	LinearLayout  approve_back;
	ImageView approve_img;
	ImageView approve_img2;
	PhotoView big_img;
	Button approve_save;
	LinearLayout approve_lin;
	
	/**
	 * Holds the latest network request: the fetch from onCreate, later replaced by the upload from
	 * the save button. onDestroy and the back key on either loading dialog cancel it.
	 */
	private RequestHandle requestHandle;
	
	/**
	 * Request codes routed in onActivityResult. 1 and 3 are gallery picks for the ID card and
	 * licence; 2 and 4 are the matching camera captures.
	 */
	private static final int REQUEST_CODE_GETCARID = 1;
	private static final int IMAGE_Ca = 2;
	
	private static final int REQUEST_CODE_GETDIVER = 3;
	private static final int IMAGE_LI = 4;
	
	
	/**
	 * Targets the camera writes into. Each is created with a random name just before the capture
	 * intent starts, and read back when the result returns.
	 */
	private File IdcardFile;
	private File diverFile;
	
	private PopupWindow pop;
	RelativeLayout popshow_rel;
	
	SelectPicPopupWindow menuWindow;
	
	private LoadDialog loadDialog;
	/**
	 * Text fields of the upload form, rebuilt on each save.
	 */
	private Map<String, String> map;
	
	/**
	 * The last record from the server. It is null until message 1 arrives, and the editability
	 * checks in onClick and onTouchEvent treat null as editable.
	 */
	private AuthInfo au;
	
	/**
	 * First photo name from the server record for each document; null when the record has none.
	 */
	private String cardid;
	private String diver;
	
	/**
	 * Local file paths for upload. An empty string means nothing was picked, and save then falls
	 * back to the server copy.
	 */
	String Idcardpath="";
	String diverpath="";
	
	TextView approve_status;
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismissing the dialog here covers every finish() path, including those in onCreate that
		// run after showLoadDialog.
		closeLoadDialog();
		
		if(requestHandle !=  null){
			requestHandle.cancel(true);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approve);

		LocationApplication application = (LocationApplication) getApplication();
		application.addActivity(this);

		approve_imgrel = (RelativeLayout) findViewById(R.id.approve_imgrel);
		approve_camera = (RelativeLayout) findViewById(R.id.approve_camera);
		approve_imgrel2 = (RelativeLayout) findViewById(R.id.approve_imgrel2);
		approve_camera2 = (RelativeLayout) findViewById(R.id.approve_camera2);
		approve_lin=(LinearLayout) findViewById(R.id.approve_lin);
		
		approve_back = (LinearLayout) findViewById(R.id.approve_back);
		approve_status = ((TextView) findViewById(R.id.approve_status));
		approve_img = (ImageView) findViewById(R.id.approve_img);
		approve_img2 = (ImageView) findViewById(R.id.approve_img2);
		approve_save = (Button) findViewById(R.id.approve_save);
		
		approve_imgrel.setOnClickListener(this);
		approve_camera.setOnClickListener(this);
		approve_imgrel2.setOnClickListener(this);
		approve_camera2.setOnClickListener(this);
		approve_save.setOnClickListener(this);
		approve_back.setOnClickListener(this);
		
		// The network check runs before any dialog or request, so leaving here needs no cleanup.
		if(!NetWorkUtils.isAvailable(this))
		{
			Toast.makeText(this, "网络异常，请检查网络!",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// The dialog is already showing if the user-id check below finishes the activity;
		// onDestroy dismisses it.
		showLoadDialog();
		
		String userId = NetWorkUtils.getuserID(this);
		if("".equals(userId))
		{
			Toast.makeText(this, "您的登录状态有误，请重新登录",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// The user id goes in the query string, and the JSON reply is parsed into AuthInfo.
		String url = "http://www.freight.example/freight-driver/user/auth/getAuthInfo.do?userId="+userId+"&accessToken=";
		
		// On success the parsed record goes to handler as message 1, so the views are updated
		// there. On failure the returned text is shown and the activity closes.
		requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
			
			@Override
			public void getValue(boolean isSuccess, String value) {
				
				if(isSuccess)
				{
					Gson gson = new Gson();
					AuthInfo au  = gson.fromJson(value, AuthInfo.class);
					handler.sendMessage(handler.obtainMessage(1, au));
				}else{
					
					Toast.makeText(ApproveActivity.this, value+"",
							Toast.LENGTH_SHORT).show();
					
					closeLoadDialogFinish();
				}
				
			}
		});

	}

	/**
	 * Message codes: 0 shows a timeout and finishes; 1 applies the fetched record; 2 loads the
	 * server photos; 3 handles the upload reply; 4 shows a toast that both documents are required.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 0:
				if(loadDialog !=null)
				{
					closeLoadDialog();
				}
				
				Toast.makeText(ApproveActivity.this,
						"连接超时", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1:
				
				au = (AuthInfo)msg.obj;
				
				if(au != null)
				{
					// Any code other than "0" means the server refused. Its msg is shown and the
					// activity closes.
					if(!"0".equals(au.getCode()))
					{
						closeLoadDialog();
						
						Toast.makeText(ApproveActivity.this,
								au.getMsg()+"", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						
						// "0", "1" and "2" each pick a label. Every other value, "3" included,
						// shows the fourth label.
						if(au.getAuthStatus().equals("0"))
						{
							approve_status.setText("实名认证(未认证)");
						}
						else if(au.getAuthStatus().equals("1"))
						{
							approve_status.setText("实名认证(认证中)");
						}else if(au.getAuthStatus().equals("2"))
						{
							approve_status.setText("实名认证(已认证)");
						}else{
							approve_status.setText("实名认证(未通过)");
						}
						
						closeLoadDialog();
						// Names are taken and message 2 is queued only when at least one photo
						// array exists. Each name is the first element of its array.
						if(au.getUserInfo().getYdIdCardPhoto1()== null && au.getUserInfo().getYdDrivingPhoto() == null)
						{
							closeLoadDialog();
						}else{
							if(au.getUserInfo().getYdIdCardPhoto1()!=null)
							{
								cardid = au.getUserInfo().getYdIdCardPhoto1()[0];
							}
							if(au.getUserInfo().getYdDrivingPhoto() != null)
							{
								diver = au.getUserInfo().getYdDrivingPhoto()[0];
							}
							handler.sendMessage(handler.obtainMessage(2));
						}
						
						// Status "1" or "2" hides approve_lin. For those statuses, onClick also
						// ignores both camera buttons.
						if(au == null || au.getAuthStatus().equals("1") || au.getAuthStatus().equals("2"))
						{
							approve_lin.setVisibility(View.GONE);
						}
					}
				}else{
					closeLoadDialog();
					Toast.makeText(ApproveActivity.this,
							"获取认证信息失败", Toast.LENGTH_SHORT).show();
					
					finish();
				}
				break;
			case 2:
				

				// Each server photo loads into its thumbnail, with img_photo as the placeholder. A
				// missing photo only sets its flag.
				if(cardid != null)
				{
					DownData.instance().downImage(ApproveActivity.this, approve_img, cardid, R.drawable.img_photo, new DownData.OnBitmapListener() {
						
						@Override
						public void getBitmap(Bitmap b) {
							
						}
					});
				}else{
					isShowIdcard = true;
				}
				
				
				if(diver != null)
				{
					DownData.instance().downImage(ApproveActivity.this, approve_img2, diver, R.drawable.img_photo, new DownData.OnBitmapListener() {
						
						@Override
						public void getBitmap(Bitmap b) {
							
						}
					});
				}else{
					isShowDiver = true;
				}
				
				
				closeLoadDialog();
				break;
			// On code "0", authStatus "1" is stored in the userinfo preferences (the value
			// labelled at message 1) and the activity closes. Any other code shows the server msg
			// and keeps the screen open for another try.
			case 3:
				
				closeLoadDialog();
				String result =(String)msg.obj;
				
				if(result != null && !"".equals(result))
				{
					Gson gson = new Gson();
					AuthInfo aui = gson.fromJson(result, AuthInfo.class);
					if(aui != null)
					{
						if(aui.getCode().equals("0"))
						{
							SharedPreferences.Editor edi = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
							edi.putString("authStatus", "1");
							edi.commit();
							Toast.makeText(ApproveActivity.this,
									"申请成功", Toast.LENGTH_SHORT).show();
							
							finish();
							
						}else{
							Toast.makeText(ApproveActivity.this,
									aui.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(ApproveActivity.this,
							"申请失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				Toast.makeText(ApproveActivity.this,
						"身份证，驾驶证不能为空", Toast.LENGTH_SHORT).show();
				
				break;
			}
		};
	};
	/**
	 * Set in message 2 when the record lacks that photo.
	 */
	private boolean isShowIdcard;
	private boolean isShowDiver;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.approve_back:
			finish();
			break;
		case R.id.approve_camera:
			// Acts only when the record is missing or its status is "0" or "3". For example,
			// status "1" returns at once.
			if(au!=null && !au.getAuthStatus().equals("0") && !au.getAuthStatus().equals("3")){
				return;
			}
			menuWindow = new SelectPicPopupWindow(
					ApproveActivity.this, itemsOnClick);
			// Dims the window to 0.8 alpha; poponDismissListener restores 1 when the menu closes.
			backgroundAlpha(0.8f);
			menuWindow.setOnDismissListener(new poponDismissListener());
			menuWindow.showAtLocation((View) findViewById(R.id.approve_save),Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.approve_camera2:
			if(au!=null && !au.getAuthStatus().equals("0") && !au.getAuthStatus().equals("3")){
				return;
			}
			menuWindow = new SelectPicPopupWindow(
					ApproveActivity.this, diveritemsOnClick);
			backgroundAlpha(0.8f);
			menuWindow.setOnDismissListener(new poponDismissListener());
			
			menuWindow.showAtLocation((View) findViewById(R.id.approve_save) , Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL, 0, 0);
			break;

		case R.id.approve_save:
			
			if(!NetWorkUtils.isAvailable(this))
			{
				Toast.makeText(ApproveActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Each document needs either a server name or a local path. For example, cardid
			// "a.jpg" with Idcardpath "" passes.
			if((cardid == null || "".equals(cardid)) && (Idcardpath == null || "".equals(Idcardpath)))
			{
				Toast.makeText(ApproveActivity.this, "请上传身份证", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if((diver == null || "".equals(diver)) && (diverpath == null || "".equals(diverpath)))
			{
				Toast.makeText(ApproveActivity.this, "请上传驾驶证", Toast.LENGTH_SHORT).show();
				return;
			}

			showUpdateLoadDialog();
			
			map = new HashMap<String, String>();
			
			Map<String , File> fileMap = new HashMap<String, File>();
			
			map.put("userId", NetWorkUtils.getuserID(this));
			map.put("loginUserName", getusername());
			
			
			// With only a server copy, its cached file from ImageUtil is copied to a path where
			// the server name is replaced by "IDCARD". Idcardpath then points at the copy, so a
			// later save skips this step.
			if("".equals(Idcardpath) && (cardid != null && !"".equals(cardid)))
			{
				Idcardpath = ImageUtil.getImageFilePath(this,cardid);
				
				String newFilePath = Idcardpath.replaceAll(cardid, "IDCARD");
				
				NetWorkUtils.CopyFile(Idcardpath, newFilePath);
				
				Idcardpath = newFilePath;
			}
			
			
			if("".equals(diverpath) && (diver != null && !"".equals(diver)))
			{
				diverpath = ImageUtil.getImageFilePath(this,diver);
				
				String newFilePath = diverpath.replaceAll(diver, "DRIVER");
				
				NetWorkUtils.CopyFile(diverpath, newFilePath);
				
				diverpath = newFilePath;
			}
			
			// Both parts are always added, under fixed form names.
			fileMap.put("att.auth.idcard" ,  new File(Idcardpath));
			fileMap.put("att.auth.driver" ,  new File(diverpath));
			
			String url = "http://www.freight.example/freight-driver/user/auth/applyAuth.do";
			// Success closes the dialog and passes the body to message 3. That message closes it
			// again, which does nothing because closeLoadDialog nulls the field. Failure shows the
			// text and leaves the screen open.
			requestHandle = DownData.instance().downDataPostToFile(url, map, fileMap, new DownData.onDownListener() {
				
				@Override
				public void getValue(boolean isSuccess, String value) {
					
					if(isSuccess)
					{
						closeLoadDialog();
						handler.sendMessage(handler.obtainMessage(3,value));
					}else{
						Toast.makeText(ApproveActivity.this, value+"",
								Toast.LENGTH_SHORT).show();
						
						closeLoadDialog();
					}
					
				}
			});
			
			
			break;
		case R.id.approve_imgrel:
			
			 // A tap on the thumbnail prefers the local file, decoded and scaled by zoomImage.
			 // Next it tries the cached server copy, and with neither it opens the picker. showpop
			 // must run before setImageBitmap because it creates big_img.
			 if(Idcardpath != null && !"".equals(Idcardpath))
			{
				showpop();
				
				Bitmap bitmap = BitmapFactory.decodeFile(Idcardpath);
				if(bitmap !=null)
				{
					bitmap = ImageUtil.zoomImage(bitmap);
					
					big_img.setImageBitmap(bitmap);
				}

				big_img.setImageBitmap(bitmap);
				
			}else if(cardid != null && !"".equals(cardid)){
				showpop();
				Bitmap bitmap = ImageUtil.getImage(this,cardid);
				if(bitmap != null)
				{
					big_img.setImageBitmap(bitmap);
				}
			}else{
				menuWindow = new SelectPicPopupWindow(
						ApproveActivity.this, itemsOnClick);
				backgroundAlpha(0.8f);
				menuWindow.setOnDismissListener(new poponDismissListener());
				menuWindow.showAtLocation((View) findViewById(R.id.approve_camera2),
						Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL, 0, 0);
				
			}
			break;
		// Same order as the ID card thumbnail: local licence file, then cached server copy, then
		// the licence picker.
		case R.id.approve_imgrel2:
			
			if(diverpath != null && !"".equals(diverpath))
			{
				showpop();
				Bitmap bitmap = BitmapFactory.decodeFile(diverpath);
				if(bitmap !=null)
				{
					bitmap = ImageUtil.zoomImage(bitmap);
					
					big_img.setImageBitmap(bitmap);
				}

				big_img.setImageBitmap(bitmap);
				
			}else if(diver != null && !"".equals(diver)){
				
				showpop();
				Bitmap bitmap = ImageUtil.getImage(this, diver);
				
				if(bitmap != null)
				{
					big_img.setImageBitmap(bitmap);
				}
			}else{
				
				menuWindow = new SelectPicPopupWindow(
						ApproveActivity.this, diveritemsOnClick);
				backgroundAlpha(0.8f);
				menuWindow.setOnDismissListener(new poponDismissListener());
				menuWindow.showAtLocation((View) findViewById(R.id.approve_camera2), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL, 0, 0);
				
			}
			
			break;
		default:
			break;
		}
	}

	private View.OnClickListener diveritemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				if(NetWorkUtils.isUserSD())
				{
					diverFile = new File(getExternalFilesDir("image"),
							DataBufferUtils.getRandomString() + ".jpg");
					Intent inte = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri uri = Uri.fromFile(diverFile);
					inte.putExtra("orientation", 0);
					inte.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(inte, IMAGE_LI);
				}else{
					Toast.makeText(ApproveActivity.this, "SD卡不可用", Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.btn_pick_photo:
				Intent getImage = new Intent();
				getImage.setType("image/*");
				getImage.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(getImage, REQUEST_CODE_GETDIVER);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * ID card counterpart of diveritemsOnClick, using request codes 2 and 1 and the IdcardFile
	 * target.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				if(NetWorkUtils.isUserSD())
				{
					IdcardFile = new File(getExternalFilesDir("image"),
							DataBufferUtils.getRandomString() + ".jpg");
					Intent inte = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri uri = Uri.fromFile(IdcardFile);
					inte.putExtra("orientation", 0);
					inte.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(inte, IMAGE_Ca);
				}else{
					Toast.makeText(ApproveActivity.this, "SD卡不可用", Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.btn_pick_photo:
				Intent getImage = new Intent();
				getImage.setType("image/*");
				getImage.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(getImage, REQUEST_CODE_GETCARID);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Each branch judges the result by its content. A gallery result with no intent is ignored,
	 * and a camera target with zero length counts as a failure.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Uri uri = null;
		switch (requestCode) {
		case REQUEST_CODE_GETCARID:
			if (data != null) {
				
				uri = data.getData();
				
				// showImgAndgetpath shows the chosen image in the thumbnail and returns a local
				// path tagged "IDCARD". Null keeps the previous Idcardpath.
				String url = NetWorkUtils.showImgAndgetpath(this,uri,approve_img,"IDCARD");
				
				if(url !=  null)
				{
					Idcardpath = url;
				}else{
					Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT).show();
				}
				
			}
			break;

		case IMAGE_Ca:
	
			try {
				String path ="";
				if (NetWorkUtils.isUserSD()) {
					
					if(IdcardFile!=null)
					{
						path = IdcardFile.getPath();
					}
					
					if("".equals(path) || path == null)
					{
						File f = ImageUtil.compressFile(this, IdcardFile,"IDCARD");
						if(f != null)
						{
							Uri data2= Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), IdcardFile.getAbsolutePath(), null, null));
							path = NetWorkUtils.showImgAndgetpath(this,data2 , approve_img,"IDCARD");
							
						}else{
							
							Toast.makeText(this, "获取失败，请重试", Toast.LENGTH_SHORT).show();
							break;
						}
					}else{
						// A non-empty capture is compressed by compressFile, its path kept, and a
						// bitmap sampled with factor 2 shown. An empty file is deleted and the
						// break keeps the old Idcardpath.
						if((IdcardFile !=null) && (IdcardFile.length()>0))
						{
							IdcardFile = ImageUtil.compressFile(this, IdcardFile,"IDCARD");
							
							path = IdcardFile.getPath();
							
							Bitmap bitmap = BitMapManager.getBitmap(path, 2);
							approve_img.setImageBitmap(bitmap);
							
						}else{
							IdcardFile.delete();
							Toast.makeText(this, "获取失败，请重试", Toast.LENGTH_SHORT).show();
							break;
						}
					}
				} else {
					// Without external storage, path stays "", so Idcardpath is cleared below and
					// save falls back to the server photo.
					if (data == null) {
						break;
					}
					uri = data.getData();
				}
				
				Idcardpath = path;
				
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			break;
		case REQUEST_CODE_GETDIVER:
			if (data != null) {
				uri = data.getData();
				
				String url = NetWorkUtils.showImgAndgetpath(this,uri,approve_img2,"DRIVER");
				if(url !=  null)
				{
					diverpath = url;
				}else{
					Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case IMAGE_LI:
			try {
				String path = "";
				if (NetWorkUtils.isUserSD()) {
					
					if(diverFile!=null)
					{
						path = diverFile.getPath();
					}
					
					if("".equals(path) || path == null)
					{
						File f = ImageUtil.compressFile(this, diverFile,"DRIVER");
						
						if(f != null)
						{
							Uri data2= Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), diverFile.getAbsolutePath(), null, null));
							
							path = NetWorkUtils.showImgAndgetpath(this, data2, approve_img2,"DRIVER");
						}else{
							Toast.makeText(this, "获取失败，请重试", Toast.LENGTH_SHORT).show();
							break;
						}
					}else{
						// Licence capture follows the same rules as the ID card capture, writing
						// into diverPath only when compression succeeds.
						if((diverFile !=null) && (diverFile.length()>0))
						{
							diverFile = ImageUtil.compressFile(this, diverFile,"DRIVER");
							
							path = diverFile.getPath();
							Bitmap bitmap = BitMapManager.getBitmap(path, 2);
							approve_img2.setImageBitmap(bitmap);
							
						}else{
							diverFile.delete();
							Toast.makeText(this, "获取失败，请重试", Toast.LENGTH_SHORT).show();
							break;
						}
					}

				} else {
					if (data == null) {
						break;
					}
					uri = data.getData();
				}
				
			diverpath = path;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			break;
		default:
			break;
		}
		
		// Runs after every result, unknown request codes included, saving both paths in separate
		// preference files.
		SharedPreferences she = this.getSharedPreferences("diverimg", MODE_PRIVATE);
		SharedPreferences.Editor ed = she.edit();
		
		ed.putString("diverpath", diverpath);
		ed.commit();
		
		SharedPreferences sh = this.getSharedPreferences("Idcardimg", MODE_PRIVATE);
		ed = sh.edit();
		
		ed.putString("Idcardpath", Idcardpath);
		ed.commit();
		
	}

	/**
	 * Builds a new full-screen popup on each call, with a black background. It is focusable so it
	 * takes the back key, and tapping the background or the photo dismisses it. The window is
	 * dimmed to 0.6 until dismissal.
	 */
	public void showpop() {
		
		pop = new PopupWindow(this);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

		View view = LayoutInflater
				.from(ApproveActivity.this)
				.inflate(R.layout.popshowimg, null);
		popshow_rel = (RelativeLayout) view.findViewById(R.id.popshow_rel);

		big_img = (PhotoView) view.findViewById(R.id.shoew_big_img);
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

	/**
	 * On an editable record, a touch that reaches the activity hides the soft keyboard of the
	 * focused view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (au==null || au.getAuthStatus().equals("0") || au.getAuthStatus().equals("3")) {
			InputMethodManager im = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);

			View focus = getCurrentFocus();
			if (focus != null) {
				im.hideSoftInputFromWindow(focus
						.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(event);
	}

	class poponDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}
	}

	/**
	 * Sets the activity window's alpha, where 1 is fully opaque and lower values dim it.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * Returns the stored account name, or "" when unset; it is sent as loginUserName.
	 */
	private String getusername() {
		
		SharedPreferences sf = this.getSharedPreferences("userinfo",
				MODE_PRIVATE);
		
		String phoneNo = sf.getString("accountName", "");
		return phoneNo;
	}
	
	/**
	 * Nulling the field makes repeated calls harmless, which the handler relies on.
	 */
	private void closeLoadDialog() {
		if(loadDialog !=null)
		{
			loadDialog.dismiss();
			loadDialog = null;
		}
	}
	
	/**
	 * Used when the initial fetch fails, so the screen never stays open without a record.
	 */
	private void closeLoadDialogFinish() {
		if(loadDialog != null)
		{
			loadDialog.dismiss();
			loadDialog = null;
		}
		finish();
	}
	
	/**
	 * The first back press on the initial dialog cancels the fetch and closes the activity.
	 * Returning false lets the dialog handle back as well, and every other key is consumed.
	 */
	private void showLoadDialog() {
			loadDialog = new LoadDialog(ApproveActivity.this, R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);

			loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCorde,
						KeyEvent keyEvent) {
					if (keyCorde == KeyEvent.KEYCODE_BACK
							&& keyEvent.getRepeatCount() == 0) {
						
						if(requestHandle !=  null){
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
	
	/**
	 * Back here cancels the upload but keeps the activity open, so the user can fix the photos and
	 * save again.
	 */
	private void showUpdateLoadDialog() {
			loadDialog = new LoadDialog(ApproveActivity.this, R.style.dialog);
			loadDialog.setView(R.layout.loading_layout);

			loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCorde,
						KeyEvent keyEvent) {
					if (keyCorde == KeyEvent.KEYCODE_BACK
							&& keyEvent.getRepeatCount() == 0) {
						
						if(requestHandle !=  null){
							requestHandle.cancel(true);
						}
						return false;
					}
					return true;
				}
			});
			loadDialog.show();
	}
}
