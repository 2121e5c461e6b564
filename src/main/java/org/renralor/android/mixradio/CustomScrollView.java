package org.renralor.android.mixradio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that intercepts a touch stream only for mostly vertical drags. Horizontal drags are
 * left to child views.
 */
public class CustomScrollView extends ScrollView {
	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;
	
	public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Create a new gesture detector with our own custom listener
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        
        // Set the scroll fading edge to 0
        setFadingEdgeLength(0);
    }
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Have the gesture detector look at the motion event and determine
        // if the scrolling is true or not
        boolean yScroll = mGestureDetector.onTouchEvent(ev);
        // The super call always runs, so the scroll view keeps its own drag tracking even when
        // this returns false.
        boolean intercept = super.onInterceptTouchEvent(ev);
        // Compute if the user is scrolling up and down or left and right
        return (intercept && yScroll);
    }
	
	/**
	 * A vertical gesture needs |dy| > |dx|. An exact diagonal, e.g. dx=10 and dy=10, counts as not
	 * vertical.
	 */
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2,
	            float distanceX, float distanceY) {
	        // Return true if the user is scrolling the screen up/down
	        return Math.abs(distanceY) > Math.abs(distanceX);
	    }
	}
}
