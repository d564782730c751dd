/*
 * Holds a static helper that hides the soft keyboard through the activity's InputMethodManager.
 */
package com.vallerio.gongpingjia.utility;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

	/**
	 * 收起软键盘（v 为所在窗口中的任一视图，如被点击的按钮）。
	 */
	public static void autoCloseKeyboard(Activity a, View v) {
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view only supplies its window token; a null view or a missing input method service
		// makes the call do nothing.
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
