/*
 * Lets a driver file a complaint against an information entry. It shows the other party's name,
 * phone and photo from the launching intent, offers complaint items loaded from cached base data,
 * and posts the typed text with the chosen item code to the server. The item list must be loaded
 * before it is handed to the complaint view. The submit request is kept in httpHandler so the
 * loading dialog's back key can cancel it, and every server callback closes that dialog.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.ComplainLineTextView;
import com.meldaria.freight.driver.view.RoundImageView;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.BaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplainActivity extends Activity implements View.OnClickListener{
	private LinearLayout complain_back;
	private TextView complain_name;
	private TextView complain_phone;
	private RoundImageView complain_photo;
	private Button complain_ok;
	private EditText complain_info;
	private ComplainLineTextView view;
	private LinearLayout complain_scroll;
	/**
	 * getData replaces this list rather than filling it, so view.init receives whichever list
	 * object exists at the moment it is called.
	 */
	private List<BaseData.WholeInfo> infos=new ArrayList<BaseData.WholeInfo>();
	private String infoId="";
	private String headImgId="";
	private LoadDialog loadDialog;
	private RequestHandle httpHandler;
	private TextView maxinputnum;
	private String name="";
	private String phone="";
	/**
	 * Passed to setResult as the result code when a complaint is accepted, so the caller can tell
	 * this screen closed after filing one.
	 */
	private final int COMPLAINREQUESTCODE=200;
	/**
	 * Set only by the item view's click callback; complainCode is what gets sent as complainItem,
	 * and both stay empty until the user picks an item.
	 */
	private String complainInfo="";
	private String complainCode="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain);
		view=(ComplainLineTextView) findViewById(R.id.complain_layout);
		complain_scroll=(LinearLayout) findViewById(R.id.complain_scroll);
		maxinputnum=(TextView) findViewById(R.id.maxinputnum);
		complain_photo=(RoundImageView) findViewById(R.id.complain_photo);
		complain_name=(TextView) findViewById(R.id.complain_name);
		complain_phone=(TextView) findViewById(R.id.complain_phone);
		complain_back=(LinearLayout) findViewById(R.id.complain_back);
		complain_info=(EditText) findViewById(R.id.complain_info);
		complain_ok=(Button) findViewById(R.id.complain_ok);
		// infos begins as an empty list, so this loads the items on each creation; it must come
		// before view.init because getData swaps in a new list object.
		if(infos.size()==0){
			getData();
		}
		view.init(this, infos);
		
		// Each item click overwrites the previous choice, so only the last selected item is
		// submitted.
		view.setOnChildViewClickLiner(new ComplainLineTextView.OnChildViewClickListener() {
			
			@Override
			public void onClick(String value,String code) {
					complainInfo=value;
					complainCode=code;
			}
		});
		// These extras may be null if the caller omits them; infoId goes into the request
		// unchanged.
		Intent intent=getIntent();
		infoId=intent.getStringExtra("infoId");
		headImgId=intent.getStringExtra("headImgId");
		name=intent.getStringExtra("name");
		phone=intent.getStringExtra("phone");
		complain_info.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;  //当前文本  
			private int selectionStart ;  
			private int selectionEnd;  
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp=s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the current length over the 200 limit, e.g. "37/200".
				maxinputnum.setText(s.length()+"/"+ 200);  //显示当前输入的字符数  
				selectionStart = complain_info.getSelectionStart();  
	            selectionEnd = complain_info.getSelectionEnd();  
	            // Over the limit, the character just before the cursor, normally the one just
	            // typed, is removed. The edited text is then set back into the field and the
	            // cursor moved to the end position captured before the deletion. E.g. typing at
	            // position 150 of a 200-character text gives 201 characters, and delete(149, 150)
	            // brings it back to 200.
	            if (temp.length() > 200) {  
	                s.delete(selectionStart-1, selectionEnd);  
	                int tempSelection = selectionEnd;  
	                complain_info.setText(s);  
	                complain_info.setSelection(tempSelection);  
	                  
	            }  
			}
		});
		complain_name.setText(name);
		complain_phone.setText(phone);
		// Loads the photo by its image id into the round view, passing the upload placeholder
		// drawable resource.
		DownData.instance().downImage(this, complain_photo, headImgId, R.drawable.upload_the_picture, null);
		complain_back.setOnClickListener(this);
		complain_ok.setOnClickListener(this);
		// Taps on the scroll area reach onClick, which hides the soft keyboard.
		complain_scroll.setOnClickListener(this);
	}
	/**
	 * Fills infos from the base-data JSON, preferring the cached file and falling back to
	 * NetWorkUtils.readBaseData only when the cache read returns an empty string. If Gson yields
	 * null, infos stays as it was.
	 */
	private void getData() {
		//先从缓存中获取货物投诉数据信息
		String info=ReadOrWriteData.readSDCard(this, "asfp_basedata.txt");
		if("".equals(info)){
			//缓存为空时改用 readBaseData 读取
			info=NetWorkUtils.readBaseData(this);
		}
		Gson gson=new Gson();
		BaseData data=gson.fromJson(info, BaseData.class);
		
		if(data!=null){
			infos=data.getGoodsComplainItems();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.complain_back:
			 		
					finish();
			break;
			case R.id.complain_scroll:
			 		// Hides the keyboard only when some view has focus, since the window token is
			 		// taken from the focused view.
			 		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
					if (getCurrentFocus() != null) {
						im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
			         
			break;
			case R.id.complain_ok:
				    addComplain();
			break;
		default:
			break;
		}
	}
	/**
	 * Rejects empty text with a toast; otherwise it shows the loading dialog, stores the request
	 * handle and posts the complaint.
	 */
	private void addComplain() {
		String complainContent=complain_info.getText().toString();
		if(complainContent!=null&&!"".equals(complainContent)){
			showLoadDialog();
			Map<String,String> map=new HashMap<String, String>();
			map.put("complainContent", complainContent);
			map.put("complainItem", complainCode);
			map.put("complainPerson", NetWorkUtils.getuserID(this));
			map.put("infoId", infoId);
			// infoType is fixed at "1" for complaints sent from this screen.
			map.put("infoType", "1");
			httpHandler=DownData.instance().downDataPost("http://freight.example/freight-driver/complain/addComplain.do", map, new DownData.onDownListener() {
				
				@Override
				public void getValue(boolean isSuccess, String value) {
					if(isSuccess){
						Gson gson=new Gson();
						BackVo vo=gson.fromJson(value, BackVo.class);
						if(vo!=null){
							// Code "0" shows the fixed success text, returns the result code and
							// closes the screen; any code other than "0" or "70000" only shows the
							// server message and keeps the screen open.
							if("0".equals(vo.getCode())){
								Toast.makeText(ComplainActivity.this, "投诉成功", Toast.LENGTH_SHORT).show();
								setResult(COMPLAINREQUESTCODE);
								finish();
							}else if("70000".equals(vo.getCode())){
								Toast.makeText(ComplainActivity.this, vo.getMsg()+"", Toast.LENGTH_SHORT).show();
								setResult(COMPLAINREQUESTCODE);
								finish();
							}else{
								Toast.makeText(ComplainActivity.this, vo.getMsg()+"", Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						Toast.makeText(ComplainActivity.this, value+"", Toast.LENGTH_SHORT).show();
					}
					// Runs after every branch, including an unparsable reply where vo is null.
					closeLoadDialog();
				}
			});
		}else{
			Toast.makeText(this, "请填写你要投诉的内容", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
		View focus = getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
         
		return super.onTouchEvent(event);
	}
	/**
	 * Nulls the field after dismissing, so repeated calls do nothing.
	 */
	private void closeLoadDialog() {
		if(loadDialog!=null){
			loadDialog.dismiss();
			loadDialog=null;
		}
	} 
	private void showLoadDialog() {
		loadDialog= new LoadDialog(this,R.style.dialog);
		loadDialog.setView(R.layout.loading_layout);
		// The first back press while loading cancels the stored request and returns false, so the
		// dialog's normal back handling proceeds. Every other key event, including repeated back
		// events, is consumed by returning true.
		loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean flag=true;
				if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
					flag=false;
					if(httpHandler!=null)
						httpHandler.cancel(true);
				}
				return flag;
			}
		});
		loadDialog.show();
		
		
	}
	

}
