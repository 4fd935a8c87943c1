/*
 * RecyclerView that takes over a gesture only when, between two consecutive touch events, the
 * vertical movement exceeds the horizontal movement.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 纵向滑动时拦截触摸事件的RecyclerView
 */
public class ExRecyclerView extends RecyclerView {
    public float lastX = 0f;
    public float lastY = 0f;

    public ExRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float curX = event.getX();
        float curY = event.getY();
        boolean intercept = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // DOWN still returns false but passes through super, so RecyclerView records the
                // initial touch it needs for its own scrolling.
                super.onInterceptTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                float diffX = curX - lastX;
                float diffY = curY - lastY;
                // The comparison is against the previous event, not the DOWN point, because lastX
                // and lastY are updated on every event; e.g. a step of 3px across and 8px down
                // intercepts.
                intercept = Math.abs(diffX) < Math.abs(diffY);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        lastX = curX;
        lastY = curY;
        return intercept;
    }

}
