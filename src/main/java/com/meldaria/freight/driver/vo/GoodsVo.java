/*
 * Response for a list of goods sources: code, msg, goodsSourcesCount and totalPageNum as strings,
 * and the Goods entries themselves.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 货源列表 */
public class GoodsVo {
	private String code;
	private String msg;
	private String goodsSourcesCount;
	private String totalPageNum;
	private List<Goods> goodsSources;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getGoodsSourcesCount() {
		return goodsSourcesCount;
	}

	public String getTotalPageNum() {
		return totalPageNum;
	}

	public List<Goods> getGoodsSources() {
		return goodsSources;
	}
}
