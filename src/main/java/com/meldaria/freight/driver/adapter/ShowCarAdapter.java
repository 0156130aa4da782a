/*
 * Lists Cars entries as car_item rows showing plate number, type, length, load weight, driver and
 * phone. Child views are cached in a Helper tag on each row. Tapping a row opens AddCarActivity
 * with that Cars object as the "itemcar" extra.
 */
package com.meldaria.freight.driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldaria.freight.driver.AddCarActivity;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.vo.Cars;

import java.util.List;

public class ShowCarAdapter extends BaseAdapter {
	/**
	 * Set only through setCarList. getCount reads it without a null check, so it must be set
	 * before the adapter is attached.
	 */
	List<Cars> carList;
	Context context;
	Handler handler;

	public ShowCarAdapter(Context context) {
		super();
		this.context = context;

	}

	public void setCarList(List<Cars> carList) {
		this.carList = carList;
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
		// A new row is inflated and its views are cached in a Helper tag; a recycled row gets its
		// holder back from the tag.
		if (view == null) {
			h = new Helper();
			view = LayoutInflater.from(context).inflate(R.layout.car_item, null);
			h.tv_carNo = (TextView) view.findViewById(R.id.car_number);
			h.tv_carType = (TextView) view.findViewById(R.id.car_type);
			h.tv_carHeight = (TextView) view.findViewById(R.id.car_height);
			h.tv_carWeight = (TextView) view.findViewById(R.id.car_weight);
			h.car_driver = (TextView) view.findViewById(R.id.car_driver);
			h.car_phone = (TextView) view.findViewById(R.id.car_phone);
			h.car_rel = (LinearLayout) view.findViewById(R.id.show_car_rel);

			view.setTag(h);
		} else {
			h = (Helper) view.getTag();
		}
		// setInfoToPoint receives the raw length together with a fallback label and a metre unit,
		// and the result is written into the car_height view.
		String lenght = NetWorkUtils.setInfoToPoint(
				carList.get(position).getCarLength(), "车长不详", "米");
		h.tv_carHeight.setText(lenght);
		// Same call for load weight, with its own fallback label and a ton unit.
		String weight = NetWorkUtils.setInfoToPoint(
				carList.get(position).getLoadWeight(), "载重不详", "吨");
		h.tv_carWeight.setText(weight);
		h.tv_carNo.setText(carList.get(position).getCarNo());
		h.tv_carType.setText(carList.get(position).getCarTypeName());
		h.car_driver.setText("司机："+carList.get(position).getDriver());
		h.car_phone.setText("电话："+carList.get(position).getDriverPhone());
		h.car_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The Cars object is read at tap time by the bound position and handed to
				// AddCarActivity, so Cars has to be Serializable or Parcelable.
				Cars car = carList.get(position);
				Intent intent = new Intent(context, AddCarActivity.class);
				intent.putExtra("itemcar", car);
				context.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Holder for one row's views. car_Image is declared but getView never looks it up.
	 */
	class Helper {
		ImageView car_Image;
		TextView tv_carNo;
		TextView tv_carType;
		TextView tv_carHeight;
		TextView tv_carWeight;
		TextView car_driver;
		TextView car_phone;
		LinearLayout car_rel;
	}
}
