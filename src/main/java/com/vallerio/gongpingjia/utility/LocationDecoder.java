/*
 * Reads the city and province out of a location JSONObject through one shared lookup. A null
 * object, a missing key, a JSON null and an empty string all come back as null.
 */
package com.vallerio.gongpingjia.utility;

import org.json.JSONObject;

/**
 * 读取 BaiduLocationUtils 回调的定位 JSON（{"city", "province", "latitude", "longitude"}）。
 */
public class LocationDecoder {

	/**
	 * 定位到的城市名（如 "北京市"），没有时返回 null。
	 */
	public static String getCityFromJson(JSONObject j) {
		return getString(j, BaiduLocationUtils.KEY_CITY);
	}

	/**
	 * 定位到的省份名（如 "江苏省"），没有时返回 null。
	 */
	public static String getProvinceFromJson(JSONObject j) {
		return getString(j, BaiduLocationUtils.KEY_PROVINCE);
	}

	private static String getString(JSONObject j, String key) {
		if (j == null || !j.has(key) || j.isNull(key)) {
			return null;
		}
		// optString with a null fallback can still give an empty string, so the next line maps
		// that to null as well, and callers only have to test for null.
		String value = j.optString(key, null);
		return (value == null || value.length() == 0) ? null : value;
	}
}
