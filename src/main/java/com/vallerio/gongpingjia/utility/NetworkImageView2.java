/*
 * Subclasses Volley's NetworkImageView and adds no behaviour. The three constructors pass straight
 * through, so the view can be created from code or inflated from a layout.
 */
package com.vallerio.gongpingjia.utility;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley 的 NetworkImageView，供布局中使用。
 */
public class NetworkImageView2 extends NetworkImageView {

	public NetworkImageView2(Context context) {
		super(context);
	}

	public NetworkImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
