/*
 * Turns a JSON array of provinces, each with a "cities" array, into an alphabetical index for a
 * city picker. LoadCityData drops city names that equal a province name and sorts the rest by
 * City.getPinyin. It then groups the names by City.getFirstLetter into the shared map and adds
 * "热门" and "定位" entries, whose keys match the first two items of the tag list. The static getters
 * hand out the live collections, so callers see each later load. The current city set by
 * setCurrentCity reaches "定位" only when LoadCityData next runs.
 */
package com.vallerio.gongpingjia.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds city data in static fields, so every instance shares the same list and map; each
 * LoadCityData call replaces what an earlier one put there.
 */
public class CityInfo {
	private static String mCurrentProvince = "江苏";
	private static String mCurrentCity = "南京";
	
	private static List<City> mCityList = new ArrayList<City>();
	private static Map<String, ArrayList<String>> cityMap = new HashMap<String, ArrayList<String>>();

	/**
	 * Holds 27 names, leaving out the four municipalities, 吉林, 香港 and 澳门; LoadCityData uses it to
	 * drop province entries, so "江苏" listed as a city is skipped while "北京" is kept.
	 */
	private static String[] provNames = {"黑龙江", "辽宁", "河北", "河南", "云南", "湖南", "安徽", "山东", "新疆",
	"江苏", "浙江", "江西", "湖北", "广西", "甘肃", "山西", "内蒙古", 
	"陕西", "福建", "贵州", "广东", "青海", "西藏", "四川", "宁夏", "海南", "台湾"};
	private static List<String> provNames_List = new ArrayList<String>(Arrays.asList(provNames));
	/**
	 * Holds the same names as provNames with "全国" put in front and seven names appended, 35 in
	 * all.
	 */
	private static String[] provNamesFull = {"全国", "黑龙江", "辽宁", "河北", "河南", "云南", "湖南", "安徽", "山东", "新疆",
	"江苏", "浙江", "江西", "湖北", "广西", "甘肃", "山西", "内蒙古", 
	"陕西", "福建", "贵州", "广东", "青海", "西藏", "四川", "宁夏", "海南", "台湾", 
	"北京", "上海", "天津", "重庆", "吉林", "香港", "澳门"};
	private static List<String> provNamesFull_List = new ArrayList<String>(Arrays.asList(provNamesFull));
	/**
	 * Index i here abbreviates provNamesFull[i + 1], which starts with "全国"; for example "京" at
	 * 27 matches "北京" at 28.
	 */
	private static String[] provForShort = {"黑", "辽", "冀", "豫", "云", "湘", "皖", "鲁", "新",
	"苏", "浙", "赣", "鄂", "桂", "甘", "晋", "蒙", 
	"陕", "闽", "贵", "粤", "青", "藏", "川", "宁", "琼", "台", 
	"京", "沪", "津", "渝", "吉", "港", "澳"};
	private static List<String> provForShort_List = new ArrayList<String>(Arrays.asList(provForShort));
	private static String[] hotCities = {"北京", "南京", "苏州", "杭州", "广州", "深圳", "武汉", "成都", "重庆", "常州", "天津", "大连"};
	/**
	 * Although this is an instance field, LoadCityData puts this very list into the static map
	 * under "热门", so the map holds the list of whichever instance loaded last.
	 */
	private List<String> hotList = new ArrayList<String>(Arrays.asList(hotCities));

	private static String[] tag = { "定位", "热门", "A", "B", "C", "D", "E", "F",
	"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
	"V", "W", "X", "Y", "Z" };
	private static List<String> tags = new ArrayList<String>(Arrays.asList(tag));

	private List<String> mCurrentCityList = new ArrayList<String>();


	public void LoadCityData(JSONArray json) {
		// All three collections are cleared first so that a repeated load neither piles up cities
		// nor adds a second entry under "定位".
		mCityList.clear();
		cityMap.clear();
		mCurrentCityList.clear();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonObject = json.getJSONObject(i);
				String prov = jsonObject.get("province").toString();
				JSONArray jsonArrayCity = jsonObject.getJSONArray("cities");
				for (int j = 0; j < jsonArrayCity.length(); j++) {
					City city = new City(jsonArrayCity.get(j).toString(), prov);
					if (!provNames_List.contains(city.getName())) {
						mCityList.add(city);
					}
				}
			}
		} catch (JSONException e) {
			// A malformed entry stops parsing here, but the cities read so far are still sorted
			// and grouped below.
			e.printStackTrace();
		}
		// 按拼音排序，每个字母下的城市因此按拼音排列
		Collections.sort(mCityList, new Comparator<City>() {
			@Override
			public int compare(City a, City b) {
				return a.getPinyin().compareTo(b.getPinyin());
			}
		});

		// The list is already sorted, so each letter's list fills in pinyin order; the first city
		// with a new letter creates that letter's list.
		for (int i = 0; i < mCityList.size(); i++) {
			City city = mCityList.get(i);
			String firstLetter = String.valueOf(city.getFirstLetter());
		
			if (cityMap.get(firstLetter) == null) {
				ArrayList<String> cityByFirstChar = new ArrayList<String>();
				cityByFirstChar.add(city.getName()); //有name决定显示结果
				cityMap.put(firstLetter, cityByFirstChar);
			} else {
				ArrayList<String> cityByFirstChar = cityMap.get(firstLetter);
				cityByFirstChar.add(city.getName());
			}
		}

		cityMap.put("热门", (ArrayList<String>) hotList);
		mCurrentCityList.add(mCurrentCity);
		cityMap.put("定位", (ArrayList<String>) mCurrentCityList);
	}

	/**
	 * Returns the live static map, not a copy; its "热门" and "定位" values are the lists of the last
	 * instance that loaded.
	 */
	public static Map<String, ArrayList<String>> getCityHashMap() {
		return cityMap;
	}

	public static List<String> getTagList() {
		return tags;
	}
	public static String getCurrentProvince() {
		return mCurrentProvince;
	}
	public static String getCurrentCity() {
		return mCurrentCity;
	}
	public static void setCurrentProvince(String province) {
		mCurrentProvince = province;
	}
	public static void setCurrentCity(String city) {
		mCurrentCity = city;
	}
	public static List<City> getCityList() {
		return mCityList;
	}
	/**
	 * Returns the list that starts with "全国".
	 */
	public static List<String> getProvNamesFull() {
		return provNamesFull_List;
	}
	public static List<String> getProvForShort() {
		return provForShort_List;
	}
	public static List<String> getProvNames() {
		return provNames_List;
	}
}
