/*
 * Converts dp to pixels, rounding to nearest: 15 dp at density 1.5 gives 23.
 */
package com.vallerio.gongpingjia.utility;

import android.content.Context;

public class DhUtil {

	/**
	 * dp 转为像素。
	 */
	public static int dip2px(Context c, int dp) {
		float density = c.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
