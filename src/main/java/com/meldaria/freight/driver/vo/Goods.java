/*
 * One goods source, shared by GoodsVo listings and FavoriteInfos. It carries route, goods class,
 * type and name, amounts with separate unit strings, the needed car type and length, loadDate and
 * publishTime as longs, distance, contact and enterprise details, and several is-prefixed flags
 * held as strings. Only isGrabPublish, isComplain and favoriteId have setters, so those three are
 * the fields a caller can change after the object is filled; every other field is read-only
 * through this class.
 */
package com.meldaria.freight.driver.vo;

import java.io.Serializable;

/** 货源 */
public class Goods implements Serializable {
	private String goodsSourceId;
	private String publishId;
	private String fromPlace;
	private String toPlace;
	private String infoContent;
	private String goodsClass;
	private String goodsTypeName;
	private String goodsName;
	private String weight;
	private String weightUnit;
	private String volume;
	private String volumeUnit;
	private String price;
	private String priceUnit;
	private String carTypeNeedName;
	private String carLengthNeedName;
	private long loadDate;
	/**
	 * Both times are plain longs with no unit stated in this class; each is 0 when never filled.
	 */
	private long publishTime;
	private String transportDistance;
	private String mark;
	private String linkMan;
	private String linkMobile1;
	private String linkMobile2;
	private String enterpriseName;
	private String address;
	private String userPhoto;
	/**
	 * The is-prefixed flags are Strings, not booleans, so a caller compares them by value; each is
	 * null when never filled.
	 */
	private String isAuth;
	private String isStruct;
	private String isGrabPublish;
	private String isComplain;
	/**
	 * The only identifier here with a setter, so a caller can attach or clear it after the object
	 * is filled.
	 */
	private String favoriteId;

	public String getGoodsSourceId() {
		return goodsSourceId;
	}

	public String getPublishId() {
		return publishId;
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

	public String getGoodsClass() {
		return goodsClass;
	}

	public String getGoodsTypeName() {
		return goodsTypeName;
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

	public long getLoadDate() {
		return loadDate;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public String getTransportDistance() {
		return transportDistance;
	}

	public String getMark() {
		return mark;
	}

	public String getLinkMan() {
		return linkMan;
	}

	public String getLinkMobile1() {
		return linkMobile1;
	}

	public String getLinkMobile2() {
		return linkMobile2;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public String getAddress() {
		return address;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public String getIsAuth() {
		return isAuth;
	}

	public String getIsStruct() {
		return isStruct;
	}

	public String getIsGrabPublish() {
		return isGrabPublish;
	}

	public void setIsGrabPublish(String isGrabPublish) {
		this.isGrabPublish = isGrabPublish;
	}

	public String getIsComplain() {
		return isComplain;
	}

	public void setIsComplain(String isComplain) {
		this.isComplain = isComplain;
	}

	public String getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(String favoriteId) {
		this.favoriteId = favoriteId;
	}
}
