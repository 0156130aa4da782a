/*
 * Holds only an int code and a msg, with no payload.
 */
package com.meldaria.freight.driver.vo;

/** 注册等操作返回 */
public class ResgiterVO {
	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
