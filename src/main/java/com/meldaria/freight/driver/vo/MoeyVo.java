/*
 * Account balance response: code, msg, and remainMoney, fillTotal and consumeTotal, all strings,
 * so any arithmetic on them needs parsing first.
 */
package com.meldaria.freight.driver.vo;

/** 账户余额 */
public class MoeyVo {
	private String code;
	private String msg;
	private String remainMoney;
	private String fillTotal;
	private String consumeTotal;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getRemainMoney() {
		return remainMoney;
	}

	public String getFillTotal() {
		return fillTotal;
	}

	public String getConsumeTotal() {
		return consumeTotal;
	}
}
