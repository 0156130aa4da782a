/*
 * Response for one page of the user's own waybills: code, msg, totalPageNum as a String and the
 * MyWayBill entries.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 我的运单列表 */
public class MyWayBillVo {
	private String code;
	private String msg;
	private String totalPageNum;
	private List<MyWayBill> waybills;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public List<MyWayBill> getWaybills() {
		return waybills;
	}
}
