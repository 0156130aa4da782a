/*
 * Shows the driver's own grabbed waybills in a pull-to-refresh list with a tap-to-load-more
 * footer. It starts from the locally cached list and reloads page 1 from the server each time the
 * fragment resumes. A pull or resume runs onRefreshBegin, which resets currentPage to 1 and calls
 * netData; a footer tap increments currentPage and calls netData. netData posts each successful
 * response body to handler as message 1, where it is parsed, merged into myWayBillListAll, shown
 * through the adapter and written back to the cache. currentPage and totalPageNum are shared by
 * all these paths, and through setState they decide whether the footer offers another page.
 */
package com.meldaria.freight.driver.fragment;

import android.content.Context;
import android.content.Intent;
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
import com.meldaria.freight.driver.WayBillMyActivity;
import com.meldaria.freight.driver.WayBillMyCompanyActivity;
import com.meldaria.freight.driver.adapter.WaybillMyAdapter;
import com.meldaria.freight.driver.util.DataBufferUtils;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.MyWayBill;
import com.meldaria.freight.driver.vo.MyWayBillVo;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：货单页面我的货片段
 */

public class WaybiMy_fragment extends Fragment{

    /**
     * Footer row attached below the list. footer_click is the tappable load-more or all-loaded
     * text, and footer_layout is shown in its place while a page request is running.
     */
    private View footerView;
    private TextView footer_click;
    private RelativeLayout footer_layout;
    private Context context;

    //刷新控件
    private PtrClassicFrameLayout ptrClassicFrameLayout;
    private ListView pullListView;

    /**
     * myWayBillList holds only the last parsed page; myWayBillListAll is what the adapter displays
     * and what gets cached.
     */
    private List<MyWayBill> myWayBillList;
    private List<MyWayBill> myWayBillListAll = new ArrayList<>();
    private WaybillMyAdapter adapter;

    /**
     * Read once in onCreateView and inserted into every request URL.
     */
    private String userId;

    //当前页和总页数
    private int currentPage = 1;
    /**
     * currentPage is the last page requested. totalPageNum comes from the response's totalPageNum
     * field and starts at 1, so with currentPage 1 the footer shows all-loaded until a response
     * reports more pages.
     */
    private int totalPageNum = 1;

    //网络请求
    private RequestHandle requestHandle;

    /**
     * Message 1 carries a successful response body as a String in obj; no other what value is
     * handled here.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Gson gson = new Gson();
                    String goodsValue = (String) msg.obj;

                    // A null Gson result counts as an empty page. totalPageNum keeps its previous
                    // value when the field is missing, and Integer.parseInt throws on a
                    // non-numeric value.
                    MyWayBillVo vo = gson.fromJson(goodsValue,MyWayBillVo.class);
                    if (vo!=null){
                        if (vo.getTotalPageNum()!=null){
                            totalPageNum = Integer.parseInt(vo.getTotalPageNum());
                        }
                        if (vo.getWaybills()!=null){
                            myWayBillList = vo.getWaybills();
                        }else{
                            myWayBillList = new ArrayList<>();
                        }
                    }else{
                        myWayBillList = new ArrayList<>();
                    }

                    // setState reads the freshly parsed totalPageNum. For example, with
                    // totalPageNum 3 and currentPage 1 the footer offers another page, while on
                    // page 3 it shows all-loaded and stops accepting taps.
                    setState();

                    //添加元素
                    if (currentPage == 1) {
                        // Page 1 replaces the accumulated list with the new page's own list
                        // object, which drops entries from an earlier scroll; later pages are
                        // appended to it.
                        if (myWayBillList == null)
                            myWayBillList = new ArrayList<>();
                        myWayBillListAll = myWayBillList;
                    } else {
                        myWayBillListAll.addAll(myWayBillList);
                    }

                    // onCreateView already creates the adapter, so normally only the else branch
                    // runs and redraws with the merged list. Afterwards a non-empty merged list
                    // overwrites the cache, so an empty response leaves the earlier cache in
                    // place.
                    if (adapter == null) {
                        adapter = new WaybillMyAdapter(context,handler);
                        adapter.setList(myWayBillListAll);
                        pullListView.setAdapter(adapter);
                    } else {
                        adapter.setList(myWayBillListAll);
                        adapter.notifyDataSetChanged();
                    }

                    //缓存
                    if (myWayBillListAll.size()>0)
                        DataBufferUtils.writeMyWayBill(context,myWayBillListAll);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host activity serves as context for requests, the cache, toasts and starting detail
        // screens.
        View view = inflater.inflate(R.layout.fragment_waybi_my,container,false);
        context = getActivity();

        //刷新控件
        ptrClassicFrameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.ptrClassicFrameLayout);
        pullListView = (ListView) view.findViewById(R.id.waybi_my_list);

        // Cached waybills are shown at once, before any request completes.
        List<MyWayBill> list = DataBufferUtils.readMyWayBill(context);
        if (list != null) {
            myWayBillListAll.clear();
            myWayBillListAll.addAll(list);
        }

        adapter = new WaybillMyAdapter(context,handler);
        // The footer is added before setAdapter, which older ListView versions require. It must
        // also exist before any response arrives, because setState dereferences footer_click.
        addFooterView();
        adapter.setList(myWayBillListAll);
        pullListView.setAdapter(adapter);

        userId = NetWorkUtils.getuserID(context);

        //刷新控件设置
        ptrClassicFrameLayout.setLastUpdateTimeRelateObject(this);
        ptrClassicFrameLayout.setDurationToCloseHeader(1000);
        ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list content is at its top, using the library's
                // default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                //获取数据
                currentPage = 1;
                // Every pull restarts from page 1, so its response replaces the displayed list.
                String url = "http://www.freight.example/freight-driver/order/transport/myGrabWaybill.do?userId=" + userId + "&pageNo="+ currentPage +"&accessToken=";
                netData(url);
            }
        });

        //item跳转详情
        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row sits at index size(), so this bound ignores taps on it.
                if (position < myWayBillListAll.size()) {
                    MyWayBill waybill = myWayBillListAll.get(position);
                    // An isStruct of "1" opens WayBillMyActivity with extra "my". Any other value,
                    // including null, opens WayBillMyCompanyActivity with extra "my_company".
                    if("1".equals(waybill.getIsStruct())){
                        Intent intent = new Intent(context, WayBillMyActivity.class);
                        intent.putExtra("my", waybill);
                        context.startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, WayBillMyCompanyActivity.class);
                        intent.putExtra("my_company", waybill);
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

        // Each resume reloads page 1, so returning from a detail screen shows current data.
        refurbish();
    }

    private void refurbish() {
        // Cancelling the running request and closing the header first lets autoRefresh start a
        // fresh pull instead of meeting one already in progress.
        if (requestHandle != null)
            requestHandle.cancel(true);

        ptrClassicFrameLayout.refreshComplete();

        if (NetWorkUtils.isAvailable(context)) {
            // autoRefresh is posted 10 ms later on the view's queue and reaches onRefreshBegin
            // through the PtrHandler.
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
        // Both branches hide the loading row and show the text; only the label and clickability
        // differ. For example, page 2 of 2 shows footer_all and ignores taps.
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
        // The guard ensures the footer is inflated and attached only once. The trailing lines
        // reset it to the idle state on every call.
        if (footerView == null) {
            LayoutInflater lif = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = lif.inflate(R.layout.item_footer, null);
            footer_click = (TextView) footerView.findViewById(R.id.footer_click);
            footer_layout = (RelativeLayout) footerView.findViewById(R.id.footer_layout);
            footer_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swap the text for the loading row, then request currentPage+1. setState
                    // restores the text once the response or failure is handled.
                    footer_click.setVisibility(View.GONE);
                    footer_layout.setVisibility(View.VISIBLE);
                    //加载数据
                    if (totalPageNum>currentPage){
                        currentPage++;
                        String url = "http://www.freight.example/freight-driver/order/transport/myGrabWaybill.do?userId=" + userId + "&pageNo="+ currentPage +"&accessToken=";
                        netData(url);
                    }
                }
            });
            pullListView.addFooterView(footerView);
        }
        footer_click.setVisibility(View.VISIBLE);
        footer_layout.setVisibility(View.GONE);
        setState();
    }

    /**
     * 网络请求
     * @param url
     */
    private void netData(String url) {
        // Without network nothing is sent, and the footer and pull header are reset so neither
        // stays stuck.
        if (NetWorkUtils.isAvailable(context)){
            requestHandle = DownData.instance().downDataGet(url, new DownData.onDownListener() {
                @Override
                public void getValue(boolean state, String value) {
                    // Success is passed to the handler. On failure the returned text is toasted
                    // and currentPage is stepped back, so a later footer tap asks for the same
                    // page again; for example, a failed page 3 returns currentPage to 2.
                    if (state){
                        handler.sendMessage(handler.obtainMessage(1,value));
                    }else {
                        Toast.makeText(context,value+"",Toast.LENGTH_SHORT).show();
                        currentPage--;
                        setState();
                    }
                    // Runs after both success and failure, ending any pull animation.
                    ptrClassicFrameLayout.refreshComplete();
                }
            });
        }else {
            Toast.makeText(context, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
            footer_click.setVisibility(View.VISIBLE);
            footer_layout.setVisibility(View.GONE);
            ptrClassicFrameLayout.refreshComplete();
        }
    }
}
