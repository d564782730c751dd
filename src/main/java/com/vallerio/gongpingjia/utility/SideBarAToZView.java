/*
 * Draws the letters A to Z stacked in equal-height cells and turns touches into letter changes.
 * onTouchEvent maps the finger's y position to a cell, stores it in mChoose and calls the
 * listener. onDraw reads mChoose to tint the whole bar and to highlight and embolden that letter.
 * Lifting or cancelling the touch clears the choice and redraws the bar plain.
 */
package com.vallerio.gongpingjia.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖排的 A-Z 字母索引条，手指按下或滑过某个字母时通知 OnTouchingLetterChangedListener。
 */
public class SideBarAToZView extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private static final int TEXT_COLOR = Color.parseColor("#666666");
	private static final int SELECTED_COLOR = Color.parseColor("#1E88E5");
	private static final int TOUCHED_BG_COLOR = Color.parseColor("#33000000");

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index into LETTERS of the letter under the finger, or -1 when none is touched; only
	 * onTouchEvent changes it.
	 */
	private int mChoose = -1;

	public SideBarAToZView(Context context) {
		super(context);
	}

	public SideBarAToZView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		if (mChoose >= 0) {
			canvas.drawColor(TOUCHED_BG_COLOR);
		}
		float cell = (float) height / LETTERS.length;
		// The text must fit both the cell and the width. For a bar 520 px tall and 30 px wide, the
		// cell is 20 and the size is min(16, 21) = 16.
		mPaint.setTextSize(Math.min(cell * 0.8f, width * 0.7f));
		mPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? SELECTED_COLOR : TEXT_COLOR);
			mPaint.setFakeBoldText(i == mChoose);
			// ascent is negative, so subtracting half the sum of ascent and descent moves the
			// baseline down and centres the glyphs vertically in cell i.
			float baseline = cell * i + cell / 2 - (fm.ascent + fm.descent) / 2;
			canvas.drawText(LETTERS[i], width / 2f, baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			invalidate();
			// Every event is consumed, including the first DOWN, so the bar goes on receiving the
			// MOVE events of the same gesture.
			return true;
		}
		if (getHeight() <= 0) {
			return true;
		}
		// A touch at y 130 on a 520-px bar gives 130 / 520 * 26 = 6.5, cut to 6, the letter G. A y
		// slightly above the top still truncates to 0.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// The listener fires only when the finger enters a different letter, not on every MOVE
		// within the same cell.
		if (index >= 0 && index < LETTERS.length && index != mChoose) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
			invalidate();
		}
		return true;
	}
}
