/*
 * Shows a two-page waybill screen: a pager with a pending page and a completed page, two clickable
 * tab titles, and an underline image that slides under the selected tab. onCreateView binds the
 * views, then initView sizes the underline and installs the adapter, setListener wires taps and
 * page changes, and initData fetches both counts. The download callback stores the counts in
 * fields and posts message 0 to the handler, which writes them into the tab titles. initData runs
 * again on every onResume, so the counts refresh each time the screen comes back to the
 * foreground.
 */
package com.meldaria.freight.driver.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ViewPager;
import com.meldaria.freight.driver.util.down.DownData;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Waybi_fragment extends Fragment implements View.OnClickListener {
    private View view;

    private TextView waybi_my, waybi_deal;
    private ImageView lines;
    private LinearLayout waybi_my_layout, waybi_deal_layout;
    private ViewPager waybi_viewpager;
    private TitleFragmentPagerAdapter adapter;
    /**
     * X offset in pixels where the underline currently sits; it is the start point of the next
     * slide animation and begins at 0, the left edge under the first tab.
     */
    private int tageDistance = 0;
    /**
     * Only its length is read, by getCount, which gives the pager two pages; the adapter builds
     * its own page fragments.
     */
    private Fragment[] fragments = new Fragment[2];
    /**
     * Pending and completed counts as strings from the server, written by the download callback
     * and read by the handler.
     */
    private String noDealNum, dealNum;// banli，chengjiao
    /**
     * Built on the thread that creates the fragment, so the label update in case 0 runs on that
     * thread's looper rather than inside the download callback.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A missing or empty count is shown as 0, e.g. "待成交(0)".
                    if (noDealNum == null || "".equals(noDealNum)) {
                        noDealNum = "0";
                    }
                    if (dealNum == null || "".equals(dealNum)) {
                        dealNum = "0";
                    }
                    waybi_my.setText("待成交(" + noDealNum + ")");
                    waybi_deal.setText("已成交(" + dealNum + ")");
                    break;

                default:
                    break;
            }
        }

        ;
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_waybi, container, false);
        waybi_my_layout = (LinearLayout) view.findViewById(R.id.waybi_my_layout);

        waybi_deal_layout = (LinearLayout) view.findViewById(R.id.waybi_deal_layout);

        waybi_viewpager = (ViewPager) view.findViewById(R.id.waybi_viewpager);
        lines = (ImageView) view.findViewById(R.id.lines);
        waybi_my = (TextView) view.findViewById(R.id.waybi_my);
        waybi_deal = (TextView) view.findViewById(R.id.waybi_deal);
        // These instances fill the array whose length sets the page count; the pages actually
        // shown are the ones getItem creates.
        fragments[0] = new WaybiMy_fragment();
        fragments[1] = new WaybiDeal_fragment();// 成交
        // 视图初始化数据
        initView();
        // 设置监听
        setListener();
        // 网络请求数据
        initData();
        return view;
    }

    public void onResume() {
        super.onResume();
        // Also runs right after the first onCreateView, so the first display issues two count
        // requests and whichever reply is handled last sets the labels.
        initData();
    }

    /**
     * Only the title texts are registered, not the tab layouts; the page change itself triggers
     * the colour and underline update in onPageSelected.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.waybi_my:
                waybi_viewpager.setCurrentItem(0);
                break;
            case R.id.waybi_deal:
                waybi_viewpager.setCurrentItem(1);
                break;

            default:
                break;
        }
    }

    /**
     * Clears the support Fragment's private child-manager field by reflection after detaching, so
     * a later attach builds a new child manager instead of keeping one bound to the old activity.
     * If the field is not found, the exception is rethrown unchecked and the detach fails.
     */
    public void onDetach() {

        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    ;

    /**
     * Must run after initView and the findViewById calls, since it colours and animates those
     * views; tab 0 starts red because the pager opens on page 0.
     */
    private void setListener() {

        waybi_my.setOnClickListener(this);
        waybi_deal.setOnClickListener(this);
        getTabTitle(0).setTextColor(
                getActivity().getResources().getColor(R.color.option_red));
        waybi_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Greys both titles first so that only the selected one ends up red.
                for (int i = 0; i < 2; i++) {
                    getTabTitle(i).setTextColor(
                            getActivity().getResources().getColor(
                                    R.color.option_gray));
                }
                getTabTitle(position).setTextColor(
                        getActivity().getResources().getColor(R.color.option_red));
                // Slides from the previous offset to the left edge of the new tab's layout; with
                // tabs at 0 and 540 px, selecting page 1 animates from 0 to 540 and selecting page
                // 0 again animates from 540 back to 0.
                TranslateAnimation animation = new TranslateAnimation(tageDistance,
                        getTabLayout(position).getLeft(), 0, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(300);
                // fillAfter keeps the underline drawn at the end position after the 300 ms run,
                // since the animation does not move the view's real layout position.
                animation.setFillAfter(true);
                lines.startAnimation(animation);
                // Saved so the next animation starts where this one stopped.
                tageDistance = getTabLayout(position).getLeft();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Sends the stored user id to the waybill-count endpoint; success needs a JSON body with code
     * 0 and a waybillNumInfo object holding dealNum and noDealNum. Any other code, a failed
     * download or a JSON error leaves the fields and labels unchanged.
     */
    private void initData() {
        // 得到用户ID
        String id = NetWorkUtils.getuserID(getActivity());
        // 拼接请求的路径
        String url = "http://www.freightapp.example/freight-driver/order/transport/getMyWaybillNumInfo.do?userId=" + id;
        DownData.instance().downDataGet(url, new DownData.onDownListener() {
            @Override
            public void getValue(boolean isSueccess, String value) {
                if (isSueccess) {
                    try {
                        JSONObject object = new JSONObject(value);
                        if (object.has("code")) {
                            int code = object.getInt("code");
                            if (0 == code) {
                                object = object.getJSONObject("waybillNumInfo");
                                dealNum = object.getString("dealNum");
                                noDealNum = object.getString("noDealNum");
                                // Labels are set through the handler, not here in the callback.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        });
    }

    /**
     * Sizes the underline to half the screen width, e.g. 540 px on a 1080 px wide display,
     * matching one of the two equal tabs.
     */
    private void initView() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int initWidth = dm.widthPixels / 2;
        ViewGroup.LayoutParams cursor_Params = lines.getLayoutParams();
        cursor_Params.width = initWidth;// 初始化滑条宽度
        lines.setLayoutParams(cursor_Params);
        // Uses the child fragment manager so the page fragments are nested under this fragment;
        // this is the manager whose field onDetach clears.
        adapter = new TitleFragmentPagerAdapter(getChildFragmentManager());
        waybi_viewpager.setAdapter(adapter);
    }

    /**
     * Creates a new page fragment on each request: position 0 gives the pending page, any other
     * position the completed page.
     */
    class TitleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public TitleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ?
                    new WaybiMy_fragment()
                    : new WaybiDeal_fragment();
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

    }

    /**
     * Maps page index 0 or 1 to its title text here and to its tab layout below, whose left edge
     * positions the underline; any other index gives null.
     */
    public TextView getTabTitle(int position) {
        switch (position) {
            case 0:
                return waybi_my;
            case 1:
                return waybi_deal;
        }
        return null;
    }

    public LinearLayout getTabLayout(int position) {
        switch (position) {
            case 0:
                return waybi_my_layout;
            case 1:
                return waybi_deal_layout;
        }
        return null;
    }
}
