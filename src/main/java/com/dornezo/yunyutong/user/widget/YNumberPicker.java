package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * NumberPicker whose two selection dividers can be coloured.
 */
public class YNumberPicker extends NumberPicker {

    private Paint dividerPaint;

    public YNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDividerColor(int color) {
        dividerPaint = new Paint();
        dividerPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dividerPaint == null) {
            return;
        }
        // Drawn over NumberPicker's own dividers, in the same place: 2dp lines around a 48dp slot
        // in the middle.
        float density = getResources().getDisplayMetrics().density;
        float top = (getHeight() - 48 * density) / 2;
        float bottom = top + 48 * density;
        canvas.drawRect(0, top - 2 * density, getWidth(), top, dividerPaint);
        canvas.drawRect(0, bottom, getWidth(), bottom + 2 * density, dividerPaint);
    }
}
