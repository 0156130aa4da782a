/*
 * Response holder with an integer code and a message, exposed through getters only.
 */
package com.meldaria.freight.driver.vo;

/** 添加/修改车辆返回 */
public class AddCarVo {
	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
