/*
 * A ScrollView that stops intercepting a touch gesture once it turns mostly horizontal, leaving
 * those events to child views. The canScroll flag is shared: onInterceptTouchEvent resets it on
 * ACTION_UP, and the gesture listener may clear it mid-gesture.
 */
package com.vallerio.gongpingjia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewOvewrite extends ScrollView{

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;
    /**
     * Stays false from the first horizontal scroll step until the finger lifts.
     */
    private boolean canScroll = true;

    public ScrollViewOvewrite(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(new YScrollDetector());
    }

	@Override

	public boolean onInterceptTouchEvent(MotionEvent ev) {
    	
    	if(ev.getAction() == MotionEvent.ACTION_UP){
    		
    		canScroll = true;
    	}

		// The && short-circuits, so the detector only sees events the ScrollView itself would
		// intercept, and both must agree before interception happens.
		return  super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
	}



    // Return false if we're scrolling in the x direction
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	
        	if(canScroll){
        		
        		// With distanceX 10 and distanceY 4 the step counts as horizontal. canScroll
        		// becomes false, and later vertical steps cannot restore it before ACTION_UP.
        		if(Math.abs (distanceY) >= Math.abs (distanceX)){
					
					canScroll = true;
					
				}else{
					
					canScroll = false;
					
				}
        		
        	}
        	
            return canScroll;
        }
    }

	
}
