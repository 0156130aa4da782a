/*
 * Lists the cars a driver may use when bidding, each row showing plate, type, length and load
 * weight. Tapping a row's select control returns that car to the calling Activity as the
 * select_carNo extra with result code 1 and closes it. The Context passed in must therefore be
 * that Activity.
 */
package com.meldaria.freight.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.vo.CanPublishCar;

import java.util.List;

/**
 * 竞价时候选择车辆adapter
 *
 */
public class SelectCarAdapter extends BaseAdapter {
    private Context context;
    private List<CanPublishCar.publishCar> carList;
    boolean flag = false;
    private String carNo;

    public SelectCarAdapter(Context context, List<CanPublishCar.publishCar> carList, String carNo) {
        this.carList = carList;
        this.context = context;
        this.carNo = carNo;
    }

    @Override
    public int getCount() {
        return carList.size();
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
    public View getView(final int position, View view, ViewGroup parent) {
        Helper h;
        if (view == null) {
            h = new Helper();
            view = LayoutInflater.from(context).inflate(R.layout.selectcar_item, null);
            h.tv_carNo = (TextView) view.findViewById(R.id.selectcar_number);
            h.tv_carType = (TextView) view.findViewById(R.id.selectcar_type);
            h.tv_carHeight = (TextView) view.findViewById(R.id.selectcar_height);
            h.tv_carWeight = (TextView) view.findViewById(R.id.selectcar_weight);
            h.release_box = (TextView) view.findViewById(R.id.checkBox1);
            view.setTag(h);
        } else {
            h = (Helper) view.getTag();
        }
        // For example, a length of 9.6 shows as 9.6米.
        h.tv_carHeight.setText(carList.get(position).getCarLength() + "米");
        String weight = carList.get(position).getLoadWeight();
        // A null weight or the exact text 0.0 counts as unknown; 15 becomes 载15吨, while another
        // zero spelling such as 0 is still shown as a weight.
        if (weight != null && !weight.equals("0.0")) {
            weight = "载" + weight + "吨";
        } else {
            weight = "载重不详";
        }

        h.tv_carWeight.setText(weight);
        h.tv_carNo.setText(carList.get(position).getCarNo());
        h.tv_carType.setText(carList.get(position).getCarTypeName());
        // A new listener is set on every bind, replacing the one left from the row this recycled
        // view showed before.
        h.release_box.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The car is read by position when the tap happens, so it is whatever the list
                // holds there at that moment.
                CanPublishCar.publishCar p = carList.get(position);
                Intent it = new Intent();
                it.putExtra("select_carNo", p);
                ((Activity) context).setResult(1, it);
                ((Activity) context).finish();
            }
        });
        return view;
    }

    class Helper {
        TextView tv_carNo, tv_carType, tv_carHeight, tv_carWeight, release_box;
    }
}
