package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * List row that slides left to reveal a menu (e.g. a delete button). The first child is the row's
 * content and fills it; the second child is the menu, waiting just right of the content.
 */
public class SwipeDragLayout extends FrameLayout {

    private final int touchSlop;
    private final Scroller scroller;
    private boolean swipeEnable = true;
    private boolean dragging;
    private float downX, downY;
    private int downScrollX;

    public SwipeDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    /**
     * Switching swipe off also closes an open row.
     */
    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            scroller.forceFinished(true);
            scrollTo(0, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View content = getChildAt(0);
        View menu = getChildAt(1);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        // The menu is vertically centred in the row.
        int menuTop = (bottom - top - menu.getMeasuredHeight()) / 2;
        menu.layout(content.getMeasuredWidth(), menuTop,
                content.getMeasuredWidth() + menu.getMeasuredWidth(), menuTop + menu.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkDrag(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && checkDrag(event)) {
                    // A swipe is not a tap: drop the press so that no click follows.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    int menuWidth = getChildAt(1).getWidth();
                    int x = downScrollX + (int) (downX - event.getX());
                    scrollTo(Math.max(0, Math.min(x, menuWidth)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Let go past half the menu it opens fully, otherwise it closes.
                    int menuWidth = getChildAt(1).getWidth();
                    int target = getScrollX() > menuWidth / 2 ? menuWidth : 0;
                    scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
                    postInvalidateOnAnimation();
                    return true;
                }
                break;
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    private void startTouch(MotionEvent event) {
        scroller.forceFinished(true);
        downX = event.getX();
        downY = event.getY();
        downScrollX = getScrollX();
        dragging = false;
    }

    /**
     * A mostly horizontal move past the touch slop starts a drag, which the list then leaves alone.
     */
    private boolean checkDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        if (swipeEnable && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }
}
