/*
 * Response for a page of score exchange records: code, msg, totalPageNum and a list of
 * ExchangeRec, each giving gift name, gift image, the score spent and the exchange time, all as
 * strings; the time is a String here, unlike the long tradeTime in TradeVo.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 积分兑换记录 */
public class ScoreExchangeRec {
	private String code;
	private String msg;
	private String totalPageNum;
	private List<ExchangeRec> userScoreExchangeRec;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public List<ExchangeRec> getUserScoreExchangeRec() {
		return userScoreExchangeRec;
	}

	public static class ExchangeRec {
		private String giftName;
		private String giftImg;
		private String exchangeScore;
		private String exchangeTime;

		public String getGiftName() {
			return giftName;
		}

		public String getGiftImg() {
			return giftImg;
		}

		public String getExchangeScore() {
			return exchangeScore;
		}

		public String getExchangeTime() {
			return exchangeTime;
		}
	}
}
