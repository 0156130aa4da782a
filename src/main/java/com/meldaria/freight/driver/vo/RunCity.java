/*
 * Response listing frequently run cities: code, msg and runcity entries, each with an id, a parent
 * name, the city and an area code name.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 常跑城市列表 */
public class RunCity {
	private String code;
	private String msg;
	private List<runcity> runCityList;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<runcity> getRunCityList() {
		return runCityList;
	}

	public static class runcity {
		private String runCityId;
		private String runCityParentName;
		private String runCity;
		private String areaCodeName;

		public String getRunCityId() {
			return runCityId;
		}

		public String getRunCityParentName() {
			return runCityParentName;
		}

		public String getRunCity() {
			return runCity;
		}

		/**
		 * The only setter in runcity, so a caller can replace the city text while the id and
		 * parent name stay as received.
		 */
		public void setRunCity(String runCity) {
			this.runCity = runCity;
		}

		public String getAreaCodeName() {
			return areaCodeName;
		}
	}
}
