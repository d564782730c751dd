/*
 * Builds a DatePickerDialog from a start date, optional earliest and latest dates, and a title.
 * The static helpers split the start Calendar into the year, month and day that the super
 * constructor needs, and fall back to the current date when it is null.
 */
package com.vallerio.gongpingjia.utility;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * 可限定最早、最晚日期并带标题的日期选择框。
 */
public class kZDatePickerDialog extends DatePickerDialog {

	/**
	 * current 为初始日期（null 时为今天）；min、max 不为 null 时限定可选范围；title 为标题。
	 */
	public kZDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, Calendar current, Calendar min,
			Calendar max, String title) {
		// Calendar.MONTH is 0-based, which is the form DatePickerDialog expects, so it is passed
		// unchanged.
		super(context, listener, year(current), month(current), day(current));
		DatePicker picker = getDatePicker();
		// The bounds are set on the picker after construction, as epoch milliseconds.
		if (min != null) {
			picker.setMinDate(min.getTimeInMillis());
		}
		if (max != null) {
			picker.setMaxDate(max.getTimeInMillis());
		}
		setTitle(title);
	}

	private static Calendar orNow(Calendar c) {
		return c != null ? c : Calendar.getInstance();
	}

	private static int year(Calendar c) {
		return orNow(c).get(Calendar.YEAR);
	}

	private static int month(Calendar c) {
		return orNow(c).get(Calendar.MONTH);
	}

	private static int day(Calendar c) {
		return orNow(c).get(Calendar.DAY_OF_MONTH);
	}
}
