/*
 * A RecyclerView that measures at its full content height and can have its own touch handling
 * switched off.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class NoScrollRecyclerView extends RecyclerView {
    public NoScrollRecyclerView(Context context) {
        super(context);
    }

    public NoScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Measure to the full content height
        heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }

    public boolean touchEnabled = true;

    public void setTouchEnable(boolean enable) {
        this.touchEnabled = enable;
    }

    /**
     * When touch is disabled the event goes unconsumed and passes up to the parent. Only
     * onTouchEvent is gated, so interception still runs.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }
}
