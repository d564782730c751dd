/*
 * Builds a centred toast from the tips_toast layout. makeText inflates the layout, keeps its icon
 * and text views in fields and sets it as the toast's view, and setIcon and setText then change
 * those views.
 */
package com.vallerio.gongpingjia.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;

/**
 * 带图标的提示 Toast（布局 tips_toast：图标 + 文字）。
 */
public class TipsToast extends Toast {
	private ImageView mIcon;
	private TextView mText;

	public TipsToast(Context context) {
		super(context);
	}

	public static TipsToast makeText(Context c, CharSequence text, int duration) {
		TipsToast toast = new TipsToast(c);
		View view = LayoutInflater.from(c).inflate(R.layout.tips_toast, null);
		// Only toasts built by makeText get mIcon and mText. A TipsToast made with the public
		// constructor alone has neither, so setIcon and setText need makeText first.
		toast.mIcon = (ImageView) view.findViewById(R.id.tips_toast_icon);
		toast.mText = (TextView) view.findViewById(R.id.tips_toast_text);
		toast.mText.setText(text);
		toast.setView(view);
		// Gravity CENTER with zero offsets puts the toast in the middle of the screen.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		return toast;
	}

	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
	}

	/**
	 * 更新提示文字（Toast 自带的 setText 只适用于 Toast.makeText 建的视图）。
	 */
	@Override
	public void setText(CharSequence s) {
		mText.setText(s);
	}
}
