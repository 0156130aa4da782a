/*
 * One periodical image entry: an indexNo String and a periodicalImg reference.
 */
package com.meldaria.freight.driver.vo;

/** 期刊（广告图） */
public class Periodical {
	private String indexNo;
	private String periodicalImg;

	public String getIndexNo() {
		return indexNo;
	}

	public String getPeriodicalImg() {
		return periodicalImg;
	}
}
