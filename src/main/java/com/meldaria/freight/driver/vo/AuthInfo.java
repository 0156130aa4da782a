/*
 * Response holder with a result code, a message, an authorization status string and a nested
 * UserInfo. UserInfo carries a real name, a phone number and two string arrays of photo entries.
 * Its getters return those arrays themselves, so changes made by a caller show up in this object.
 */
package com.meldaria.freight.driver.vo;

/** 认证信息 */
public class AuthInfo {
	private String code;
	private String msg;
	private String authStatus;
	private UserInfo userInfo;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getAuthStatus() {
		return authStatus;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public static class UserInfo {
		private String realName;
		private String mobilePhone;
		private String[] ydIdCardPhoto1;
		private String[] ydDrivingPhoto;

		public String getRealName() {
			return realName;
		}

		public String getMobilePhone() {
			return mobilePhone;
		}

		public String[] getYdIdCardPhoto1() {
			return ydIdCardPhoto1;
		}

		public String[] getYdDrivingPhoto() {
			return ydDrivingPhoto;
		}
	}
}
