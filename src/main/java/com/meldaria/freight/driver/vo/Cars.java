/*
 * One car of a user as listed in CarVo: carNo, type code and name, length, load weight, driver and
 * driver phone, and photo references, all held as strings.
 */
package com.meldaria.freight.driver.vo;

import java.io.Serializable;

/** 车辆 */
public class Cars implements Serializable {
	private String id;
	private String carNo;
	private String firstNoCode;
	private String carTypeCode;
	private String carTypeName;
	private String carLength;
	private String loadWeight;
	private String driver;
	private String driverPhone;
	private String carPhoto;
	/**
	 * Holds several photo references as an array; the getter hands back this same array, so a
	 * caller that changes its elements changes this object.
	 */
	private String[] drivingLicensePhoto;

	public String getId() {
		return id;
	}

	public String getCarNo() {
		return carNo;
	}

	public String getFirstNoCode() {
		return firstNoCode;
	}

	public String getCarTypeCode() {
		return carTypeCode;
	}

	public String getCarTypeName() {
		return carTypeName;
	}

	public String getCarLength() {
		return carLength;
	}

	public String getLoadWeight() {
		return loadWeight;
	}

	public String getDriver() {
		return driver;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public String getCarPhoto() {
		return carPhoto;
	}

	public String[] getDrivingLicensePhoto() {
		return drivingLicensePhoto;
	}
}
