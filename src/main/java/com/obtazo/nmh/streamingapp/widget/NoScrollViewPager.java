package com.obtazo.nmh.streamingapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipe paging can be switched off. Pages can still be changed in code with
 * setCurrentItem while swiping is off.
 */
public class NoScrollViewPager extends ViewPager {

    /**
     * Swiping is on by default.
     */
    private boolean noScroll = false;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        // Takes effect from the next touch event, even in the middle of a gesture.
        this.noScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off the touches go straight to the page, so its own lists still scroll.
        if (noScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll) {
            // Not consuming the touch lets it pass to the views behind, so no page drag can begin.
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
