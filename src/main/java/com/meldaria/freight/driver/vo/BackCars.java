/*
 * Response holder for a list of published car-source entries plus a code and a message. Each
 * source entry describes one car and route: a place name and three codes for each end, the car's
 * number, length and type, contact details, status and times, all kept as strings. source is
 * Serializable, so an entry can be passed whole in an Intent or Bundle.
 */
package com.meldaria.freight.driver.vo;

import java.io.Serializable;
import java.util.List;

/** 已发布车源列表 */
public class BackCars {
	private String code;
	private String msg;
	private List<source> carSource;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Returns the stored list object itself, not a copy.
	 */
	public List<source> getCarSource() {
		return carSource;
	}

	/**
	 * Has no explicit serialVersionUID, so the runtime computes one from the class shape, and
	 * adding or removing fields changes it for previously serialized entries.
	 */
	public static class source implements Serializable {
		private String carSourceId;
		private String publishId;
		private String carId;
		private String carNo;
		private String carLength;
		private String carTypeName;
		/**
		 * Each end of the route has a place name and three separate codes; kept as strings, any
		 * leading zeros in them are preserved.
		 */
		private String fromPlace;
		private String fromPCode;
		private String fromCCode;
		private String fromTCode;
		private String toPlace;
		private String toPCode;
		private String toCCode;
		private String toTCode;
		/**
		 * Dates and times stay as raw strings; nothing here parses them.
		 */
		private String returnBackDate;
		private String commonPhrase;
		private String infoContent;
		private String linkMan;
		private String linkMobile;
		private String status;
		private String publishTime;
		private String transportDistance;

		public String getCarSourceId() {
			return carSourceId;
		}

		public String getPublishId() {
			return publishId;
		}

		public String getCarId() {
			return carId;
		}

		public String getCarNo() {
			return carNo;
		}

		public String getCarLength() {
			return carLength;
		}

		public String getCarTypeName() {
			return carTypeName;
		}

		public String getFromPlace() {
			return fromPlace;
		}

		public String getFromPCode() {
			return fromPCode;
		}

		public String getFromCCode() {
			return fromCCode;
		}

		public String getFromTCode() {
			return fromTCode;
		}

		public String getToPlace() {
			return toPlace;
		}

		public String getToPCode() {
			return toPCode;
		}

		public String getToCCode() {
			return toCCode;
		}

		public String getToTCode() {
			return toTCode;
		}

		public String getReturnBackDate() {
			return returnBackDate;
		}

		public String getCommonPhrase() {
			return commonPhrase;
		}

		public String getInfoContent() {
			return infoContent;
		}

		public String getLinkMan() {
			return linkMan;
		}

		public String getLinkMobile() {
			return linkMobile;
		}

		public String getStatus() {
			return status;
		}

		public String getPublishTime() {
			return publishTime;
		}

		public String getTransportDistance() {
			return transportDistance;
		}
	}
}
