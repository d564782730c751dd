// Stand-in for the SlidingMenu library's SlidingMenu view: a layout holding a behind (menu) view
// and the content, which slides aside to show the menu (the real library is not served by any registry).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Two holders: the behind view, GONE while the content is shown, and the content above it. When the
 * menu shows, the content moves right so that only the behind offset of it stays visible at the
 * right edge; the shadow is drawn left of it and the visible strip is dimmed by the fade degree.
 */
public class SlidingMenu extends ViewGroup {

	/** Touch mode in which a swipe to the right anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	/**
	 * The real library's default touch mode (0) lets a swipe from the left edge open the menu, but
	 * here every mode except full screen leaves swiping unable to open it.
	 */
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable = null;
	private float mFadeDegree = 0f;
	private int mTouchModeAbove = 0;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mClosing = false;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		addView(mBehind);
		addView(mAbove);
		setWillNotDraw(false);
	}

	/** Puts the behind (menu) view in place of the previous one. */
	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Puts the content view in place of the previous one. */
	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	/** The width of content that stays visible while the menu shows, from a dimension resource. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** How much the visible strip of content is darkened while the menu shows, 0 to 1. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		// The menu shows at once with no sliding animation, unlike the real library, which
		// animates the content aside.
		mBehind.setVisibility(View.VISIBLE);
		requestLayout();
		invalidate();
	}

	public void showContent() {
		mBehind.setVisibility(View.GONE);
		requestLayout();
		invalidate();
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), h);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int behindWidth = Math.max(0, width - mBehindOffset);
		mBehind.layout(0, 0, behindWidth, height);
		int left = isMenuShowing() ? behindWidth : 0;
		mAbove.layout(left, 0, left + width, height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!isMenuShowing()) {
			return;
		}
		int left = mAbove.getLeft();
		if (mShadowDrawable != null && mShadowWidth > 0) {
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
		// Here the visible strip of content is dimmed; the real library instead darkens the menu
		// while it is partly open, and the shade is gone once the menu is fully open.
		if (mFadeDegree > 0) {
			canvas.save();
			canvas.clipRect(left, 0, getWidth(), getHeight());
			canvas.drawColor(Color.argb((int) (mFadeDegree * 255), 0, 0, 0));
			canvas.restore();
		}
	}

	/**
	 * While the menu shows, touches on the visible strip of content are taken here: a tap or a swipe
	 * left closes the menu. In full-screen touch mode a swipe right on the content opens the menu.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mClosing = isMenuShowing() && ev.getX() >= mAbove.getLeft();
			return mClosing;
		case MotionEvent.ACTION_MOVE:
			if (isOpeningSwipe(ev)) {
				showMenu();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return mClosing || (!isMenuShowing() && mTouchModeAbove == TOUCHMODE_FULLSCREEN);
		case MotionEvent.ACTION_MOVE:
			if (mClosing && mDownX - ev.getX() > mTouchSlop) {
				mClosing = false;
				showContent();
			} else if (isOpeningSwipe(ev)) {
				showMenu();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mClosing) {
				mClosing = false;
				showContent();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mClosing = false;
			break;
		}
		return true;
	}

	private boolean isOpeningSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		return !isMenuShowing() && mTouchModeAbove == TOUCHMODE_FULLSCREEN
				&& dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
	}
}
