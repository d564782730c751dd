/*
 * Process-wide holder of an image scale factor, 1 by default, reached through the static instance
 * that getInstance returns.
 */
package com.vallerio.gongpingjia.cc;

public class Global {
	int imageScale;

	static Global mySelf = new Global();

	public Global() {
		imageScale = 1;
	}

	public int getImageScale() {
		return imageScale;
	}

	public void setImageScale(int imageScale) {
		this.imageScale = imageScale;
	}

	public static Global getInstance() {
		return mySelf;
	}
}
