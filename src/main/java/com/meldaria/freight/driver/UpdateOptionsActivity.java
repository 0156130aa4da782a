/*
 * Lets a driver create or edit a return-trip car source listing by choosing an origin and
 * destination in a city picker, a vehicle, and common phrases, and by entering contact details. It
 * then publishes, republishes, closes or deletes the listing on the server. onCreate loads the
 * phrase list from local base data. If a "publish_again" extra is present, it fills the fields and
 * region codes from that record and chooses which buttons to show by its status. Network callbacks
 * post the raw reply to a Handler that parses it and finishes the screen on success. The four-slot
 * infoContent array holds fragments that each city, vehicle or phrase choice rewrites and joins
 * into the info text field.
 */
package com.meldaria.freight.driver;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.adapter.PhraselistAdapter;
import com.meldaria.freight.driver.service.LocationApplication;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.CityPopupWindow;
import com.meldaria.freight.driver.vo.BackCars;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.BaseData;
import com.meldaria.freight.driver.vo.CanPublishCar;
import com.meldaria.freight.driver.vo.ResgiterVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更新回程车源信息
 */
public class UpdateOptionsActivity extends Activity implements View.OnClickListener {

    /**
     * Clickable rows that open the origin city picker, the destination city picker and the phrase
     * popup respectively.
     */
    RelativeLayout start_rel;
    RelativeLayout end_rel;
    RelativeLayout backcar_Phrase;

    /**
     * btn_release, btn_close and btn_aglien are bound to backcar_button1, 2 and 3. onClick treats
     * them as publish, close and republish. onCreate shows either release plus close, or republish
     * alone.
     */
    Button btn_release;
    Button btn_close;
    Button btn_aglien;

    LinearLayout addbackcar_back;

    TextView tv_backcar_start;
    TextView tv_backcar_end;
    TextView tv_backcar_no;
    TextView tv_backcar_Phrase;
    EditText addbackcar_mark;
    EditText option_persion;
    EditText options_phone;

    /**
     * commonPhrase holds the valCode of the chosen phrase and is sent as "commonPhrase". onCreate
     * sets it to "1" before an edit record may override it. commonPhrasesCar must be loaded before
     * the edit branch loops over it and before showPhrase builds its adapter.
     */
    private String commonPhrase;
    private List<BaseData.WholeInfo> commonPhrasesCar;

    /**
     * Created in onCreate; network callbacks post the server reply here as what 1 for publish and
     * what 2 for close.
     */
    private Handler handler;

    /**
     * Null for a new listing. When set, it supplies the initial values and allows close, republish
     * and delete.
     */
    private BackCars.source publishAgain;

    /**
     * Route and vehicle values sent in the publish map. The codes come from the edit record or
     * from the city picker callback, and fromPlace/toPlace hold the displayed "name-name" or
     * "name-name-name" text.
     */
    private String carId;
    private String fromPlace;
    private String toPlace;
    private String returnBackDate;
    private String fromPCode;
    private String fromCCode;
    private String fromTCode;
    private String toPCode;
    private String toCCode;
    private String toTCode;

    /**
     * Server identifiers of the listing being edited; they stay null for a new listing, where the
     * publish map sends empty strings instead.
     */
    private String carSourceId;
    private String publishId;
    private String status;

    /**
     * Reread from the two edit texts each time publish or republish is pressed, before validation.
     */
    private String linkman;
    private String linkMobile1;

    /**
     * Replaced by every showLoadDialog call, so closeLoadDialog only dismisses the most recently
     * shown loading dialog.
     */
    private LoadDialog loadDialog;

    StringBuffer sb = new StringBuffer();

    /**
     * Current region codes for each end, handed to the city picker as its initial selection and
     * updated after every pick so reopening the picker starts where the user left it.
     */
    private CityPopupWindow.BackCity fromBackCity = new CityPopupWindow.BackCity();
    private CityPopupWindow.BackCity toBackCity = new CityPopupWindow.BackCity();

    /**
     * Kept as a field so the list item listener inside showPhrase can dismiss the popup after a
     * selection.
     */
    private PopupWindow pop;

    /**
     * Assigned by the publish, republish and close requests so that the back key in the loading
     * dialog can cancel the request in flight.
     */
    private RequestHandle requestHandle;

    private TextView options_delete;

    /**
     * Sent as "sourceType" and used by the car number row to pick the extra key and fallback value
     * for SelectCarNumActivity; only assigned here.
     */
    String sourceType = "01";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the activity with LocationApplication before inflating the layout.
        super.onCreate(savedInstanceState);
        LocationApplication application = (LocationApplication) getApplication();
        application.addActivity(this);
        setContentView(R.layout.activity_update_options);

        // Created on the main thread, so its messages run where views may be touched. Network
        // callbacks hand it the raw reply string.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // Publish or republish reply. A non-zero code shows the server message and
                    // keeps the screen open. Code 0 finishes, first opening MainActivity when the
                    // launching intent carries "publishoverTomain" equal to "1".
                    case 1:
                        Gson gson = new Gson();
                        ResgiterVO r = gson.fromJson((String) msg.obj, ResgiterVO.class);
                        if (r.getCode() != 0) {
                            Toast.makeText(UpdateOptionsActivity.this, r.getMsg(), Toast.LENGTH_SHORT).show();
                        } else {
                            if ("1".equals(getIntent().getStringExtra("publishoverTomain")))
                                startActivity(new Intent(UpdateOptionsActivity.this, MainActivity.class));
                            finish();
                        }
                        break;
                    // Close reply; finishes only on code 0, otherwise shows the server message.
                    case 2:
                        Gson gson2 = new Gson();
                        ResgiterVO re = gson2.fromJson((String) msg.obj, ResgiterVO.class);
                        if (re.getCode() != 0) {
                            Toast.makeText(UpdateOptionsActivity.this, re.getMsg(), Toast.LENGTH_SHORT).show();
                        } else {
                            finish();
                        }
                        break;
                }
            }
        };

        // initview must run first because the edit branch below writes into the views.
        // getcommonPhrasesCar must run before the loop that maps the stored phrase code to its
        // name.
        initview();
        getcommonPhrasesCar();

        commonPhrase = "1";

        // 点击编辑
        publishAgain = (BackCars.source) getIntent().getSerializableExtra("publish_again");
        if (publishAgain != null) {//发布过的编辑
            // A record whose status is "3" gets release and close; any other status shows only the
            // republish button.
            if (publishAgain.getStatus().equals("3")) {
                btn_aglien.setVisibility(View.GONE);
                btn_release.setVisibility(View.VISIBLE);
                btn_close.setVisibility(View.VISIBLE);
            } else {
                btn_aglien.setVisibility(View.VISIBLE);
                btn_release.setVisibility(View.GONE);
                btn_close.setVisibility(View.GONE);
            }
            fromPlace = publishAgain.getFromPlace();
            // isNull turns both Java null and the literal text "null" into an empty string, so
            // labels never show "null".
            fromPlace = isNull(fromPlace);
            tv_backcar_start.setText(fromPlace);

            // Each slot is prefilled so later picks can rebuild the whole sentence. For example,
            // origin "A-B", destination "C-D", length "9.6" and type "X" give slots "A-B",
            // "-->C-D" and "，有9.6米的X，求货".
            infoContent[0] = fromPlace;

            toPlace = publishAgain.getToPlace();
            toPlace = isNull(toPlace);
            tv_backcar_end.setText(toPlace);

            infoContent[1] = "-->" + toPlace;

            String carLength = publishAgain.getCarLength();
            carLength = isNull(carLength);
            String carType = publishAgain.getCarTypeName();
            carType = isNull(carType);
            // Length and type come from the record only to build this fragment; they are not kept
            // in fields or sent on publish.
            infoContent[2] = "，有" + carLength + "米的" + carType + "，求货";

            returnBackDate = publishAgain.getReturnBackDate();
            returnBackDate = isNull(returnBackDate);

            String carNo = publishAgain.getCarNo();
            carNo = isNull(carNo);
            tv_backcar_no.setText(carNo);
            carId = publishAgain.getCarId();

            // An empty or null stored phrase becomes "". Otherwise the code is matched against
            // each valCode, and a match sets both the label and slot 3 to the phrase name.
            commonPhrase = publishAgain.getCommonPhrase();
            if (commonPhrase == null || "".equals(commonPhrase)) {
                commonPhrase = "";
            } else {
                for (int i = 0; i < commonPhrasesCar.size(); i++) {
                    if (commonPhrase != null && commonPhrase.equals(commonPhrasesCar.get(i).getValCode())) {
                        tv_backcar_Phrase.setText(commonPhrasesCar.get(i).getValName());
                        infoContent[3] = "，" + commonPhrasesCar.get(i).getValName();
                    }
                }
            }

            // The saved info text is shown as it was stored rather than rebuilt from the slots;
            // the slots only take effect once the user changes a choice.
            String InfoContent = publishAgain.getInfoContent();
            InfoContent = isNull(InfoContent);
            addbackcar_mark.setText(InfoContent);

            carSourceId = publishAgain.getCarSourceId();
            publishId = publishAgain.getPublishId();

            fromPCode = publishAgain.getFromPCode();
            fromCCode = publishAgain.getFromCCode();
            fromTCode = publishAgain.getFromTCode();
            toPCode = publishAgain.getToPCode();
            toCCode = publishAgain.getToCCode();
            toTCode = publishAgain.getToTCode();

            linkman = publishAgain.getLinkMan();
            option_persion.setText(linkman);
            linkMobile1 = publishAgain.getLinkMobile();
            options_phone.setText(linkMobile1);

            status = publishAgain.getStatus();

            // Seeds the picker state with the saved codes so the first pick on an edited listing
            // opens at its current regions.
            fromBackCity.setCityCode1(fromPCode);
            fromBackCity.setCityCode2(fromCCode);
            fromBackCity.setCityCode3(fromTCode);


            toBackCity.setCityCode1(toPCode);
            toBackCity.setCityCode2(toCCode);
            toBackCity.setCityCode3(toTCode);


        } else {
            // A new listing can only be published, so the close, republish and delete controls are
            // hidden.
            btn_aglien.setVisibility(View.GONE);
            btn_close.setVisibility(View.GONE);
            options_delete.setVisibility(View.GONE);
        }

        // Listeners are attached after visibility is settled; the same onClick serves all views
        // and branches on view id.
        start_rel.setOnClickListener(this);
        end_rel.setOnClickListener(this);
        backcar_Phrase.setOnClickListener(this);

        btn_release.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        addbackcar_back.setOnClickListener(this);
        btn_aglien.setOnClickListener(this);
        options_delete.setOnClickListener(this);
        tv_backcar_no.setOnClickListener(this);

    }

    /**
     * Example: null gives "", "null" gives "", and "abc" is returned unchanged.
     */
    private String isNull(String value) {
        if (value == null || "null".equals(value)) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * Binds every view field by id; any field used before this call would still be null.
     */
    private void initview() {
        start_rel = (RelativeLayout) findViewById(R.id.backcar_start);
        end_rel = (RelativeLayout) findViewById(R.id.backcar_end);
        backcar_Phrase = (RelativeLayout) findViewById(R.id.backcar_Phrase);
        options_delete = (TextView) findViewById(R.id.options_delete);

        btn_release = (Button) findViewById(R.id.backcar_button1);
        btn_close = (Button) findViewById(R.id.backcar_button2);
        btn_aglien = (Button) findViewById(R.id.backcar_button3);

        addbackcar_back = (LinearLayout) findViewById(R.id.addbackcar_back);

        tv_backcar_start = (TextView) findViewById(R.id.tv_backcar_start);
        tv_backcar_end = (TextView) findViewById(R.id.tv_backcar_end);
        tv_backcar_no = (TextView) findViewById(R.id.tv_backcar_no);
        tv_backcar_Phrase = (TextView) findViewById(R.id.tv_backcar_Phrase);
        addbackcar_mark = (EditText) findViewById(R.id.addbackcar_mark);
        option_persion = (EditText) findViewById(R.id.option_persion);
        options_phone = (EditText) findViewById(R.id.options_phone);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addbackcar_back:
                finish();
                break;
            case R.id.backcar_start:
                opencity(tv_backcar_start, true);
                break;
            case R.id.backcar_end:
                opencity(tv_backcar_end, false);
                break;
            case R.id.backcar_Phrase:
                showPhrase();
                break;
            case R.id.tv_backcar_no:
                // The extra key is "carno" when sourceType is "02", otherwise "optionno". Its
                // value is the shown car number, or sourceType when none is shown. With the
                // default "01" and an empty label, the extra sent is optionno="01". The choice
                // returns through onActivityResult with request code 1.
                Intent carIntent = new Intent(this, SelectCarNumActivity.class);
                String carNo = tv_backcar_no.getText().toString();
                carIntent.putExtra("02".equals(sourceType) ? "carno" : "optionno", "".equals(carNo) ? sourceType : carNo);
                startActivityForResult(carIntent, 1);
                break;
            // Validates the contact name, then the phone for being non-empty and exactly 11
            // characters, then checks the network before posting. The inner break leaves the
            // switch without sending.
            case R.id.backcar_button1:
                linkman = option_persion.getText().toString();
                linkMobile1 = options_phone.getText().toString();

                if (linkman == null || "".equals(linkman)) {
                    Toast.makeText(UpdateOptionsActivity.this, "联系人不能为空", Toast.LENGTH_SHORT).show();
                } else if (linkMobile1 == null || "".equals(linkMobile1)) {
                    Toast.makeText(UpdateOptionsActivity.this, "联系电话不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (linkMobile1.length() != 11) {
                        Toast.makeText(UpdateOptionsActivity.this, "联系电话输入错误", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (NetWorkUtils.isAvailable(UpdateOptionsActivity.this)) {
                        showLoadDialog();
                        Map<String, String> map = new HashMap<String, String>();

                        // Only an edited listing sends its ids; a new one sends empty strings so
                        // those keys are never null.
                        if (publishAgain != null) {
                            map.put("carSourceId", carSourceId);
                            map.put("publishId", publishId);
                        } else {
                            map.put("carSourceId", "");
                            map.put("publishId", "");
                        }
                        map.put("userId", getuserID());
                        map.put("fromPlace", fromPlace);// 出发地
                        map.put("toPlace", toPlace);// 目的地
                        map.put("fromPCode", fromPCode);// 出发地省编码
                        map.put("fromCCode", fromCCode);// 出发地市编码
                        map.put("fromTCode", fromTCode);// 出发地县/城区编码
                        map.put("toPCode", toPCode);// 到达地省编码
                        map.put("toCCode", toCCode);// 到达地市编码
                        map.put("toTCode", toTCode);// 到达地县/城区编码
                        map.put("carId", carId); // 车辆ID
                        map.put("sourceType", sourceType);// 车源类型
                        map.put("returnBackDate", returnBackDate);// 放空日期
                        map.put("commonPhrase", commonPhrase);// 常用语
                        // The info text is read from the field at send time, so manual edits after
                        // the slot rebuilds are included.
                        map.put("infoContent", addbackcar_mark.getText().toString());// 信息内容
                        map.put("linkman", option_persion.getText().toString());// 联系人
                        map.put("linkMobile1", options_phone.getText().toString());// 联系电话1
                        map.put("linkQq", "");// 联系Q
                        map.put("loginUserName", getusername());// 登陆用户
                        // Both publish paths always send status "3".
                        map.put("status", "3");// 状态
                        // On success, the reply goes to the handler as what 1 for parsing. On
                        // failure, the raw result is shown directly. The loading dialog is closed
                        // in both branches.
                        requestHandle = DownData.instance().downDataPost("http://www.freight-host.example/freight-driver/carsource/publishCarSource.do", map,
                                new DownData.onDownListener() {

                                    @Override
                                    public void getValue(boolean type, String result) {
                                        if (type) {
                                            Message msg = handler.obtainMessage(1, result);
                                            handler.sendMessage(msg);
                                            closeLoadDialog();
                                        } else {
                                            closeLoadDialog();
                                            Toast.makeText(UpdateOptionsActivity.this, "" + result, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(UpdateOptionsActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.options_delete:
                showDialog("确认删除该条车源吗？");
                break;
            case R.id.backcar_button2:
                // Close works only for an edited listing with status "3". Other statuses fall
                // through silently, and a new listing shows a toast.
                if (publishAgain != null) {
                    // 关闭
                    if (publishAgain.getStatus().equals("3")) {

                        if (NetWorkUtils.isAvailable(UpdateOptionsActivity.this)) {
                            showLoadDialog();

                            // The username here comes from NetWorkUtils.getusername, not from this
                            // activity's getusername.
                            String url = "http://www.freight-host.example/freight-driver/carsource/closeBackCar.do?publishId=" + publishId + "&loginUserName="
                                    + NetWorkUtils.getusername(UpdateOptionsActivity.this) + "&accessToken=";

                            // The reply is posted as what 2, which finishes on code 0.
                            requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {

                                @Override
                                public void getValue(boolean type, String result) {
                                    if (type) {
                                        Message msg = handler.obtainMessage(2, result);
                                        handler.sendMessage(msg);
                                        closeLoadDialog();
                                    } else {
                                        Toast.makeText(UpdateOptionsActivity.this, "" + result, Toast.LENGTH_SHORT).show();
                                        closeLoadDialog();
                                    }
                                }
                            });

                        } else {
                            Toast.makeText(UpdateOptionsActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    Toast.makeText(UpdateOptionsActivity.this, "该信息还未发布，无法关闭", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.backcar_button3:
                // Republish runs only for status "4". It repeats the publish validation and map,
                // adding "mark" with the same text as "infoContent".
                if (publishAgain != null) {
                    if (publishAgain.getStatus().equals("4")) {
                        // 重新发布
                        linkman = option_persion.getText().toString();
                        linkMobile1 = options_phone.getText().toString();

                        if (linkman == null || "".equals(linkman)) {
                            Toast.makeText(UpdateOptionsActivity.this, "联系人不能为空", Toast.LENGTH_SHORT).show();
                        } else if (linkMobile1 == null || "".equals(linkMobile1)) {
                            Toast.makeText(UpdateOptionsActivity.this, "联系电话不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            if (linkMobile1.length() != 11) {
                                Toast.makeText(UpdateOptionsActivity.this, "联系电话输入错误", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            if (NetWorkUtils.isAvailable(UpdateOptionsActivity.this)) {
                                showLoadDialog();
                                Map<String, String> map = new HashMap<String, String>();

                                map.put("carSourceId", carSourceId);
                                map.put("publishId", publishId);
                                map.put("userId", getuserID());

                                map.put("fromPlace", fromPlace);// 出发地
                                map.put("toPlace", toPlace);// 目的地
                                map.put("fromPCode", fromPCode);// 出发地省编码
                                map.put("fromCCode", fromCCode);// 出发地市编码
                                map.put("fromTCode", fromTCode);// 出发地县/城区编码
                                map.put("toPCode", toPCode);// 到达地省编码
                                map.put("toCCode", toCCode);// 到达地市编码
                                map.put("toTCode", toTCode);// 到达地县/城区编码
                                map.put("carId", carId); // 车辆ID
                                map.put("sourceType", sourceType);// 车源类型
                                map.put("returnBackDate", returnBackDate);// 放空日期
                                map.put("commonPhrase", commonPhrase);// 常用语
                                map.put("mark", addbackcar_mark.getText().toString());//备注
                                map.put("infoContent", addbackcar_mark.getText().toString());// 信息内容
                                map.put("linkman", option_persion.getText().toString());// 联系人
                                map.put("linkMobile1", options_phone.getText().toString());// 联系电话1
                                map.put("linkQq", "");// 联系Q
                                map.put("loginUserName", getusername());// 登陆用户
                                map.put("status", "3");// 状态
                                requestHandle = DownData.instance().downDataPost("http://www.freight-host.example/freight-driver/carsource/publishCarSource.do", map,
                                        new DownData.onDownListener() {

                                            @Override
                                            public void getValue(boolean type, String result) {
                                                if (type) {
                                                    Message msg = handler.obtainMessage(1, result);
                                                    handler.sendMessage(msg);
                                                    closeLoadDialog();
                                                } else {
                                                    closeLoadDialog();
                                                    Toast.makeText(UpdateOptionsActivity.this, "" + result, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else {
                                Toast.makeText(UpdateOptionsActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                } else {
                    Toast.makeText(UpdateOptionsActivity.this, "该信息还未发布", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Dims the window to 0.8 alpha while the confirmation dialog is up and restores 1.0 in the
     * dismiss listener. Confirm dismisses first, then starts the delete request.
     */
    private void showDialog(String value) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.8f;
        getWindow().setAttributes(params);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
        TextView message = (TextView) view.findViewById(R.id.dialog_message);

        TextView confirm = (TextView) view.findViewById(R.id.dialog_confirm);
        TextView cancal = (TextView) view.findViewById(R.id.dialog_cancal);
        message.setText(value);

        final LoadDialog dialog = new LoadDialog(this, R.style.dialog);
        dialog.setView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteOption();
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
     * Relies on publishAgain being set, which holds because the delete control is hidden for new
     * listings. The reply is parsed as BackVo, whose code is compared as the string "0". On
     * success it sets result code 66 for the caller and finishes. An empty failure value shows a
     * fallback message, and any other failure value is shown as is.
     */
    private void deleteOption() {
        String url = "http://www.freight-host.example/freight-driver/carsource/deletePublishInfo.do?loginUserName=" + NetWorkUtils.getusername(UpdateOptionsActivity.this)
                + "&publishId=" + publishAgain.getPublishId() + "&accessToken=";
        showLoadDialog();
        DownData.instance().downDataGet(url, new DownData.onDownListener() {
            @Override
            public void getValue(boolean isSuccess, String value) {
                if (!isSuccess) {
                    if ("".equals(value)) {
                        Toast.makeText(UpdateOptionsActivity.this, "请求失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UpdateOptionsActivity.this, value, Toast.LENGTH_SHORT).show();
                    }
                    closeLoadDialog();
                } else {
                    Gson gson = new Gson();
                    BackVo bv = gson.fromJson(value, BackVo.class);
                    // bv may be null when the body parses to nothing, so the else branch also
                    // checks it before reading the message.
                    if (bv != null && "0".equals(bv.getCode())) {
                        closeLoadDialog();
                        Toast.makeText(UpdateOptionsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        // 数据更新了
                        UpdateOptionsActivity.this.setResult(66);
                        finish();
                    } else {
                        closeLoadDialog();
                        Toast.makeText(UpdateOptionsActivity.this, bv == null ? "请求失败，请稍后重试" : bv.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handles only request 1 with result 1. It takes the chosen publishCar from
        // "select_carNo", updates the car label, carId and slot 2, then rebuilds the info text.
        // This replaces anything typed into that field.
        if (requestCode == 1) {
            if (resultCode == 1) {
                if (data != null && !"".equals(data)) {
                    CanPublishCar.publishCar p = (CanPublishCar.publishCar) data.getSerializableExtra("select_carNo");

                    tv_backcar_no.setText(p.getCarNo());
                    carId = p.getId();

                    infoContent[2] = "，有" + p.getCarLength() + "米的" + p.getCarTypeName() + "，求货";

                    addbackcar_mark.setText(infoContent[0] + infoContent[1] + infoContent[2] + infoContent[3] + "。");
                }
            }
        }
    }

    // 常用语
    public void getcommonPhrasesCar() {
        // The cached base data file is preferred. NetWorkUtils.readBaseData is the fallback when
        // it reads as null or empty, and the parsed data supplies the phrase list.
        String datajson = ReadOrWriteData.readSDCard(this, "asfp_basedata.txt");
        if (datajson == null || "".equals(datajson)) {
            datajson = NetWorkUtils.readBaseData(getApplicationContext());
        }
        Gson gson = new Gson();
        BaseData data = gson.fromJson(datajson, BaseData.class);
        commonPhrasesCar = data.getCommonPhrasesCar();
    }

    public void showPhrase() {
        // Builds a full-width popup one third of the screen height, anchored to the bottom over
        // the phrase row.
        pop = new PopupWindow(this);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setHeight(height * 1 / 3);

        View view = LayoutInflater.from(this).inflate(R.layout.phrasepop, null);
        ListView lv = (ListView) view.findViewById(R.id.phrase_listview);
        View vi = LayoutInflater.from(this).inflate(R.layout.phrase_header, null);
        // The header row sits at position 0, so list item i is at position i + 1. For example,
        // position 3 maps to commonPhrasesCar index 2.
        lv.addHeaderView(vi);
        PhraselistAdapter adapter = new PhraselistAdapter(this, commonPhrasesCar);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // A tap on the header only dismisses the popup.
                if (position - 1 >= 0) {
                    BaseData.WholeInfo phrase = commonPhrasesCar.get(position - 1);
                    commonPhrase = phrase.getValCode();
                    tv_backcar_Phrase.setText(phrase.getValName());

                    // Phrases accumulate in slot 3. Picking P1 then P2 gives "，P1，P2", and any
                    // trailing "。" is stripped first. Picking a name already present leaves the
                    // text untouched but still updates the code and label.
                    if (!infoContent[3].contains(phrase.getValName())) {
                        String name = phrase.getValName();

                        if (infoContent[3].endsWith("。")) {
                            infoContent[3] = infoContent[3].substring(0, infoContent[3].length() - 1);
                        }

                        infoContent[3] = infoContent[3] + "，" + name;
                        addbackcar_mark.setText(infoContent[0] + infoContent[1] + infoContent[2] + infoContent[3] + "。");
                    }
                }
                pop.dismiss();
            }
        });
        pop.setContentView(view);
        // An opaque white background and focus let the popup take touches and the back key. The
        // window is dimmed to 0.7 until poponDismissListener restores it.
        ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
        pop.setBackgroundDrawable(dw);
        pop.setOutsideTouchable(false);
        pop.setFocusable(true);
        backgroundAlpha(0.7f);
        pop.setOnDismissListener(new poponDismissListener());
        pop.showAtLocation((View) findViewById(R.id.backcar_Phrase), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shared by the phrase popup and the city picker; on dismiss it resets the window alpha to
     * 1.0.
     */
    class poponDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            // 恢复亮度
            backgroundAlpha(1.0f);
        }

    }

    /**
     * Changes the alpha of the whole activity window, not just the popup's backdrop.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; // 0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Slots joined in order plus "。" form the info text: [0] origin, [1] "-->" plus destination,
     * [2] the vehicle sentence, [3] the phrase list.
     */
    String[] infoContent = new String[]{"", "", "", ""};

    /**
     * flag true edits the origin and false the destination. seat is the bottom edge of the tapped
     * view in window coordinates; a view at y 300 with height 60 gives 360.
     */
    private void opencity(final TextView view, final boolean flag) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int seat = location[1] + view.getHeight();
        // 弹出三级联动选择器
        CityPopupWindow window = CityPopupWindow.instance(this).showWindow(seat, (flag ? fromBackCity : toBackCity), new CityPopupWindow.onBackCityListener() {

            @Override
            public void setCityInfo(CityPopupWindow.BackCity city) {

                if (flag) {
                    fromPCode = city.getCityCode1();
                    fromCCode = city.getCityCode2();
                    // A missing third-level code becomes "" so the map never sends null for it.
                    // The name uses two parts when the third is null, giving "P-C" instead of
                    // "P-C-T".
                    if (city.getCityCode3() != null) {// 三级不为空
                        fromTCode = city.getCityCode3();
                    } else {
                        fromTCode = "";
                    }
                    String value;
                    if (city.getCityName3() != null) {// 三级不为空
                        value = city.getCityName1() + "-" + city.getCityName2() + "-" + city.getCityName3();
                        view.setText(value);
                    } else {
                        value = city.getCityName1() + "-" + city.getCityName2();
                        view.setText(value);
                    }
                    fromPlace = value;
                    view.setText(fromPlace);

                    // Rewriting the slot and rejoining all four keeps the sentence in step with
                    // the new origin.
                    infoContent[0] = fromPlace;
                    addbackcar_mark.setText(infoContent[0] + infoContent[1] + infoContent[2] + infoContent[3] + "。");

                    fromBackCity.setCityCode1(fromPCode);
                    fromBackCity.setCityCode2(fromCCode);
                    fromBackCity.setCityCode3(fromTCode);
                } else {
                    toPCode = city.getCityCode1();
                    toCCode = city.getCityCode2();
                    if (city.getCityCode3() != null) {// 三级不为空
                        toTCode = city.getCityCode3();
                    } else {
                        toTCode = "";
                    }
                    String value;
                    if (city.getCityName3() != null) {// 三级不为空
                        value = city.getCityName1() + "-" + city.getCityName2() + "-" + city.getCityName3();
                    } else {
                        value = city.getCityName1() + "-" + city.getCityName2();
                    }
                    toPlace = value;
                    view.setText(value);

                    // The destination slot keeps its "-->" prefix so the joined text reads
                    // origin-->destination.
                    infoContent[1] = "-->" + value;
                    addbackcar_mark.setText(infoContent[0] + infoContent[1] + infoContent[2] + infoContent[3] + "。");


                    toBackCity.setCityCode1(toPCode);
                    toBackCity.setCityCode2(toCCode);
                    toBackCity.setCityCode3(toTCode);
                }
            }
        });

        // The dismiss listener restores full window alpha when the picker closes.
        window.setOnDismissListener(new poponDismissListener());
        window.showAsDropDown(view);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity, not handled by a child view, hide the soft keyboard of
        // whichever view has focus before default handling.
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            im.hideSoftInputFromWindow(focus.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }


    private String getuserID() {
        // Reads "userId" from the private "userinfo" preferences and returns "" when it is absent.
        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        String id = sp.getString("userId", "");
        return id;
    }

    private String getusername() {
        // Reads "accountName" from the same preferences and is used as loginUserName in the
        // publish maps.
        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        String name = sp.getString("accountName", "");
        return name;
    }

    private void closeLoadDialog() {
        // Null check covers a close that arrives before any loading dialog was shown.
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    private void showLoadDialog() {
        // A new dialog is built on every call, so the earlier reference is dropped.
        loadDialog = new LoadDialog(UpdateOptionsActivity.this, R.style.dialog);
        loadDialog.setView(R.layout.loading_layout);

        loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // back key cancels the pending request and lets the dialog close
                boolean returnValue = false;
                // Only the first back press, with repeat count 0, cancels the request. Every other
                // key returns true and is consumed, so it cannot dismiss the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (requestHandle != null) {
                        requestHandle.cancel(true);
                    }
                    returnValue = false;
                } else {
                    returnValue = true;
                }
                return returnValue;
            }
        });
        loadDialog.show();
    }


}
