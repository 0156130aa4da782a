/*
 * A waybill as seen by the shipper, listed by ShipperWaybillVo: id and number, creatTime as a
 * String, sengGoodsDate as a long, route, goods class and name, weight and price with separate
 * unit strings, the car's number, type and length, and the sender's and receiver's names, mobiles
 * and addresses. Unlike DealWaybill it carries no volume, contact person or enterprise, and it
 * names the actual car rather than a needed car type and length. No field has a setter;
 * Serializable lets an instance be passed whole where serialization is required.
 */
package com.meldaria.freight.driver.vo;

import java.io.Serializable;

/** 托运人运单 */
public class ShipperWaybill implements Serializable {
	private String waybillId;
	private String waybillNo;
	private String creatTime;
	private long sengGoodsDate;
	private String fromPlace;
	private String toPlace;
	private String goodsClass;
	private String goodsName;
	private String weight;
	private String weightUnit;
	private String price;
	private String priceUnit;
	private String mark;
	private String carNo;
	private String carType;
	private String carLength;
	private String sendGoodsPerson;
	private String sendGoodsMobile;
	private String sendGoodsAddress;
	private String receiveGoodsPerson;
	private String receiveGoodsMobile;
	private String receiveGoodsAddress;

	public String getWaybillId() {
		return waybillId;
	}

	public String getWaybillNo() {
		return waybillNo;
	}

	public String getCreatTime() {
		return creatTime;
	}

	public long getSengGoodsDate() {
		return sengGoodsDate;
	}

	public String getFromPlace() {
		return fromPlace;
	}

	public String getToPlace() {
		return toPlace;
	}

	public String getGoodsClass() {
		return goodsClass;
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

	public String getPrice() {
		return price;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public String getMark() {
		return mark;
	}

	public String getCarNo() {
		return carNo;
	}

	public String getCarType() {
		return carType;
	}

	public String getCarLength() {
		return carLength;
	}

	public String getSendGoodsPerson() {
		return sendGoodsPerson;
	}

	public String getSendGoodsMobile() {
		return sendGoodsMobile;
	}

	public String getSendGoodsAddress() {
		return sendGoodsAddress;
	}

	public String getReceiveGoodsPerson() {
		return receiveGoodsPerson;
	}

	public String getReceiveGoodsMobile() {
		return receiveGoodsMobile;
	}

	public String getReceiveGoodsAddress() {
		return receiveGoodsAddress;
	}
}
