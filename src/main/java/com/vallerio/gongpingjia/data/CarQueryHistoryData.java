/*
 * ORMLite table row recording one car query: brand, model and detail-model slugs and names, year
 * and month, mileage, sell-or-buy choice, logo and a JSON string. Its primary key dataId is built
 * in the full constructor from brand, model, year and month, so two queries that agree on those
 * give the same id. All values are kept as strings.
 */
package com.vallerio.gongpingjia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CarQueryHistoryData {
	@DatabaseField
	private String brandSlug;
	@DatabaseField
	private String brandName;

	@DatabaseField
	private String modelSlug;
	@DatabaseField
	private String modelName;
	@DatabaseField
	private String modelThumbnail;

	@DatabaseField
	private String modelDetailSlug;
	@DatabaseField
	private String modelDetailName;
	@DatabaseField
	private String year;
	@DatabaseField
	private String month;
	@DatabaseField
	private String mile;
	@DatabaseField
	private String sellOrBuy;
	@DatabaseField
	private String logoImg;
	@DatabaseField
	private String jsonData;
	/**
	 * Primary key; only the full constructor sets it and there is no setter, so changing brand,
	 * model, year or month through the setters afterwards leaves the id unchanged.
	 */
	@DatabaseField(id = true)
	private String dataId;

	/**
	 * ORMLite builds objects through this no-argument constructor and then fills the annotated
	 * fields from the row.
	 */
	public CarQueryHistoryData() {

	}

	public CarQueryHistoryData(String brandSlug, String brandName,
			String modelSlug, String modelName, String modelThumbnail,
			String modelDetailSlug, String modelDetailName, String year,
			String month, String mile, String sellOrBuy, String logo_img, String jsonData) {
		this.brandSlug = brandSlug;
		this.brandName = brandName;
		this.modelSlug = modelSlug;
		this.modelName = modelName;
		this.modelThumbnail = modelThumbnail;
		this.modelDetailSlug = modelDetailSlug;
		this.modelDetailName = modelDetailName;
		this.year = year;
		this.month = month;
		this.mile = mile;
		this.sellOrBuy = sellOrBuy;
		this.logoImg = logo_img;
		this.jsonData = jsonData;
		// Plain concatenation with no separators: brandSlug "ab" with brandName "c" and brandSlug
		// "a" with brandName "bc" both start the key with "abc". Detail model, mileage, sellOrBuy,
		// logo and JSON play no part in the key.
		this.dataId = brandSlug + brandName + modelSlug + modelName + year
				+ month;
	}

	public String getBrandSlug() {
		return brandSlug;
	}

	public void setBrandSlug(String brandSlug) {
		this.brandSlug = brandSlug;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getModelSlug() {
		return modelSlug;
	}

	public void setModelSlug(String modelSlug) {
		this.modelSlug = modelSlug;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getModelThumbnail() {
		return modelThumbnail;
	}

	public void setModelThumbnail(String modelThumbnail) {
		this.modelThumbnail = modelThumbnail;
	}

	public String getModelDetailSlug() {
		return modelDetailSlug;
	}

	public void setModelDetailSlug(String modelDetailSlug) {
		this.modelDetailSlug = modelDetailSlug;
	}

	public String getModelDetailName() {
		return modelDetailName;
	}

	public void setModelDetailName(String modelDetailName) {
		this.modelDetailName = modelDetailName;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getMile() {
		return mile;
	}

	public void setMile(String mile) {
		this.mile = mile;
	}

	public String getSellOrBuy() {
		return sellOrBuy;
	}

	public void setSellOrBuy(String intent) {
		this.sellOrBuy = intent;
	}

	public String getLogoImg() {
		return logoImg;
	}

	public void setLogoImg(String logo_img) {
		this.logoImg = logo_img;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

}
