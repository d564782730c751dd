/*
 * Creates an indeterminate ProgressDialog with a given or default message that a tap outside the
 * dialog does not dismiss.
 */
package com.vallerio.gongpingjia.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中的模态进度框，点击框外不会关闭。
 */
public class LoadingDialog extends ProgressDialog {
	private static final String DEFAULT_MESSAGE = "正在加载...";

	public LoadingDialog(Context context) {
		this(context, DEFAULT_MESSAGE);
	}

	public LoadingDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setIndeterminate(true);
		setCanceledOnTouchOutside(false);
	}
}
