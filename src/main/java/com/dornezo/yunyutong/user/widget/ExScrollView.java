/*
 * A ScrollView that takes over a drag only when it moves more vertically than horizontally, so
 * horizontal drags stay with children such as a ViewPager. It reports every scroll position change
 * to an optional listener. lastX and lastY hold the previous touch point between intercept calls.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 内部解决和ViewPager的内容左右滚动的滑动冲突
 */
public class ExScrollView extends ScrollView {

	public float lastX = 0;
	public float lastY = 0;
	public ScrollViewListener scrollListener = null;
	
	public ExScrollView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isIntercept = true;
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// Passed on so ScrollView records the gesture start it needs for its own
				// scrolling; the down itself is never intercepted.
				super.onInterceptTouchEvent(ev);
				isIntercept = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Deltas are measured from the previous event, not the down point. A tie, such as
				// dx = dy = 3 or no movement at all, is left to the children.
				float dx = x - lastX;
				float dy = y - lastY;
				// 只拦截以纵向为主的滑动
				if (!(Math.abs(dx) < Math.abs(dy)))
					isIntercept = false;
				break;
			case MotionEvent.ACTION_UP:
				isIntercept = false;
				break;
			default:
				isIntercept = false;
				break;
		}

		lastX = x;
		lastY = y;
		return isIntercept;
	}
	
	@Override  
    public final void onScrollChanged(int x, int y, int oldx, int oldy) {  
        super.onScrollChanged(x, y, oldx, oldy);  
        if (null != scrollListener)
            scrollListener.onScrollChanged(this, x, y, oldx, oldy);
    }  
	public void setScrollViewListener(ScrollViewListener scrollListener)
	{
		this.scrollListener = scrollListener;
	}  
	public interface ScrollViewListener { 
		void onScrollChanged(ExScrollView scrollView, int x, int y, int oldx, int oldy);
	}
}
