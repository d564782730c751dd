// Stand-in for the SlidingMenu library's SlidingFragmentActivity: an ActionBarSherlock fragment
// activity whose content sits in a SlidingMenu over a behind (menu) view (the real library is not
// served by any registry).
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * setBehindContentView takes the content view (set before it with setContentView) out of the window,
 * puts it and the behind view into the SlidingMenu and puts the SlidingMenu in its place, so the
 * views of both are in the window at once (fragments can be put into either). With the sliding
 * action bar enabled the whole window content, action bar included, slides; otherwise only the
 * content below the action bar does.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled = false;
	// The view moved into the SlidingMenu, and where it came from.
	private View mMovedView = null;
	private ViewGroup mHost = null;
	private int mHostIndex;
	private ViewGroup.LayoutParams mMovedParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
		// The views are moved at once, so setContentView must come first. The real activity moves
		// them in onPostCreate and throws there if no behind view was set in onCreate.
		if (mMovedView == null) {
			attachSlidingMenu();
		}
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Whether the action bar slides with the content. */
	public void setSlidingActionBarEnabled(boolean enabled) {
		if (enabled == mSlidingActionBarEnabled) {
			return;
		}
		mSlidingActionBarEnabled = enabled;
		// Here the views can be wrapped again at any time. The real activity throws if this is
		// called after onPostCreate.
		if (mMovedView != null) {
			detachSlidingMenu();
			attachSlidingMenu();
		}
	}

	/** Shows the behind view if the content is shown, the content otherwise. */
	public void toggle() {
		mSlidingMenu.toggle();
	}

	private void attachSlidingMenu() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		if (mSlidingActionBarEnabled) {
			// The window's top view that holds the content (and the action bar beside it).
			View moved = content;
			while (moved.getParent() != getWindow().getDecorView()) {
				moved = (View) moved.getParent();
			}
			mMovedView = moved;
		} else {
			mMovedView = content.getChildAt(0);
		}
		mHost = (ViewGroup) mMovedView.getParent();
		mHostIndex = mHost.indexOfChild(mMovedView);
		mMovedParams = mMovedView.getLayoutParams();
		mHost.removeView(mMovedView);
		mSlidingMenu.setContent(mMovedView);
		mHost.addView(mSlidingMenu, mHostIndex, mMovedParams);
	}

	private void detachSlidingMenu() {
		mHost.removeView(mSlidingMenu);
		((ViewGroup) mMovedView.getParent()).removeView(mMovedView);
		mHost.addView(mMovedView, mHostIndex, mMovedParams);
		mMovedView = null;
	}
}
