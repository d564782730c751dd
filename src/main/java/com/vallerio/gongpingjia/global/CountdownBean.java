/*
 * Holds the state for one countdown display: the TextView and the two ImageViews it updates, plus
 * strings for start time, current time, phone, deal price and condition, and a numeric type. Every
 * method is a plain getter or setter that does no checking or conversion. The string fields start
 * as empty strings and type starts at 0.
 */
package com.vallerio.gongpingjia.global;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 倒计时处理的Model对象
 */
public class CountdownBean {
	
	TextView timeTv;
	ImageView timeIv,statusIv;
	int type =0;
	/**
	 * longTime and miao are boxed Long with no initial value, so their getters return null until a
	 * setter has run; unboxing them before then throws.
	 */
	Long longTime;
	String startTime="";
	String nowTime="";
	String phone="";
	String dealPrice="";
	String condition="";
	Long miao;

	
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public Long getMiao() {
		return miao;
	}
	public void setMiao(Long miao) {
		this.miao = miao;
	}
	public TextView getTimeTv() {
		return timeTv;
	}
	public void setTimeTv(TextView timeTv) {
		this.timeTv = timeTv;
	}
	public ImageView getTimeIv() {
		return timeIv;
	}
	public void setTimeIv(ImageView timeIv) {
		this.timeIv = timeIv;
	}

	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getNowTime() {
		return nowTime;
	}
	public void setNowTime(String nowTime) {
		this.nowTime = nowTime;
	}
	public Long getLongTime() {
		return longTime;
	}
	public void setLongTime(Long longTime) {
		this.longTime = longTime;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getDealPrice() {
		return dealPrice;
	}
	public void setDealPrice(String dealPrice) {
		this.dealPrice = dealPrice;
	}
	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public ImageView getStatusIv() {
		return statusIv;
	}
	public void setStatusIv(ImageView statusIv) {
		this.statusIv = statusIv;
	}
	
	

}
