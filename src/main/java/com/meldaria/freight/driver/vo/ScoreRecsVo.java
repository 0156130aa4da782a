/*
 * Response for a page of score details: code, msg, totalPageNum and a list of ScoreRecs, each with
 * an item name, a score value and a time, all strings.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 积分明细 */
public class ScoreRecsVo {
	private String code;
	private String msg;
	private String totalPageNum;
	private List<ScoreRecs> userScoreRecs;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public List<ScoreRecs> getUserScoreRecs() {
		return userScoreRecs;
	}

	public static class ScoreRecs {
		private String scoreItemName;
		private String scoreValue;
		private String getScoreTime;

		public String getScoreItemName() {
			return scoreItemName;
		}

		public String getScoreValue() {
			return scoreValue;
		}

		/**
		 * The field itself is named getScoreTime, so its bean getter doubles the prefix as
		 * getGetScoreTime.
		 */
		public String getGetScoreTime() {
			return getScoreTime;
		}
	}
}
