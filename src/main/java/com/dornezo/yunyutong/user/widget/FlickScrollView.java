/*
 * A ScrollView that takes a gesture for itself once the finger has moved vertically by more than
 * the system touch slop since the down event. Otherwise, ScrollView's own intercept rule decides.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * 内部解决和ViewPager的内容上下滚动的滑动冲突
 */
public class FlickScrollView extends ScrollView {
    //上次纪录的Y
    public int lastY;

    public int touchSlop;

    public FlickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // 如果返回True，表示要中断，会把此事件交给onTouchEvent处理
        // 返回False，会将事件传递给子控件的onInterceptTouchEvent处理
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ev.getRawX();
                // Raw screen Y is used, so the start point does not shift when the view scrolls.
                // It is kept until the next down, so the slop is measured from the gesture start.
                lastY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs((int) ev.getRawY() - lastY) > touchSlop) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
