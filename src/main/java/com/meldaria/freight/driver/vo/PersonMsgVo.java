/*
 * Response for a user's personal details: code, msg and a nested perInfo holding nickName,
 * mobilePhone and headImage among its strings; headImage is an array whose getter returns the same
 * instance.
 */
package com.meldaria.freight.driver.vo;

/** 个人信息 */
public class PersonMsgVo {
	private String code;
	private String msg;
	private perInfo userInfo;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public perInfo getUserInfo() {
		return userInfo;
	}

	public static class perInfo {
		private String nickName;
		private String mobilePhone;
		private String QQ;
		private String[] headImage;

		public String getNickName() {
			return nickName;
		}

		public String getMobilePhone() {
			return mobilePhone;
		}

		public String getQQ() {
			return QQ;
		}

		public String[] getHeadImage() {
			return headImage;
		}
	}
}
