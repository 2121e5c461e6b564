/*
 * A ViewPager that, when a finger is lifted, drops focus from itself and hands focus to its parent
 * before the normal paging handling runs.
 */
package org.renralor.android.mixradio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager  extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Same as the base behavior.
        return super.onInterceptTouchEvent(ev);
    }
    
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP does this; the parent must be a ViewGroup or the cast throws.
		if(event.getAction()== MotionEvent.ACTION_UP) {
			clearFocus();
			((ViewGroup)getParent()).requestFocus();
		}
		return super.onTouchEvent(event);
	}
}
