/*
 * Response holder with a string code, a message and a nested AppInfo that carries a version string
 * and a download address, all read through getters only.
 */
package com.meldaria.freight.driver.vo;

/** 应用版本信息 */
public class AppVersionVo {
	private String code;
	private String msg;
	private AppInfo appInfo;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public static class AppInfo {
		private String appVersion;
		private String downloadUrl;

		public String getAppVersion() {
			return appVersion;
		}

		public String getDownloadUrl() {
			return downloadUrl;
		}
	}
}
