/*
 * Holds a district tree: the top-level list of City nodes, each with a code, a short and a full
 * name, and its own childDistricts list, so regions nest to any depth through the same type.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 城市（行政区）树 */
public class CityVo {
	private List<City> districtList;

	public List<City> getDistrictList() {
		return districtList;
	}

	public static class City {
		private String distCode;
		private String distName;
		private String fullName;
		private List<City> childDistricts;

		public String getDistCode() {
			return distCode;
		}

		public String getDistName() {
			return distName;
		}

		public String getFullName() {
			return fullName;
		}

		public List<City> getChildDistricts() {
			return childDistricts;
		}
	}
}
