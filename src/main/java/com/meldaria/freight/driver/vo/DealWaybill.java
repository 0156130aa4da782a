/*
 * Describes a waybill that reached a deal: its number, times, route, goods with weight, volume and
 * price each paired with a separate unit string, the required car type and length, contact and
 * enterprise details, the car number and the sender and receiver details. Only loadDate is
 * numeric; createTime is a String here, while MyWayBill keeps createTime as a long, so code that
 * formats both kinds must handle each type. No field has a setter, and Serializable lets a whole
 * instance be passed where serialization is required.
 */
package com.meldaria.freight.driver.vo;

import java.io.Serializable;

/** 已成交运单 */
public class DealWaybill implements Serializable {
	private String waybillNo;
	private String createTime;
	private long loadDate;
	private String fromPlace;
	private String toPlace;
	private String infoContent;
	private String goodsType;
	private String goodsName;
	/**
	 * Amount and unit are kept apart: weight pairs with weightUnit, volume with volumeUnit and
	 * price with priceUnit, all as strings with no numeric parsing here.
	 */
	private String weight;
	private String weightUnit;
	private String volume;
	private String volumeUnit;
	private String price;
	private String priceUnit;
	private String carTypeNeedName;
	private String carLengthNeedName;
	private String mark;
	private String linkman;
	private String linkMobile1;
	private String enterpriseName;
	private String distance;
	/**
	 * A String status code rather than a number or enum, so callers compare it by value.
	 */
	private String dealStatus;
	private String carNo;
	private String receiveGoodsPerson;
	private String receiveGoodsMobile;
	private String sendGoodsAddress;
	private String receiveGoodsAddress;

	public String getWaybillNo() {
		return waybillNo;
	}

	public String getCreateTime() {
		return createTime;
	}

	public long getLoadDate() {
		return loadDate;
	}

	public String getFromPlace() {
		return fromPlace;
	}

	public String getToPlace() {
		return toPlace;
	}

	public String getInfoContent() {
		return infoContent;
	}

	public String getGoodsType() {
		return goodsType;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getWeight() {
		return weight;
	}

	public String getWeightUnit() {
		return weightUnit;
	}

	public String getVolume() {
		return volume;
	}

	public String getVolumeUnit() {
		return volumeUnit;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public String getCarTypeNeedName() {
		return carTypeNeedName;
	}

	public String getCarLengthNeedName() {
		return carLengthNeedName;
	}

	public String getMark() {
		return mark;
	}

	public String getLinkman() {
		return linkman;
	}

	public String getLinkMobile1() {
		return linkMobile1;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public String getDistance() {
		return distance;
	}

	/** 2：交易失败 */
	public String getDealStatus() {
		return dealStatus;
	}

	public String getCarNo() {
		return carNo;
	}

	public String getReceiveGoodsPerson() {
		return receiveGoodsPerson;
	}

	public String getReceiveGoodsMobile() {
		return receiveGoodsMobile;
	}

	public String getSendGoodsAddress() {
		return sendGoodsAddress;
	}

	public String getReceiveGoodsAddress() {
		return receiveGoodsAddress;
	}
}
