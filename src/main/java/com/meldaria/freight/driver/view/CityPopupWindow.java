/*
 * Pop-up that lets the user pick a province, then a city, then a district from three side-by-side
 * lists and hands the result back through onBackCityListener. build loads the district tree, wires
 * adapters for one of three modes, restores an earlier BackCity pick and sizes the window without
 * showing it. Clicks run selectProvince and selectCity, which refill the cities and districts
 * lists in place and notify the adapters. A pick ends in back, which dismisses the window and then
 * calls the listener; a level with no children ends the pick at that level.
 */
package com.meldaria.freight.driver.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.meldaria.freight.driver.R;
import com.meldaria.freight.driver.adapter.CityAdapter;
import com.meldaria.freight.driver.adapter.RunCity_popchildlistAdapter;
import com.meldaria.freight.driver.adapter.RunCity_poplistAdapter;
import com.meldaria.freight.driver.service.BaseDataService;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.vo.CityVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 省/市/区三级城市选择弹窗
 */
public class CityPopupWindow extends PopupWindow {

	/** 选到区县 */
	private static final int MODE_DISTRICT = 0;
	/** 每一级都可不限 */
	private static final int MODE_ALL = 1;
	/** 常跑城市：可选整省、整市 */
	private static final int MODE_RUN = 2;

	private Context context;
	/**
	 * One of the MODE_ constants, set in build; it chooses the adapter classes, whether header
	 * rows are added and the row offsets.
	 */
	private int mode;
	private onBackCityListener listener;

	private ListView listOne, listTwo, listThree;
	private BaseAdapter adapterOne, adapterTwo, adapterThree;
	/** 各级列表顶部"全部"一项占的位置 */
	private int offsetProvince, offsetCity, offsetDistrict;

	private List<CityVo.City> provinces;
	/**
	 * adapterTwo and adapterThree receive these same list objects in build, so later code clears
	 * and refills them rather than assigning new lists.
	 */
	private List<CityVo.City> cities = new ArrayList<CityVo.City>();
	private List<CityVo.City> districts = new ArrayList<CityVo.City>();
	/**
	 * The province and city chosen so far; back passes them on when an "all" row or a lower level
	 * is tapped.
	 */
	private CityVo.City province, city;

	public static CityPopupWindow instance(Context context) {
		return new CityPopupWindow(context);
	}

	private CityPopupWindow(Context context) {
		super(context);
		this.context = context;
	}

	public CityPopupWindow showWindow(int y, BackCity backCity, onBackCityListener listener) {
		return build(MODE_DISTRICT, y, backCity, listener);
	}

	public CityPopupWindow showAllWindow(int y, BackCity backCity, onBackCityListener listener) {
		return build(MODE_ALL, y, backCity, listener);
	}

	public CityPopupWindow showRunWindow(int y, BackCity backCity, onBackCityListener listener) {
		return build(MODE_RUN, y, backCity, listener);
	}

	/**
	 * Returns this without displaying anything, so the caller chains its own show call after one
	 * of the three public entry points.
	 */
	private CityPopupWindow build(int mode, int y, BackCity backCity, onBackCityListener listener) {
		this.mode = mode;
		this.listener = listener;
		// Provinces are re-read on each build, so a rebuilt window reflects the latest cached
		// data.
		provinces = readCitys();

		View view = LayoutInflater.from(context).inflate(R.layout.pop_city, null);
		listOne = (ListView) view.findViewById(R.id.city_list_one);
		listTwo = (ListView) view.findViewById(R.id.city_list_two);
		listThree = (ListView) view.findViewById(R.id.city_list_three);

		// In run mode the province list has no "all" row, while the two child adapters take a
		// label and offsetCity and offsetDistrict are 1, so the click handlers treat row 0 of
		// those lists as the whole-province or whole-city choice.
		if (mode == MODE_RUN) {
			RunCity_poplistAdapter one = new RunCity_poplistAdapter(context);
			one.setList(provinces);
			adapterOne = one;
			RunCity_popchildlistAdapter two = new RunCity_popchildlistAdapter(context,
					context.getString(R.string.city_all_province));
			two.setList(cities);
			adapterTwo = two;
			RunCity_popchildlistAdapter three = new RunCity_popchildlistAdapter(context,
					context.getString(R.string.city_all_city));
			three.setList(districts);
			adapterThree = three;
			offsetProvince = 0;
			offsetCity = 1;
			offsetDistrict = 1;
		} else {
			CityAdapter one = new CityAdapter(context);
			one.setList(provinces);
			adapterOne = one;
			CityAdapter two = new CityAdapter(context);
			two.setList(cities);
			adapterTwo = two;
			CityAdapter three = new CityAdapter(context);
			three.setList(districts);
			adapterThree = three;
			// Header views occupy row 0 of each ListView, so all three offsets are 1 and an
			// adapter index is the row minus 1; e.g. tapping row 3 of the province list selects
			// provinces.get(2).
			if (mode == MODE_ALL) {
				addAllHeader(listOne, R.string.city_all_country);
				addAllHeader(listTwo, R.string.city_all_province);
				addAllHeader(listThree, R.string.city_all_city);
				offsetProvince = 1;
				offsetCity = 1;
				offsetDistrict = 1;
			} else {
				offsetProvince = 0;
				offsetCity = 0;
				offsetDistrict = 0;
			}
		}
		listOne.setAdapter(adapterOne);
		listTwo.setAdapter(adapterTwo);
		listThree.setAdapter(adapterThree);

		listOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 with an offset of 1 means no limit at this level; back then reports only
				// the levels above, which for the province list is none, so all fields come back
				// null.
				if (offsetProvince == 1 && position == 0) {
					back(null, null, null);
					return;
				}
				// click=true lets selectProvince end the pick at once when the province has no
				// cities.
				selectProvince(position - offsetProvince, true);
			}
		});
		listTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (offsetCity == 1 && position == 0) {
					back(province, null, null);
					return;
				}
				selectCity(position - offsetCity, true);
			}
		});
		listThree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (offsetDistrict == 1 && position == 0) {
					back(province, city, null);
					return;
				}
				// A district always ends the pick, as there is no fourth level.
				back(province, city, districts.get(position - offsetDistrict));
			}
		});

		// Restores an earlier pick level by level, each lookup running only when the level above
		// was found. click=false keeps selectProvince and selectCity from calling back and
		// dismissing during setup, and setSelection adds the offset so the header row is skipped.
		if (backCity != null) {
			int p = indexOf(provinces, backCity.getCityCode1());
			if (p >= 0) {
				selectProvince(p, false);
				listOne.setSelection(p + offsetProvince);
				int c = indexOf(cities, backCity.getCityCode2());
				if (c >= 0) {
					selectCity(c, false);
					listTwo.setSelection(c + offsetCity);
					int d = indexOf(districts, backCity.getCityCode3());
					if (d >= 0) {
						setSelect(adapterThree, d);
						listThree.setSelection(d + offsetDistrict);
					}
				}
			}
		}

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// The pop-up fills the screen from y downward; e.g. a 1920-pixel-high display with y of
		// 300 gives a height of 1620.
		setHeight(context.getResources().getDisplayMetrics().heightPixels - y);
		setFocusable(true);
		setOutsideTouchable(true);
		// A transparent background is set along with focusable and outside-touchable so a tap
		// outside the pop-up or the back key dismisses it.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		return this;
	}

	private void addAllHeader(ListView listView, int text) {
		// Inflated with the list as parent and attachToRoot false so the row gets list layout
		// params; addHeaderView then adds it once.
		View header = LayoutInflater.from(context).inflate(R.layout.item_city, listView, false);
		TextView name = (TextView) header.findViewById(R.id.city_name);
		name.setText(text);
		listView.addHeaderView(header);
	}

	/**
	 * 选中一个省，列出它的市；没有下级时直接返回
	 */
	private void selectProvince(int position, boolean click) {
		// position is an index into provinces with any header offset already removed. Picking a
		// province clears the city and both lower lists, and -1 clears the highlight in the lower
		// adapters. With click false, as during restore, a province with no cities does not end
		// the pick.
		province = provinces.get(position);
		city = null;
		setSelect(adapterOne, position);
		List<CityVo.City> child = province.getChildDistricts();
		cities.clear();
		districts.clear();
		// A null child list is treated the same as an empty one.
		if (child != null) {
			cities.addAll(child);
		}
		setSelect(adapterTwo, -1);
		setSelect(adapterThree, -1);
		if (click && cities.size() == 0) {
			back(province, null, null);
		}
	}

	/**
	 * 选中一个市，列出它的区县；没有下级时直接返回
	 */
	private void selectCity(int position, boolean click) {
		// position indexes cities; only the district list is reset, and the chosen province stays
		// as it is.
		city = cities.get(position);
		setSelect(adapterTwo, position);
		List<CityVo.City> child = city.getChildDistricts();
		districts.clear();
		if (child != null) {
			districts.addAll(child);
		}
		setSelect(adapterThree, -1);
		if (click && districts.size() == 0) {
			back(province, city, null);
		}
	}

	/**
	 * Dispatches on the adapter's concrete class; anything that is neither a CityAdapter nor a
	 * RunCity_poplistAdapter is cast to RunCity_popchildlistAdapter, so a new adapter type needs
	 * its own branch here. The notify call redraws both the highlight and any list refilled just
	 * before.
	 */
	private void setSelect(BaseAdapter adapter, int position) {
		if (adapter instanceof CityAdapter) {
			((CityAdapter) adapter).setSelect(position);
		} else if (adapter instanceof RunCity_poplistAdapter) {
			((RunCity_poplistAdapter) adapter).setSelect(position);
		} else {
			((RunCity_popchildlistAdapter) adapter).setSelect(position);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Linear search by district code; a null or empty code, or no match, gives -1, which stops the
	 * restore chain in build at that level.
	 */
	private int indexOf(List<CityVo.City> list, String code) {
		if (code == null || "".equals(code)) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			if (code.equals(list.get(i).getDistCode())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 把选中的各级回传，没选的一级为null
	 */
	private void back(CityVo.City one, CityVo.City two, CityVo.City three) {
		// Fields for a skipped level stay null. The window is dismissed before the listener runs,
		// so the listener always sees it closed.
		BackCity back = new BackCity();
		if (one != null) {
			back.setCityCode1(one.getDistCode());
			back.setCityName1(one.getDistName());
			back.setCityFullName1(one.getFullName());
		}
		if (two != null) {
			back.setCityCode2(two.getDistCode());
			back.setCityName2(two.getDistName());
			back.setCityFullName2(two.getFullName());
		}
		if (three != null) {
			back.setCityCode3(three.getDistCode());
			back.setCityName3(three.getDistName());
			back.setCityFullName3(three.getFullName());
		}
		dismiss();
		if (listener != null) {
			listener.setCityInfo(back);
		}
	}

	/**
	 * 城市基础数据：先读缓存，没有或坏了读自带的
	 */
	private List<CityVo.City> readCitys() {
		// The cached copy is read first; when that read returns an empty string, the copy from
		// NetWorkUtils.readBaseData is read instead.
		String json = ReadOrWriteData.readSDCard(context, BaseDataService.BASEDATA);
		if ("".equals(json)) {
			json = NetWorkUtils.readBaseData(context);
		}
		Gson gson = new Gson();
		CityVo vo;
		try {
			vo = gson.fromJson(json, CityVo.class);
		} catch (JsonSyntaxException e) {
			vo = null;
		}
		// A parse that gives no object or no district list also falls back to
		// NetWorkUtils.readBaseData, and this second parse has no catch around it.
		if (vo == null || vo.getDistrictList() == null) {
			json = NetWorkUtils.readBaseData(context);
			vo = gson.fromJson(json, CityVo.class);
		}
		return vo.getDistrictList();
	}

	/**
	 * Receives the chosen levels once a pick ends.
	 */
	public interface onBackCityListener {
		void setCityInfo(BackCity city);
	}

	/**
	 * Result of a pick: code, short name and full name for each of three levels, with suffix 1 for
	 * the province list, 2 for the city list and 3 for the district list. It is also the input
	 * build uses to restore a pick, and only the codes are read there.
	 */
	public static class BackCity {
		private String cityCode1;
		private String cityCode2;
		private String cityCode3;
		private String cityName1;
		private String cityName2;
		private String cityName3;
		private String cityFullName1;
		private String cityFullName2;
		private String cityFullName3;

		public String getCityCode1() {
			return cityCode1;
		}

		public void setCityCode1(String cityCode1) {
			this.cityCode1 = cityCode1;
		}

		public String getCityCode2() {
			return cityCode2;
		}

		public void setCityCode2(String cityCode2) {
			this.cityCode2 = cityCode2;
		}

		public String getCityCode3() {
			return cityCode3;
		}

		public void setCityCode3(String cityCode3) {
			this.cityCode3 = cityCode3;
		}

		public String getCityName1() {
			return cityName1;
		}

		public void setCityName1(String cityName1) {
			this.cityName1 = cityName1;
		}

		public String getCityName2() {
			return cityName2;
		}

		public void setCityName2(String cityName2) {
			this.cityName2 = cityName2;
		}

		public String getCityName3() {
			return cityName3;
		}

		public void setCityName3(String cityName3) {
			this.cityName3 = cityName3;
		}

		public String getCityFullName1() {
			return cityFullName1;
		}

		public void setCityFullName1(String cityFullName1) {
			this.cityFullName1 = cityFullName1;
		}

		public String getCityFullName2() {
			return cityFullName2;
		}

		public void setCityFullName2(String cityFullName2) {
			this.cityFullName2 = cityFullName2;
		}

		public String getCityFullName3() {
			return cityFullName3;
		}

		public void setCityFullName3(String cityFullName3) {
			this.cityFullName3 = cityFullName3;
		}
	}
}
