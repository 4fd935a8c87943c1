/*
 * A ViewPager whose swipe paging is turned off by setNoScroll(true). Both interception and touch
 * handling then return false, so children and the parent receive the touches.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager  extends ViewPager {
    public boolean noScroll = false;
    public NoScrollViewPager(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }


    public void setNoScroll(boolean noScroll){
        this.noScroll = noScroll;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent v) {
        if (noScroll)
            return false;
        else
            return super.onTouchEvent(v);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

}
