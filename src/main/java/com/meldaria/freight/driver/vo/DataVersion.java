/*
 * Response listing base-data versions: a code, a msg and a list of versions entries, each pairing
 * a dataCode with a version string, so any ordering between versions is left to the caller.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 基础数据版本 */
public class DataVersion {
	private String code;
	private String msg;
	private List<versions> baseDatas;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<versions> getBaseDatas() {
		return baseDatas;
	}

	public static class versions {
		private String dataCode;
		private String version;

		public String getDataCode() {
			return dataCode;
		}

		public String getVersion() {
			return version;
		}
	}
}
