/*
 * Login response: an int code, unlike most responses here which hold code as a String, a msg and a
 * nested UserInfo with identity, names, head image references, auth status, money, score and
 * several counts. The keys userId, nickName, accountScore, favoriteCount and isJumpPage match
 * those AccountTest reads from the userinfo preferences after a login.
 */
package com.meldaria.freight.driver.vo;

/** 登录返回 */
public class LoginVO {
	private int code;
	private String msg;
	private UserInfo userInfo;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public static class UserInfo {
		private String userId;
		private String accountName;
		private String mobilePhone;
		private String nickName;
		private String realName;
		/**
		 * An array; the getter returns this same instance rather than a copy.
		 */
		private String[] headImage;
		private String authStatus;
		private String accountMoney;
		private String accountScore;
		private String carCount;
		private String carSourceBackCount;
		private String carSourceLocalCount;
		private String favoriteCount;
		/**
		 * Kept as a String; AccountTest expects a stored "1" to lead to FillInforActivity and a
		 * "0" once the details are saved.
		 */
		private String isJumpPage;

		public String getUserId() {
			return userId;
		}

		public String getAccountName() {
			return accountName;
		}

		public String getMobilePhone() {
			return mobilePhone;
		}

		public String getNickName() {
			return nickName;
		}

		public String getRealName() {
			return realName;
		}

		public String[] getHeadImage() {
			return headImage;
		}

		public String getAuthStatus() {
			return authStatus;
		}

		public String getAccountMoney() {
			return accountMoney;
		}

		public String getAccountScore() {
			return accountScore;
		}

		public String getCarCount() {
			return carCount;
		}

		public String getCarSourceBackCount() {
			return carSourceBackCount;
		}

		public String getCarSourceLocalCount() {
			return carSourceLocalCount;
		}

		public String getFavoriteCount() {
			return favoriteCount;
		}

		public String getIsJumpPage() {
			return isJumpPage;
		}
	}
}
