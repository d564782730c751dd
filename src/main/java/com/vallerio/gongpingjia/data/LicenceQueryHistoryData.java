/*
 * ORMLite table row for one licence query, holding the plate number, engine number, city and short
 * province name, with the plate number as primary key.
 */
package com.vallerio.gongpingjia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LicenceQueryHistoryData {
	/**
	 * As the id, the plate number allows at most one row per plate, and it matches the String key
	 * type of the DAO in DataHelper.
	 */
	@DatabaseField(id = true)
	private String plateNumber;
	@DatabaseField
	private String engineNumber;
	@DatabaseField
	private String city;
	@DatabaseField
	private String provNameForShort;
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public String getProvNameForShort() {
		return provNameForShort;
	}
	
	public void setProvNameForShort(String provNameForShort) {
		this.provNameForShort = provNameForShort;
	}
	
	public void setEngineNumber(String engineNumber) {
		this.engineNumber = engineNumber;
	}

	public String getPlateNumber() {
		return plateNumber;
	}
	
	public void setPlateNumber(String plateNumber) {
		this.plateNumber = plateNumber;
	}
	
	public String getEngineNumber() {
		return engineNumber;
	}
	
	/**
	 * ORMLite builds rows read from the table through this no-argument constructor and then fills
	 * the fields.
	 */
	public LicenceQueryHistoryData() {
		
	}
	
	public LicenceQueryHistoryData(String plateNumber, String enginenNumber, String city, String provNameForShort) {
		this.plateNumber = plateNumber;
		this.engineNumber = enginenNumber;
		this.city = city;
		this.provNameForShort = provNameForShort;
	}
}
