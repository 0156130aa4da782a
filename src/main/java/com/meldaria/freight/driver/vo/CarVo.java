/*
 * Response body for a user's car list: code, msg, a carCount kept as a String rather than a
 * number, and the Cars entries.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 用户车辆列表 */
public class CarVo {
	private String code;
	private String msg;
	private String carCount;
	private List<Cars> cars;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getCarCount() {
		return carCount;
	}

	public List<Cars> getCars() {
		return cars;
	}
}
