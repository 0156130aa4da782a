/*
 * Lists waybills posted by shippers in a PullListView, starting from the cached list. Pulling from
 * the top loads page 1, and pulling at the bottom loads the next page. onCreateView shows the
 * cache, registers a broadcast receiver and issues the first request. netData builds the page URL
 * from url and currentPage, shows a loading dialog through message 11, and posts successful bodies
 * to handler as message 1. handler parses, merges, caches and redraws, then tells the list whether
 * more pages remain. A grab-success broadcast removes the grabbed entry by index and redraws
 * through message 2.
 */
package com.meldaria.freight.driver.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.WayBillShipperActivity;
import com.meldaria.freight.driver.adapter.WaybillShipperAdapter;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.LoadDialog;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.view.PullListView;
import com.meldaria.freight.driver.vo.ShipperWaybill;
import com.meldaria.freight.driver.vo.ShipperWaybillVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：货单页面货主发布的货单片段
 */

public class WaybiShipper_fragment extends Fragment {

    /**
     * Host activity, set in onCreateView. It registers the receiver there and unregisters it in
     * onDetach, so the same object must be used for both calls.
     */
    private Context context;

    //下拉刷新listView
    private PullListView pullListView;

    //适配器
    private WaybillShipperAdapter adapter;

    /**
     * shipperWaybillListAll is the displayed, cached and index-addressed list; shipperWaybillList
     * is only the last parsed page.
     */
    private List<ShipperWaybill> shipperWaybillListAll = new ArrayList<>();
    private List<ShipperWaybill> shipperWaybillList;

    //用户Id
    private String userId;
    /**
     * Base URL ending in "pageNo=". netData appends currentPage and the remaining query text to a
     * local copy of it.
     */
    private String url;

    //加载dialog
    private LoadDialog loadDialog;

    //网络请求
    private RequestHandle requestHandle;

    //接收抢单信号
    private GrabSingleReceiver singleReceiver;

    //页数
    private int currentPage = 1;
    //总页数
    private int totalPageNum = 0;

    /**
     * Message codes: 1 is a success body in obj, 0 is error text in obj, 2 redraws after a
     * removal, -2 is a timeout, and 11 shows (arg1 0) or closes (arg1 1) the loading dialog.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The dialog is closed first, but the close itself takes effect about 500 ms
                    // later.
                    closeLoadDialog();

                    Gson gson = new Gson();
                    String goodsValue = (String) msg.obj;

                    // A null parse result toasts a failure and counts as an empty page. A missing
                    // waybills field or zero items toasts no data. totalPageNum keeps its value
                    // when the field is absent.
                    ShipperWaybillVo vo = gson.fromJson(goodsValue,ShipperWaybillVo.class);
                    if (vo!=null){
                        if (vo.getTotalPageNum()!=null){
                            totalPageNum = Integer.parseInt(vo.getTotalPageNum());
                        }
                        if (vo.getWaybills()!=null){
                            shipperWaybillList = vo.getWaybills();
                            if (shipperWaybillList.size() <= 0)
                                Toast.makeText(context, "对不起，暂无数据！", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(context, "对不起，暂无数据！", Toast.LENGTH_SHORT).show();
                            shipperWaybillList = new ArrayList<>();
                        }
                    }else{
                        Toast.makeText(context, "对不起，请求失败！", Toast.LENGTH_SHORT).show();
                        shipperWaybillList = new ArrayList<>();
                    }

                    //添加元素
                    if (currentPage == 1) {
                        // Page 1 replaces the accumulated list with the parsed page's list object,
                        // and later pages append to it; for example, three pages of 10 give 30
                        // entries.
                        if (shipperWaybillList == null)
                            shipperWaybillList = new ArrayList<>();
                        shipperWaybillListAll = shipperWaybillList;
                    } else {
                        shipperWaybillListAll.addAll(shipperWaybillList);
                    }

                    // The adapter already exists here only if the cache read was non-null at
                    // creation; otherwise the first response creates and attaches it.
                    if (adapter == null) {
                        adapter = new WaybillShipperAdapter(context,handler);
                        adapter.setList(shipperWaybillListAll);
                        pullListView.setAdapter(adapter);
                    } else {
                        adapter.setList(shipperWaybillListAll);
                        adapter.notifyDataSetChanged();
                    }

                    //缓存
                    if (shipperWaybillListAll.size()>0)
                        DataBufferUtils.writeShipperWaybill(context,shipperWaybillListAll);

                    // Ends the pull animation; before this, a non-empty list was written to the
                    // cache. setFinish(true) follows once currentPage has reached totalPageNum,
                    // for example page 2 of 2, marking the list as having no further pages.
                    pullListView.onRefreshComplete();

                    //闭合刷新
                    if (totalPageNum <= currentPage)
                        pullListView.setFinish(true);
                    else
                        pullListView.setFinish(false);

                    break;
                // Shows the error text from obj and closes the dialog, leaving the list unchanged.
                case 0:
                    closeLoadDialog();
                    String value = (String) msg.obj;
                    Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
                    break;
                // Sent by GrabSingleReceiver after it removes an entry; rebinding the same list
                // makes the row disappear.
                case 2://刷新
                    adapter.setList(shipperWaybillListAll);
                    adapter.notifyDataSetChanged();
                    break;
                // Keeps the current entries on screen, creating the adapter if neither the cache
                // nor a response has made one, then ends the pull.
                case -2://超时
                    closeLoadDialog();

                    if (adapter == null) {
                        adapter = new WaybillShipperAdapter(context,handler);
                        adapter.setList(shipperWaybillListAll);
                        pullListView.setAdapter(adapter);
                    } else {
                        adapter.setList(shipperWaybillListAll);
                        adapter.notifyDataSetChanged();
                    }
                    Toast.makeText(context, "对不起，请求超时", Toast.LENGTH_SHORT).show();
                    pullListView.onRefreshComplete();
                    break;
                // netData sends arg1 0 before each request.
                case 11://0打开dialog；1关闭dialog
                    if (msg.arg1 == 0) {
                        showLoadDialog();
                    }
                    if (msg.arg1 == 1) {
                        closeLoadDialog();
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waybi_shipper,container,false);

        context = getActivity();

        pullListView = (PullListView) view.findViewById(R.id.waybi_shipper_list);

        // The receiver is registered with the host activity and unregistered in onDetach; a
        // matching broadcast removes a grabbed entry.
        singleReceiver = new GrabSingleReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lzz.shipper.success");
        context.registerReceiver(singleReceiver, intentFilter);

        // Cached entries are shown immediately; when the cache read returns null, the adapter
        // waits for the first response.
        List<ShipperWaybill> list = DataBufferUtils.readShipperWaybill(context);
        if (list != null) {
            shipperWaybillListAll.clear();
            shipperWaybillListAll.addAll(list);

            adapter = new WaybillShipperAdapter(context,handler);
            adapter.setList(shipperWaybillListAll);
            pullListView.setAdapter(adapter);
        }

        userId = NetWorkUtils.getuserID(context);

        // Requests currentPage as soon as the view exists.
        url = "http://www.freight.example/freight-driver/order/transport/shipperWaybill.do?userId=" + userId + "&pageNo=";
        netData(url);

        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List position 0 is not a waybill, so positions are shifted by one. The index
                // sent as "position" uses the same form that GrabSingleReceiver bounds-checks and
                // removes.
                if(position > 0 && position <= shipperWaybillListAll.size()){
                    Intent intent = new Intent(context, WayBillShipperActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("shipper", shipperWaybillListAll.get(position - 1));
                    bundle.putInt("position", position - 1);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });

        //刷新监听
        pullListView.setonRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean topState) {
                // topState true means a pull from the top: restart at page 1, whose response
                // replaces the list.
                if (topState) {
                    currentPage = 1;
                    netData(url);
                } else {
                    // At the bottom, the next page is requested while one remains; for example,
                    // currentPage 2 of 3 becomes 3. Otherwise the list is marked finished and the
                    // pull animation ends 500 ms later on the handler's thread. totalPageNum
                    // starts at 0, so a bottom pull before any response takes this finishing path.
                    if (currentPage<totalPageNum){
                        currentPage++;
                        netData(url);
                    }else{

                        pullListView.setFinish(true);

                        new Thread() {
                            public void run() {
                                try {
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pullListView.onRefreshComplete();
                                    }
                                });
                            }
                        }.start();

                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registerReceiver call in onCreateView and uses the same context.
        context.unregisterReceiver(singleReceiver);
    }

    /**
     * 网络请求
     * @param url
     */
    private void netData(String url) {

        // Only the parameter is reassigned, so the url field keeps its base for the next page.
        url = url + currentPage +"&accessToken=";
        Log.i("value",url);

        if (NetWorkUtils.isAvailable(context)) {
            // Message 11 with arg1 0 shows the dialog on the handler's thread before the request
            // is sent.
            handler.sendMessage(handler.obtainMessage(11,0,0));
            requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
                @Override
                public void getValue(boolean state, String value) {
                    // Failure toasts the text, closes the dialog and keeps the current entries
                    // through dataNull.
                    if (state) {
                        handler.sendMessage(handler.obtainMessage(1, value));
                    } else {
                        Toast.makeText(context, value + "", Toast.LENGTH_SHORT).show();
                        closeLoadDialog();
                        dataNull();
                    }
                }
            });
        } else {
            // Without network no dialog is shown, and dataNull still ends the pull so the header
            // does not stay open.
            Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
            dataNull();
        }
    }

    /**
     * Shared fallback for a failed request, no network and a back press. It rebinds the adapter to
     * the entries already held, creating it if needed, and ends the pull.
     */
    private void dataNull() {
        shipperWaybillListAll.addAll(new ArrayList<ShipperWaybill>());

        if (adapter == null) {
            adapter = new WaybillShipperAdapter(context,handler);
            adapter.setList(shipperWaybillListAll);
            pullListView.setAdapter(adapter);
        } else {
            adapter.setList(shipperWaybillListAll);
            adapter.notifyDataSetChanged();
        }
        pullListView.onRefreshComplete();
    }

    //关闭加载Dialog
    private void closeLoadDialog() {
        // Waits 500 ms on a new thread, then dismisses on the handler's thread, so the dialog
        // stays up at least that long. It dismisses whichever dialog loadDialog refers to at that
        // moment.
        new Thread() {
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadDialog!=null)
                            loadDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    //显示加载Dialog
    private void showLoadDialog() {
        // A new dialog is built for each show and replaces the stored reference.
        loadDialog = new LoadDialog(context, R.style.dialog);
        loadDialog.setView(R.layout.loading_layout);
        loadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A first back press cancels the request and keeps the current entries; returning
                // false lets the default back handling run. Other keys and repeated presses return
                // true and are consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (requestHandle != null)
                        requestHandle.cancel(true);
                    dataNull();
                    pullListView.onRefreshComplete();
                    return false;
                }
                return true;
            }
        });
        loadDialog.show();
    }

    /**
     * 抢单成功广播
     */
    public class GrabSingleReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the given index is removed, and only after a bounds check; a missing extra
            // yields -1 and is ignored. For example, position 3 with 5 entries removes the fourth.
            // The redraw is then posted as message 2.
            if ("com.lzz.shipper.success".equals(intent.getAction())){
                int position = intent.getIntExtra("position",-1);
                if (position >= 0 && position < shipperWaybillListAll.size()){
                    shipperWaybillListAll.remove(position);
                    handler.sendMessage(handler.obtainMessage(2));
                }
            }
        }
    }
}
