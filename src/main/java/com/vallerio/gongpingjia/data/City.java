/*
 * A city with its name, province and a pinyin spelling computed once in the constructor;
 * firstLetter is the spelling's first character in upper case. The constructor throws if the
 * spelling comes back empty, since charAt(0) then has no character.
 */
package com.vallerio.gongpingjia.data;

import com.vallerio.gongpingjia.utility.PinYinHanZiConvert;

public class City {
	
	private String name;
	private String province;
	private String pinyin;
	private char firstLetter;

	private PinYinHanZiConvert convert=new PinYinHanZiConvert();
	public City(String name,String province) {

		this.name = name;
		this.province=province;
		this.pinyin = convert.getSpelling(name);
		this.firstLetter = pinyin.toUpperCase().charAt(0);
	}

	public String getName() {
		return name;
	}
	
	public String getProvince(){
		return province;
	}

	public String getPinyin() {
		return this.pinyin;
	}

	public char getFirstLetter() {
		return this.firstLetter;
	}

}
