/*
 * Plain name and value pair with public fields, which can also be built empty and filled later.
 */
package com.vallerio.gongpingjia.data;

public class KCookie {	
	public String name;
	public String value;

	public KCookie() {
	}

	public KCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}	
}
