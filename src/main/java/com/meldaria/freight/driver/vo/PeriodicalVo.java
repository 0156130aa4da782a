/*
 * Response carrying code, msg and a list of Periodical entries, each an indexNo with an image
 * reference.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 期刊列表 */
public class PeriodicalVo {
	private String code;
	private String msg;
	private List<Periodical> periodicals;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<Periodical> getPeriodicals() {
		return periodicals;
	}
}
