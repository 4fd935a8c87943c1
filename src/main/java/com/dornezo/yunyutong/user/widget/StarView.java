/*
 * Shows a horizontal row of identical star images whose number is set at runtime.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class StarView extends LinearLayout {

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(HORIZONTAL);
    }

    /**
     * Rebuilds the row from scratch, so repeated calls never add up. A count of 0 or less leaves
     * it empty, and only stars after the first get the 3.5dp gap.
     */
    public void setCount(int count) {
        removeAllViews();
        for (int n = 0; n < count; n++) {
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.svg_star);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (n != 0) {//不是第一个View均设置左外边距
                params.leftMargin = AppUtils.dpToPx(getContext(), 3.5f);
            }
            addView(iv, params);
        }
    }
}
