/*
 * Lists the driver's completed-deal waybills page by page, with pull-to-refresh and a
 * tap-to-load-more footer. Resume and the SHIPPERSUCCESS broadcast both go through refurbish,
 * which triggers a pull. The pull sets currentPage to 1 and calls netData, whose callback posts
 * the raw JSON to the handler. The handler parses each waybill twice, once as a DealWaybill for
 * the detail screens and once as a MyWayBill for the row adapter, then replaces or extends both
 * running lists depending on the page. The two running lists stay index-aligned, so a row position
 * picks the matching DealWaybill.
 */
package com.meldaria.freight.driver.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.WayBillDealSuccessActivity;
import com.meldaria.freight.driver.WayBillFailActivity;
import com.meldaria.freight.driver.adapter.WaybillDealAdapter;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.UrlPath;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.DealWaybill;
import com.meldaria.freight.driver.vo.MyWayBill;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：货单页面已成交片段
 */

public class WaybiDeal_fragment extends Fragment {

    /**
     * A footer row added once. footer_click is the load-more or all-loaded text and footer_layout
     * the loading indicator. Every path in this fragment shows one of them and hides the other.
     */
    private View footerView;
    private TextView footer_click;
    private RelativeLayout footer_layout;
    private Context context;

    //刷新控件
    private PtrClassicFrameLayout ptrClassicFrameLayout;
    private ListView pullListView;

    //成交运单(详情用)和列表显示的运单
    private List<DealWaybill> dealList;
    /**
     * Running totals across loaded pages. dealListAll and showListAll grow in step, one entry per
     * waybill, so list positions line up.
     */
    private List<DealWaybill> dealListAll = new ArrayList<>();
    private List<MyWayBill> showList;
    private List<MyWayBill> showListAll = new ArrayList<>();
    private WaybillDealAdapter adapter;

    private String userId;

    //当前页和总页数
    private int currentPage = 1;
    /**
     * Comes from the server's totalPageNum and compares against currentPage to decide whether more
     * pages exist.
     */
    private int totalPageNum = 1;

    //网络请求
    private RequestHandle requestHandle;

    //成交成功广播
    private DealReceiver dealReceiver;

    /**
     * Bound to the looper of the thread that creates the fragment, so the list and footer updates
     * below run there. Message 1 carries the response body as a String.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Gson gson = new Gson();
                    String dealValue = (String) msg.obj;

                    // New per-page lists. If a JSONException interrupts parsing, they keep the
                    // waybills parsed before the error, and that partial page is still merged
                    // below.
                    dealList = new ArrayList<>();
                    showList = new ArrayList<>();
                    try {
                        JSONObject object = new JSONObject(dealValue);
                        if (object.has("totalPageNum")) {
                            // totalPageNum keeps its previous value if the key is absent. A
                            // non-numeric value throws NumberFormatException, which this catch
                            // does not cover.
                            totalPageNum = Integer.parseInt(object.getString("totalPageNum"));
                        }
                        JSONArray waybills = object.optJSONArray("waybills");
                        if (waybills != null) {
                            for (int i = 0; i < waybills.length(); i++) {
                                JSONObject waybill = waybills.getJSONObject(i);
                                // The deal copy is parsed before createTime is removed, so it
                                // keeps that field.
                                dealList.add(gson.fromJson(waybill.toString(), DealWaybill.class));
                                // 列表的运单时间为long,成交运单的创建时间为文字
                                waybill.remove("createTime");
                                showList.add(gson.fromJson(waybill.toString(), MyWayBill.class));
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context, "对不起，请求失败！", Toast.LENGTH_SHORT).show();
                    }

                    // The footer is updated before merging, using the totalPageNum just read.
                    setState();

                    //添加元素
                    if (currentPage == 1) {
                        // Page 1 makes the new lists the totals, and later pages append. For
                        // example, two pages of 10 give 20 rows after a load-more, and a pull back
                        // to page 1 drops to 10.
                        dealListAll = dealList;
                        showListAll = showList;
                    } else {
                        dealListAll.addAll(dealList);
                        showListAll.addAll(showList);
                    }

                    if (adapter == null) {
                        adapter = new WaybillDealAdapter(context,handler);
                        adapter.setList(showListAll);
                        pullListView.setAdapter(adapter);
                    } else {
                        // The adapter gets the total list again each time because page 1 swaps in
                        // a new list object rather than changing the old one.
                        adapter.setList(showListAll);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waybi_deal,container,false);
        context = getActivity();

        dealReceiver = new DealReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UrlPath.SHIPPERSUCCESS);
        // Registered for each view creation with only the SHIPPERSUCCESS action and unregistered
        // in onDetach.
        context.registerReceiver(dealReceiver, intentFilter);

        //刷新控件
        ptrClassicFrameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.ptrClassicFrameLayout);
        pullListView = (ListView) view.findViewById(R.id.waybi_deal_list);

        adapter = new WaybillDealAdapter(context,handler);
        // The footer is added before setAdapter. Older platform versions accept a ListView footer
        // only before the adapter is set.
        addFooterView();
        adapter.setList(showListAll);
        pullListView.setAdapter(adapter);

        // Read once per view creation, so getUrl uses the user logged in when the view was built.
        userId = NetWorkUtils.getuserID(context);

        //刷新控件设置
        ptrClassicFrameLayout.setLastUpdateTimeRelateObject(this);
        // After a refresh finishes, the header takes 1000 ms to close.
        ptrClassicFrameLayout.setDurationToCloseHeader(1000);
        ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                //获取数据
                currentPage = 1;
                // Pull-to-refresh always restarts at page 1, so the handler replaces the lists
                // rather than appending.
                netData(getUrl());
            }
        });

        //item跳转详情
        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rejects the footer row, whose position equals the number of waybills and has no
                // DealWaybill.
                if (position < dealListAll.size()) {
                    DealWaybill waybill = dealListAll.get(position);
                    if ("2".equals(waybill.getDealStatus())) {//交易失败
                        // dealStatus "2" opens the failure screen and also passes the row
                        // position. Every other status opens the success screen with only the
                        // waybill.
                        Intent intent = new Intent(context, WayBillFailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("dealFail", waybill);
                        bundle.putInt("position", position);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, WayBillDealSuccessActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("dealSuccess", waybill);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, starting again from page 1.
        refurbish();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context.unregisterReceiver(dealReceiver);
    }

    private String getUrl() {
        // Builds the query with the current page and an empty accessToken. For example, userId 42
        // on page 3 ends with "userId=42&pageNo=3&accessToken=".
        return UrlPath.DEALWAYBILL + "userId=" + userId + "&pageNo=" + currentPage + "&accessToken=";
    }

    private void refurbish() {
        // Cancels any request still running, so its result is not merged after the reload starts.
        if (requestHandle != null)
            requestHandle.cancel(true);

        // Any running refresh animation is ended first. autoRefresh is then posted 10 ms later,
        // and it runs onRefreshBegin, which loads page 1.
        ptrClassicFrameLayout.refreshComplete();

        if (NetWorkUtils.isAvailable(context)) {
            ptrClassicFrameLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrClassicFrameLayout.autoRefresh();
                }
            }, 10);
        } else {
            Toast.makeText(context, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    //状态设置
    private void setState() {
        // totalPageNum <= currentPage means the last page is loaded: the footer shows the
        // all-loaded text and stops taking clicks. Otherwise it offers load-more. With 3 pages,
        // currentPage 2 stays clickable and currentPage 3 shows all loaded. Both branches hide the
        // loading indicator.
        if (totalPageNum <= currentPage) {
            footer_click.setText(R.string.footer_all);
            footer_click.setClickable(false);
            footer_layout.setVisibility(View.GONE);
            footer_click.setVisibility(View.VISIBLE);
        } else {
            footer_click.setText(R.string.footer_click);
            footer_click.setClickable(true);
            footer_layout.setVisibility(View.GONE);
            footer_click.setVisibility(View.VISIBLE);
        }
    }

    //底部view
    private void addFooterView() {
        if (footerView == null) {
            LayoutInflater lif = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the ListView gives it layout parameters when it is added
            // as a footer.
            footerView = lif.inflate(R.layout.item_footer, null);
            footer_click = (TextView) footerView.findViewById(R.id.footer_click);
            footer_layout = (RelativeLayout) footerView.findViewById(R.id.footer_layout);
            footer_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    footer_click.setVisibility(View.GONE);
                    footer_layout.setVisibility(View.VISIBLE);
                    //加载数据
                    if (totalPageNum>currentPage){
                        currentPage++;
                        netData(getUrl());
                    }
                }
            });
            // Runs only on the first creation, because footerView persists on the fragment
            // instance.
            pullListView.addFooterView(footerView);
        }
        // Resets the footer to its idle state each time, then setState picks the text.
        footer_click.setVisibility(View.VISIBLE);
        footer_layout.setVisibility(View.GONE);
        setState();
    }

    /**
     * 网络请求
     * @param url
     */
    private void netData(String url) {
        if (NetWorkUtils.isAvailable(context)){
            // The handle is kept so refurbish can cancel this request.
            requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
                @Override
                public void getValue(boolean state, String value) {
                    // On success the body goes to the handler as message 1. On failure the error
                    // text is shown, a load-more page is rolled back (page 1 stays 1) and the
                    // footer is restored. refreshComplete runs in both cases.
                    if (state){
                        handler.sendMessage(handler.obtainMessage(1,value));
                    }else {
                        Toast.makeText(context,value+"",Toast.LENGTH_SHORT).show();
                        if (currentPage > 1)
                            currentPage--;
                        setState();
                    }
                    ptrClassicFrameLayout.refreshComplete();
                }
            });
        }else {
            // Offline, nothing is requested: the footer shows the load-more text again and the
            // refresh animation stops.
            Toast.makeText(context, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
            footer_click.setVisibility(View.VISIBLE);
            footer_layout.setVisibility(View.GONE);
            ptrClassicFrameLayout.refreshComplete();
        }
    }

    /**
     * 成交成功广播，重新加载
     */
    public class DealReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (UrlPath.SHIPPERSUCCESS.equals(intent.getAction())) {
                // Goes through refurbish, which cancels any running request and reloads from page
                // 1.
                refurbish();
            }
        }
    }
}
