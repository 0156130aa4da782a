/*
 * Holds only a String code and a msg, with no payload.
 */
package com.meldaria.freight.driver.vo;

/** 验证码返回 */
public class ValidCodeVo {
	private String code;
	private String msg;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
