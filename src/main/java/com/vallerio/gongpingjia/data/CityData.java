/*
 * Keeps province names and per-province city lists from the server and answers city-name lookups
 * over them. LoadCityData parses into new lists and assigns both fields only after the whole array
 * parsed, so the two lists stay aligned by index. search and autocomplete walk provinces in order
 * and cities in server order, pairing each hit with the province at the same index, and both drop
 * repeats through addResult.
 */
package com.vallerio.gongpingjia.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 省份与城市列表（来自 /mobile/city-data/ 的 cities 数组）和当前选中的城市、省份。
 * mProvList 与 mCityList 一一对应：mCityList.get(i) 是 mProvList.get(i) 下的城市，顺序同服务器数据。
 */
public class CityData {
	/** 当前城市与省份，默认与 ProfileData 一致为北京 */
	public String mCurrentCity = "北京";
	public String mCurrentProvince = "北京";
	public List<String> mProvList = new ArrayList<String>();
	public List<List<String>> mCityList = new ArrayList<List<String>>();

	/**
	 * A matching city paired with the province it was listed under; one city name under two
	 * provinces gives two results.
	 */
	public static class CitySearchResult {
		public String mCityName;
		public String mProvName;

		public CitySearchResult(String cityName, String provName) {
			mCityName = cityName;
			mProvName = provName;
		}
	}

	/**
	 * 用 cities 数组（每项 {"province": "...", "cities": ["...", ...]}）替换现有的省份与城市列表。
	 */
	public void LoadCityData(JSONArray json) {
		List<String> provList = new ArrayList<String>();
		List<List<String>> cityList = new ArrayList<List<String>>();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject item = json.getJSONObject(i);
				provList.add(item.get("province").toString());
				JSONArray cities = item.getJSONArray("cities");
				List<String> names = new ArrayList<String>();
				for (int j = 0; j < cities.length(); j++) {
					names.add(cities.get(j).toString());
				}
				cityList.add(names);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Returning here skips the swap below, so a malformed entry leaves the earlier lists
			// intact.
			return;
		}
		mProvList = provList;
		mCityList = cityList;
	}

	/**
	 * 城市名与 q 完全相同的城市。
	 */
	public List<CitySearchResult> search(String q) {
		List<CitySearchResult> result = new ArrayList<CitySearchResult>();
		for (int i = 0; i < mProvList.size(); i++) {
			for (String city : mCityList.get(i)) {
				if (city.equals(q)) {
					addResult(result, city, mProvList.get(i));
				}
			}
		}
		return result;
	}

	/**
	 * 以 q 开头的城市在前，其余包含 q 的城市在后。
	 */
	public List<CitySearchResult> autocomplete(String q) {
		List<CitySearchResult> prefix = new ArrayList<CitySearchResult>();
		List<CitySearchResult> contains = new ArrayList<CitySearchResult>();
		for (int i = 0; i < mProvList.size(); i++) {
			for (String city : mCityList.get(i)) {
				// An empty q matches every city here. With cities 长春, 长沙 and 延长 and q 长, the
				// prefix list gets 长春 and 长沙 and the contains list 延长, so the result is 长春, 长沙,
				// 延长; else-if keeps a city out of the second list.
				if (city.startsWith(q)) {
					addResult(prefix, city, mProvList.get(i));
				} else if (city.contains(q)) {
					addResult(contains, city, mProvList.get(i));
				}
			}
		}
		prefix.addAll(contains);
		return prefix;
	}

	/** 同一省份下的同名城市只列一次 */
	private static void addResult(List<CitySearchResult> list, String city, String prov) {
		for (CitySearchResult r : list) {
			if (r.mCityName.equals(city) && r.mProvName.equals(prov)) {
				return;
			}
		}
		list.add(new CitySearchResult(city, prov));
	}
}
