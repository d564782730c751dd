/*
 * Catalog of car brands and models parsed from JSON arrays into lists of string maps, with lookups
 * on top. LoadBrandData, LoadHotBrandData and LoadModelData each append to their list, so calling
 * one twice duplicates entries. getModelsByBrand, search and autocomplete read mModelList, and the
 * last two also read mBrandList, so the data must be loaded before they are used. A model entry
 * whose "parent" is null or "null" counts as a brand; any other entry names its brand by slug in
 * "parent". Only the brand, hot-brand and brand-model collections go into a Parcel.
 */
package com.vallerio.gongpingjia.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryData implements Parcelable {

	public List<Map<String, String>> mBrandList;
	public List<Map<String, String>> mModelList;
	public List<Map<String, String>> mHotBrandList;

	public Map<String, List<Map<String, String>>> mBrandModelMap;
	public Map<String, Bitmap> mBrandLogoImg;
	public Map<String, Bitmap> mModelLogoImg;

	public CategoryData() {
		mBrandList = new ArrayList<Map<String, String>>();
		mModelList = new ArrayList<Map<String, String>>();
		mHotBrandList = new ArrayList<Map<String, String>>();

		mBrandModelMap = new HashMap<String, List<Map<String, String>>>();
		mBrandLogoImg = new HashMap<String, Bitmap>();
		mModelLogoImg = new HashMap<String, Bitmap>();
	}

	/**
	 * Starts the list with a fixed "不限品牌" entry under slug "ulimtd_slug", then adds one map per
	 * JSON item. A JSONException, such as a missing key, ends the loop and keeps the items parsed
	 * so far.
	 */
	public void LoadBrandData(JSONArray json) {

		Map<String, String> brandMap;
		try {
			{

				HashMap<String, String> ulmtdBrandMap = new HashMap<String, String>();
				ulmtdBrandMap.put("name", "不限品牌");
				ulmtdBrandMap.put("slug", "ulimtd_slug");
				ulmtdBrandMap.put("first_letter", "热门品牌");
				ulmtdBrandMap.put("logo_img", "localimage");
				mBrandList.add(ulmtdBrandMap);
			}
			for (int i = 0; i < json.length(); i++) {
				JSONObject brandItem = json.getJSONObject(i);
				brandMap = new HashMap<String, String>();

				brandMap.put("name", brandItem.getString("name"));
				brandMap.put("slug", brandItem.getString("slug"));
				brandMap.put("first_letter", brandItem.getString("first_letter"));
				brandMap.put("logo_img", brandItem.getString("logo_img"));
				mBrandList.add(brandMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No fixed leading entry here; any exception is caught, so a bad item likewise ends parsing
	 * and keeps the earlier items.
	 */
	public void LoadHotBrandData(JSONArray json) {
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject brandItem = json.getJSONObject(i);
				HashMap<String, String> brandMap = new HashMap<String, String>();
				brandMap.put("name", brandItem.getString("name"));
				brandMap.put("slug", brandItem.getString("slug"));
				brandMap.put("logo_img", brandItem.getString("logo_img"));
				mHotBrandList.add(brandMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each model keeps its "parent" slug, which getModelsByBrand uses to filter by brand and
	 * search and autocomplete use to tell brands from models.
	 */
	public void LoadModelData(JSONArray json) {

		Map<String, String> modelMap;
		try {
			for (int i = 0; i < json.length(); i++) {

				JSONObject modelItem = json.getJSONObject(i);
				modelMap = new HashMap<String, String>();

				modelMap.put("name", modelItem.getString("name"));
				modelMap.put("slug", modelItem.getString("slug"));
				modelMap.put("parent", modelItem.getString("parent"));
				modelMap.put("logo_img", modelItem.getString("logo_img"));
				modelMap.put("thumbnail", modelItem.getString("thumbnail"));
				modelMap.put("keywords", modelItem.getString("keywords"));
				mModelList.add(modelMap);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in the order brand list, hot-brand list, map, so a reader must read them back in
		// that order.
		out.writeList(mBrandList);
		out.writeList(mHotBrandList);
		out.writeMap(mBrandModelMap);
	}

	/**
	 * 品牌下的车型
	 */
	public List<Map<String, String>> getModelsByBrand(String brand) {
		// The result always starts with the fixed "不限车型" entry, so it has one element even when no
		// model matches; matches follow in mModelList order.
		List<Map<String, String>> modelsUnderBrand = new LinkedList<Map<String, String>>();

		HashMap<String, String> modelMap = new HashMap<String, String>();
		modelMap.put("name", "不限车型");
		modelMap.put("slug", "ulimtd_slug");
		modelMap.put("logo_img", "localimage");
		modelsUnderBrand.add(modelMap);

		for (int i = 0; i < this.mModelList.size(); i++) {
			if (this.mModelList.get(i).get("parent").equals(brand)) {
				modelsUnderBrand.add(this.mModelList.get(i));
			}
		}

		return modelsUnderBrand;
	}

	/**
	 * One hit: only the brand fields when mIsBrand is true, or else the model fields plus its
	 * brand slug and, once found, the brand name.
	 */
	public static class SearchResult implements Serializable {
		public String mBrandName = null;
		public String mBrandSlug = null;
		public String mModelName = null;
		public String mModelSlug = null;
		public String mModelThumbnail = null;
		public boolean mIsBrand = false;
	}

	/**
	 * Case-sensitive substring match of keywords against each model entry's "keywords", "name" and
	 * "slug". Every hit is returned in mModelList order with no limit. Example: "A4" matches a
	 * model named "Audi A4" whose parent is the brand slug "audi", giving a model result whose
	 * brand name is looked up in mBrandList.
	 */
	public List<SearchResult> search(String keywords) {
		List<SearchResult> results = new ArrayList<SearchResult>();

		Iterator<Map<String, String>> iter = this.mModelList.iterator();

		while (iter.hasNext()) {
			Map<String, String> entry = iter.next();

			if (entry.get("keywords").contains(keywords) ||
					entry.get("name").contains(keywords) ||
					entry.get("slug").contains(keywords)) {
				SearchResult rlt = new SearchResult();
				if (entry.get("parent") == null || entry.get("parent").equals("null")) {
					rlt.mIsBrand = true;
					rlt.mBrandSlug = entry.get("slug");
					rlt.mBrandName = entry.get("name");
				}
				else {
					rlt.mIsBrand = false;
					rlt.mBrandSlug = entry.get("parent");
					rlt.mModelSlug = entry.get("slug");
					rlt.mModelName = entry.get("name");
					rlt.mModelThumbnail = entry.get("thumbnail");

					// Linear search of the brands by slug. mBrandName stays null when no brand
					// matches: the parent is then a model (a detail model), which is no result.
					Iterator<Map<String, String>> iter2 = this.mBrandList.iterator();
					while (iter2.hasNext()) {
						Map<String, String> brand = iter2.next();
						if (brand.get("slug").equals(rlt.mBrandSlug)) {
							rlt.mBrandName = brand.get("name");
							break;
						}
					}
				}

				if (rlt.mIsBrand || rlt.mBrandName != null) {
					results.add(rlt);
				}
			}
		}

		return results;
	}

	/**
	 * Like search but matches by prefix with startsWith and returns at most ten results; unlike
	 * search, mModelThumbnail is left null.
	 */
	public List<SearchResult> autocomplete(String keywords) {
		List<SearchResult> results = new ArrayList<SearchResult>();

		Iterator<Map<String, String>> iter = this.mModelList.iterator();

		int count = 0;
		// The loop stops as soon as ten results are kept, so later entries are not scanned.
		int max = 10;

		while (iter.hasNext()) {
			Map<String, String> entry = iter.next();

			// find the beginning of brand name, model name or keywords
			if (entry.get("name").startsWith(keywords) ||
					entry.get("keywords").startsWith(keywords) ||
					entry.get("slug").startsWith(keywords)) {
				SearchResult rlt = new SearchResult();
				if (entry.get("parent") == null || entry.get("parent").equals("null")) {
					rlt.mIsBrand = true;
					rlt.mBrandSlug = entry.get("slug");
					rlt.mBrandName = entry.get("name");
				}
				else {
					rlt.mIsBrand = false;
					rlt.mBrandSlug = entry.get("parent");
					rlt.mModelSlug = entry.get("slug");
					rlt.mModelName = entry.get("name");

					Iterator<Map<String, String>> iter2 = this.mBrandList.iterator();
					while (iter2.hasNext()) {
						Map<String, String> brand = iter2.next();
						if (brand.get("slug").equals(rlt.mBrandSlug)) {
							rlt.mBrandName = brand.get("name");
							break;
						}
					}

				}

				// as in search, a detail model (its parent is no brand) is no result
				if (rlt.mIsBrand || rlt.mBrandName != null) {
					results.add(rlt);

					// Only kept results raise count, so dropped entries do not use up the limit.
					count++;
					if (count >= max) break;
				}
			}
		}

		return results;
	}

}
