/*
 * Binds each freight load in the list to a row showing its description, contact, distance and
 * publish time, plus a grab button whose label and tap action depend on isGrabPublish. Tapping an
 * active button checks the saved login flag and user id, then fetches the driver's cars. Only when
 * the car count is positive does grabSingle post the grab request. Both requests answer through
 * DownData listeners, and every outcome goes to the owning screen as Handler messages, so the
 * caller's Handler must handle what codes 0, -1, 8, 10 and 11.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.meldaria.freight.driver.LoginActivity;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.DateUtils;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.BackVo;
import com.meldaria.freight.driver.vo.CarVo;
import com.meldaria.freight.driver.vo.Goods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品adapter
 *
 */
public class GoodsAdapter extends BaseAdapter {
    /**
     * Set through setList; getCount, getItem and getView read it without a null check, so it must
     * be set before the list is shown.
     */
    private List<Goods> list;
    private Context context;
    /**
     * Receives every progress, result and navigation message; recover also posts its re-enable
     * step through it, so that change runs on the Handler's thread.
     */
    private Handler handler;
    private String type;
    /**
     * Whether the row being bound may start a grab; one field shared by all rows, overwritten in
     * getView and copied into a final local for each row.
     */
    private boolean flag = true;
    private boolean isTime = false;

    public GoodsAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public GoodsAdapter(Context context, Handler handler, String type) {
        this.context = context;
        this.handler = handler;
        this.type = type;
    }

    public void setList(List<Goods> list) {
        this.list = list;
    }

    public void setTime (boolean isTime) {
        this.isTime = isTime;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are inflated once and their TextViews cached in a Helper tag; recycled rows skip
        // the lookups and are only rebound below.
        if (convertView == null) {
            helper = new Helper();
            convertView = LayoutInflater.from(context).inflate(R.layout.goods_item2, null);
            helper.goods_time = (TextView) convertView.findViewById(R.id.goods_time);
            helper.goods_info = (TextView) convertView.findViewById(R.id.goods_info);
            helper.goods_username = (TextView) convertView.findViewById(R.id.goods_username);
            helper.goods_kilometers = (TextView) convertView.findViewById(R.id.goods_kilometers);
            helper.goods_click = (TextView) convertView.findViewById(R.id.goods_click);
            convertView.setTag(helper);
        }
        // Read back from the tag in both cases, so a fresh view and a recycled one bind the same
        // way.
        helper = (Helper) convertView.getTag();
        helper.goods_info.setText(list.get(position).getInfoContent());
        helper.goods_username.setText(list.get(position).getLinkMan());
        helper.goods_kilometers.setText("共" + list.get(position).getTransportDistance() + "公里");
        helper.goods_time.setText(DateUtils.getDateToString(list.get(position).getPublishTime()));
        // "0" marks a load already grabbed, "1" one still open. Any other value changes neither
        // the button nor flag, which then keeps what the last bound row set.
        String isGrabPublish = list.get(position).getIsGrabPublish();
        if ("0".equals(isGrabPublish)) {
            helper.goods_click.setText("已抢");
            helper.goods_click.setBackgroundResource(R.drawable.goods_click_rim2);
            flag = false;
        }
        if ("1".equals(isGrabPublish)) {
            helper.goods_click.setText("抢单");
            helper.goods_click.setBackgroundResource(R.drawable.goods_click_rim);
            helper.goods_click.setEnabled(true);
            flag = true;
        }

        // The listener runs later, after other rows may have overwritten flag, so this copy fixes
        // the value for this row.
        final boolean falg = flag;
        helper.goods_click.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (falg) {
                    // The tapped button is disabled up front to block repeat taps while requests
                    // run; every failure branch calls recover() to enable it again.
                    v.setEnabled(false);
                    boolean islogin = context.getSharedPreferences("islogin", Context.MODE_PRIVATE).getBoolean("is_login", false); // 判断是否登陆;
                    final String userId = NetWorkUtils.getuserID(context); // 获得登陆后的userId
                    // Both the login flag and a non-empty user id are required; otherwise the
                    // button is enabled again and the login screen opens with isFinish set.
                    if (islogin && userId != null && !"".equals(userId)) {
                        String url = "http://www.freight-app.example/freight-driver/user/car/getUserCars.do?" + "userId=" + NetWorkUtils.getuserID(context) + "&accessToken=";
                        // Offline, no request is made and only a toast is shown; the progress bar
                        // was never asked for, so nothing hides it.
                        if (NetWorkUtils.isAvailable(context)) {
                            // arg1 0 shows the progress bar; the later branches send what 11 with
                            // arg1 1 to hide it.
                            handler.sendMessage(handler.obtainMessage(11, 0, 0)); // 设置进度条
                            DownData.instance().downDataGet(url, new DownData.onDownListener() {

                                @Override
                                public void getValue(boolean tag, String value) {
                                    // tag is true when the request itself succeeded and value is
                                    // then the JSON body; otherwise value is error text shown
                                    // through what 8.
                                    if (tag) {
                                        Gson gson = new Gson();
                                        CarVo carvo = gson.fromJson(value, CarVo.class);
                                        if (carvo != null) {
                                            if(carvo.getCarCount()!=null){
                                                 // carCount arrives as text; non-numeric text makes
                                                 // parseInt throw NumberFormatException inside this
                                                 // callback.
                                                 int sum = Integer.parseInt(carvo.getCarCount());
                                                 // For example carCount "2" gives 2, so the grab goes
                                                 // ahead and the progress bar stays up until
                                                 // grabSingle finishes; "0" enables the button again
                                                 // and asks the screen to open the add-car page.
                                                 if(sum>0){
                                                     // 有车转下一步
                                                     grabSingle(list.get(position).getGoodsSourceId(), list.get(position).getPublishId(), userId, position, v);
                                                 }else{
                                                     // 无车 
                                                     recover(v);
                                                     handler.sendMessage(handler.obtainMessage(11, 1, 1)); // 取消进度条
                                                     handler.sendMessage(handler.obtainMessage(10)); // 跳转到添加车辆界面
                                                 }                                             
                                            }else{
                                                // A body without carCount counts as an error and its
                                                // msg is shown; appending "" turns a null msg into
                                                // the text null.
                                                recover(v);
                                                handler.sendMessage(handler.obtainMessage(11, 1, 1)); // 取消进度条
                                                handler.sendMessage(handler.obtainMessage(8, carvo.getMsg() + "")); // 提示请求失败
                                            }
                                        }else{
                                            recover(v);
                                            // When Gson yields null, the failure text travels on
                                            // the what 11 message itself and no what 8 message is
                                            // sent.
                                            handler.sendMessage(handler.obtainMessage(11, 1, 1,"请求失败")); // 取消进度条
                                        }
                                    } else {
                                        // 请求失败
                                        recover(v);
                                        handler.sendMessage(handler.obtainMessage(11, 1, 1)); // 取消进度条
                                        handler.sendMessage(handler.obtainMessage(8, value + "")); // 提示请求失败
                                    }
                                }
                            });
                        }else{
                            recover(v);
                            Toast.makeText(context, "请求数据失败，请检查您的网络状态", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        recover(v);
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("isFinish", true);
                        context.startActivity(intent);
                    }
                }
            }

        });
        return convertView;
    }

    Helper helper;

    class Helper {
        TextView goods_info, goods_username, goods_kilometers, goods_time, goods_click;
    }
    
    /**
     * Enables the given button through a Runnable posted to the handler, so the change runs on the
     * handler's thread whichever thread calls recover.
     */
    private void recover(final View click){
        handler.post(new Runnable() {
            public void run() {
                click.setEnabled(true);
            }
        });       
    }
    /**
     * Posts the grab request for one load. On code "0" it sends what 0 with the row position in
     * arg1; any other code sends what -1 with the server message, and a failed request what 8.
     * The progress bar is hidden and the tapped button enabled again on every outcome.
     */
    private void grabSingle(String goodsSourceId, String publishId, String userId,
            int position, final View click) {
        // Form fields for the grab post: the load's source id as infoId, its publish id, the user
        // id and the saved login name.
        Map<String, String> map = new HashMap<String, String>();
        map.put("infoId", goodsSourceId);
        map.put("publishId", publishId);
        map.put("userId", userId);
        map.put("loginUserName", NetWorkUtils.getusername(context));
        DownData.instance().downDataPost("http://www.freight-app.example/freight-driver/order/transport/grabWaybill.do", map, new DownData.onDownListener() {

            @Override
            public void getValue(boolean tag, String value) {
                if (tag) {
                    Gson gson = new Gson();
                    BackVo backvo = gson.fromJson(value, BackVo.class);
                    if (backvo == null) {
                        recover(click);
                        handler.sendMessage(handler.obtainMessage(8, "抱歉，请求失败")); // 提示请求失败
                    } else if ("0".equals(backvo.getCode())) {
                        // The row position goes in arg1 so the screen can find the grabbed load in
                        // its own list.
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = position;
                        handler.sendMessage(msg);
                        recover(click);

                    } else {
                        recover(click);                       
                        handler.sendMessage(handler.obtainMessage(-1, backvo.getMsg() + ""));
                        Log.i("value", backvo.getCode() + backvo.getMsg());
                    }
                    // Sent after all three parsed outcomes, including a null body, so the progress
                    // bar is hidden once per response.
                    handler.sendMessage(handler.obtainMessage(11, 1, 1)); // 取消进度条
                } else {
                    recover(click);
                    handler.sendMessage(handler.obtainMessage(11, 1, 1)); // 取消进度条
                    handler.sendMessage(handler.obtainMessage(8, value + "")); // 提示请求失败
                }
            }
        });
    }
 

}
