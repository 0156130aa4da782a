/*
 * Fills a grid of the user's regular cities, where the last cell uses a second layout chosen
 * through getItemViewType and getViewTypeCount. Each cell shows the most specific name its entry
 * has, or the add label for an entry without a parent name. setList replaces the list without
 * notifying the grid.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.vo.RunCity;

import java.util.List;

/**
 * 个人中心选择常跑城市的adapter
 *
 */
public class RunCity_GridViewAdapter extends BaseAdapter {
    private Context context;
    private List<RunCity.runcity> list;
    public RunCity_GridViewAdapter(Context context, List<RunCity.runcity> list) {
        this.context = context;
        this.list = list;
    }

    public void setList(List<RunCity.runcity> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v;
        // The type picks both the layout and the TextView id; recycled views come back by type, so
        // a tagged holder always matches its layout.
        int type = getItemViewType(position);
        if (convertView == null) {
            v = new ViewHolder();
            if (type == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.citiy_item, null);
                v.tv_city = (TextView) convertView.findViewById(R.id.add_number);
                convertView.setTag(v);
            } else if (type == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.city_item2, null);
                v.tv_city = (TextView) convertView.findViewById(R.id.add_number2);
                convertView.setTag(v);
            }

        } else {
            v = (ViewHolder) convertView.getTag();
        }
        // Each non-empty name overrides the one before: parent name, then runCity, then
        // areaCodeName. For example, parent A, city B and no area code give B.
        String city=list.get(position).getRunCityParentName();
        if(city!=null&&!"".equals(city)){
             if(list.get(position).getRunCity()!=null&&!"".equals(list.get(position).getRunCity())){
                 city=list.get(position).getRunCity();
              }
             if(list.get(position).getAreaCodeName()!=null&&!"".equals(list.get(position).getAreaCodeName())){
                city=list.get(position).getAreaCodeName();
              }
        }else{
            if("添加".equals(list.get(position).getRunCity())){
                city="添加";
            }
        }
        v.tv_city.setText(city);
        return convertView;
    }

    class ViewHolder {
        TextView tv_city;
    }

    // 最后一项使用单独的布局
    @Override
    public int getItemViewType(int position) {
        // For example, with 5 entries position 4 gets type 1 and positions 0 to 3 get type 0.
        return position == list.size() - 1 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {

        // getItemViewType returns only 0 or 1, and view types must stay below this count.
        return 2;
    }

}
