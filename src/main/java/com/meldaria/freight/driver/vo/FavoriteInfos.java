/*
 * Response for a page of favourites: code, msg, totalPageNum as a String, and the favourited
 * entries reused as Goods objects.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 收藏列表 */
public class FavoriteInfos {
	private String code;
	private String msg;
	private String totalPageNum;
	private List<Goods> favorites;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public List<Goods> getFavorites() {
		return favorites;
	}
}
