/*
 * Mutable profile settings covering city, province and whether to load pictures; the no-argument
 * constructor keeps the defaults 北京, 北京 and true.
 */
package com.vallerio.gongpingjia.data;

public class ProfileData {
	private String city = "北京";
	private String province = "北京";
	private boolean isloadPic = true;
	
	public ProfileData(){
		
	}
	
	public ProfileData(String city, String province, boolean isloadPic) {
		this.city = city;
		this.province = province;
		this.isloadPic = isloadPic;
	}

	public String getCity() {
		return city;
	}
	
	public String getProv() {
		return province;
	}
	
	public void setCity(String val) {
		this.city = val;
	}
	
	public void setProv(String val) {
		this.province = val;
	}
	
	
	
	public boolean isloadPic(){
		return isloadPic;
	}
	
	public void setisloadPic(boolean val){
		isloadPic = val;
	}
	
}
