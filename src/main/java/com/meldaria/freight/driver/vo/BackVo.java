/*
 * Generic response holder: a code and a message, plus a favorite id and a jump-page flag, both
 * kept as strings.
 */
package com.meldaria.freight.driver.vo;

/** 通用返回 */
public class BackVo {
	private String code;
	private String msg;
	private String favoriteId;
	private String isJumpPage;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getFavoriteId() {
		return favoriteId;
	}

	public String getIsJumpPage() {
		return isJumpPage;
	}
}
