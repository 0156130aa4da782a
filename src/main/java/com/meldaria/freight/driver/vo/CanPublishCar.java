/*
 * Response body for the list of cars that may publish a car source: a code, a msg and a list of
 * publishCar entries with id, carNo, type name, length and load weight; nothing here assigns the
 * fields, so every getter returns null until the object is filled from outside.
 */
package com.meldaria.freight.driver.vo;

import java.io.Serializable;
import java.util.List;

/** 可发布车源的车辆 */
public class CanPublishCar {
	private String code;
	private String msg;
	private List<publishCar> publishCars;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<publishCar> getPublishCars() {
		return publishCars;
	}

	public static class publishCar implements Serializable {
		private String id;
		private String carNo;
		private String carTypeName;
		private String carLength;
		private String loadWeight;

		public String getId() {
			return id;
		}

		public String getCarNo() {
			return carNo;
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
	}
}
