/*
 * Makes a frame follow the finger. A press records the view's position and the raw pointer
 * position. A move past the system touch slop turns the gesture into a drag that places the view
 * at its start position plus the pointer's travel. Ending a drag animates the view to the parent's
 * nearer side. onRemove lets the package's owner report removal to the same listener that receives
 * clicks.
 */
package com.dornezo.yunyutong.user.ui.floatingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 可拖动的悬浮窗：松手后贴到父布局较近的左边或右边；没有拖动的一次按下抬起算点击。
 */
public class FloatingMagnetView extends FrameLayout {

    private final int mTouchSlop;
    private MagnetViewListener mMagnetViewListener;
    private float mDownX, mDownY, mDownRawX, mDownRawY;
    private boolean mDragging;

    public FloatingMagnetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slop is scaled for screen density; moves within it leave the gesture as a possible
        // click.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setMagnetViewListener(MagnetViewListener magnetViewListener) {
        mMagnetViewListener = magnetViewListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = getX();
                mDownY = getY();
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // Once mDragging is set the slop is no longer checked, so even tiny moves follow
                // the finger. With a slop of 8, a move of (6,6) has length 8.49 and starts the
                // drag.
                if (mDragging || Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                    // Positions are the start position plus total travel rather than summed per
                    // event, so skipped move events cause no drift.
                    setX(mDownX + dx);
                    setY(mDownY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    moveToEdge();
                } else if (mMagnetViewListener != null) {
                    mMagnetViewListener.onClick(this);
                }
                break;
            // A cancelled gesture never counts as a click, but a drag that was under way still
            // snaps to an edge.
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    moveToEdge();
                }
                break;
        }
        // Every event is consumed, including ACTION_DOWN, which is what makes the view receive the
        // later move and up events.
        return true;
    }

    public void moveToEdge() {
        View parent = (View) getParent();
        if (parent == null) {
            return;
        }
        // The view's centre picks the side. With a parent 1080 wide and a view 200 wide at x 500,
        // the centre 600 is not below 540, so x becomes 880.
        float x = getX() + getWidth() / 2f < parent.getWidth() / 2f ? 0 : parent.getWidth() - getWidth();
        // y is clamped into 0 to parentHeight minus viewHeight; a view taller than its parent gets
        // 0.
        float y = Math.max(0, Math.min(getY(), parent.getHeight() - getHeight()));
        animate().x(x).y(y).setDuration(300).start();
    }

    void onRemove() {
        if (mMagnetViewListener != null) {
            mMagnetViewListener.onRemove(this);
        }
    }
}
