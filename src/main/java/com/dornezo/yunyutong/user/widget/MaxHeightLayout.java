/*
 * Constrains a ConstraintLayout's height to at most maxHeight by rewriting the height spec before
 * normal measuring.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class MaxHeightLayout extends ConstraintLayout {
    public MaxHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int maxHeight;

    @Override
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced, not combined with this cap, and the cap stays 0
        // until setMaxHeight is called.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
