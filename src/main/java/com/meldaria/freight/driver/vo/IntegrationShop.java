/*
 * Response for the score gift shop: code, msg, the account's score and total page count as
 * strings, and a list of Kind gifts. Each Kind has id, name, type, image, exchange cost, total and
 * surplus numbers, a mark and a scoreGiftButton value.
 */
package com.meldaria.freight.driver.vo;

import java.io.Serializable;
import java.util.List;

/** 积分商城 */
public class IntegrationShop {
	private String code;
	private String msg;
	private String accountScore;
	private String totalPageNum;
	private List<Kind> scoreGifts;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getAccountScore() {
		return accountScore;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public List<Kind> getScoreGifts() {
		return scoreGifts;
	}

	public static class Kind implements Serializable {
		private String id;
		private String giftName;
		private String giftType;
		private String giftImg;
		private String exchangeScore;
		private String totalNum;
		private String surplusNum;
		private String mark;
		/**
		 * The only field in Kind with a setter, so a caller can change it after the object is
		 * filled while every other gift field stays as received.
		 */
		private String scoreGiftButton;

		public String getId() {
			return id;
		}

		public String getGiftName() {
			return giftName;
		}

		public String getGiftType() {
			return giftType;
		}

		public String getGiftImg() {
			return giftImg;
		}

		public String getExchangeScore() {
			return exchangeScore;
		}

		public String getTotalNum() {
			return totalNum;
		}

		public String getSurplusNum() {
			return surplusNum;
		}

		public String getMark() {
			return mark;
		}

		public String getScoreGiftButton() {
			return scoreGiftButton;
		}

		public void setScoreGiftButton(String scoreGiftButton) {
			this.scoreGiftButton = scoreGiftButton;
		}
	}
}
