/*
 * Dictionary data holder: a data version plus lists of car types, car lengths, carNo entries,
 * common phrases, complaint items and a two-level district tree. Most list elements are
 * code-and-name pairs, but carNo uses dataCode and dataName where the others use valCode and
 * valName. district adds a full name and child entries. All lists are returned as stored, with no
 * copying.
 */
package com.meldaria.freight.driver.vo;

import java.util.List;

/** 基础数据（字典） */
public class BaseData {
	private String code;
	private String msg;
	private String dataVersion;
	private List<carType> carTypeList;
	private List<carLength> carLengthList;
	private List<carNo> carNoList;
	private List<WholeInfo> commonPhrasesCar;
	private List<WholeInfo> goodsComplainItems;
	private List<district> districtList;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getDataVersion() {
		return dataVersion;
	}

	public List<carType> getCarTypeList() {
		return carTypeList;
	}

	public List<carLength> getCarLengthList() {
		return carLengthList;
	}

	public List<carNo> getCarNoList() {
		return carNoList;
	}

	public List<WholeInfo> getCommonPhrasesCar() {
		return commonPhrasesCar;
	}

	public List<WholeInfo> getGoodsComplainItems() {
		return goodsComplainItems;
	}

	public List<district> getDistrictList() {
		return districtList;
	}

	/**
	 * Only carType has setters among these nested types, so its entries, and carLength ones
	 * through inheritance, can be built or changed in code.
	 */
	public static class carType {
		private String valCode;
		private String valName;

		public String getValCode() {
			return valCode;
		}

		public void setValCode(String valCode) {
			this.valCode = valCode;
		}

		public String getValName() {
			return valName;
		}

		public void setValName(String valName) {
			this.valName = valName;
		}
	}

	/** 车长：与车型同形，编码和名称 */
	public static class carLength extends carType {
	}

	public static class carNo {
		private String dataCode;
		private String dataName;

		public String getDataCode() {
			return dataCode;
		}

		public String getDataName() {
			return dataName;
		}
	}

	/**
	 * Element type for both commonPhrasesCar and goodsComplainItems; ComplainLineTextView shows
	 * valName and reports valName together with valCode on a tap.
	 */
	public static class WholeInfo {
		private String valCode;
		private String valName;

		public String getValCode() {
			return valCode;
		}

		public String getValName() {
			return valName;
		}
	}

	/**
	 * Two levels only: a district holds childDis entries, which have the same three fields but no
	 * children of their own.
	 */
	public static class district {
		private String distCode;
		private String distName;
		private String fullName;
		private List<childDis> childDistricts;

		public String getDistCode() {
			return distCode;
		}

		public String getDistName() {
			return distName;
		}

		public String getFullName() {
			return fullName;
		}

		public List<childDis> getChildDistricts() {
			return childDistricts;
		}

		public static class childDis {
			private String distCode;
			private String distName;
			private String fullName;

			public String getDistCode() {
				return distCode;
			}

			public String getDistName() {
				return distName;
			}

			public String getFullName() {
				return fullName;
			}
		}
	}
}
