/*
 * Response for a page of shipper waybills: code, msg, totalPageNum as a String and the
 * ShipperWaybill entries.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 托运人运单列表 */
public class ShipperWaybillVo {
	private String code;
	private String msg;
	private String totalPageNum;
	private List<ShipperWaybill> waybills;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public List<ShipperWaybill> getWaybills() {
		return waybills;
	}
}
