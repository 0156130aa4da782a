/*
 * Response for a page of account trades: code, msg, totalPageNum and a list of Trade entries. Each
 * Trade has a name, a tradeTime held as a long, and a money amount and a status, both strings.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 交易流水 */
public class TradeVo {
	private String code;
	private String msg;
	private String totalPageNum;
	private List<Trade> trades;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public List<Trade> getTrades() {
		return trades;
	}

	public static class Trade {
		private String tradeName;
		private long tradeTime;
		private String tradeMoney;
		private String tradeStatus;

		public String getTradeName() {
			return tradeName;
		}

		public long getTradeTime() {
			return tradeTime;
		}

		public String getTradeMoney() {
			return tradeMoney;
		}

		public String getTradeStatus() {
			return tradeStatus;
		}
	}
}
