/*
 * Darkens the whole view with a translucent fill and, once a rectangle is set, punches a
 * rounded-corner hole of that size through the fill so the content underneath shows. setRect and
 * setRectPadded store the rectangle and request a redraw, and onDraw paints the overlay and then
 * clears the hole.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class IndexBackgroundView extends View {

    public Rect rect;
    public Paint paint;

    public IndexBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.black_trans70));
    }

    public void setRect(Rect rect) {
        setRectPadded(rect, 0);
    }

    /**
     * The caller's Rect is changed in place and kept by reference, and the padding is added as
     * given, in the Rect's own units. For example, (10,10,50,50) with dp 4 becomes (6,6,54,54).
     */
    public final void setRectPadded(Rect rect, int dp) {
        rect.left = rect.left - dp;
        rect.top = rect.top - dp;
        rect.right += dp;
        rect.bottom += dp;
        this.rect = rect;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getRight(), getBottom(), paint);
        if (rect != null) {
            // CLEAR erases every pixel under the rounded rectangle, which cuts the hole. Resetting
            // the xfermode afterwards matters because the paint is shared, and the next frame's
            // full-size fill would otherwise clear too.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            RectF rectF = new RectF(rect);
            canvas.drawRoundRect(rectF,
                    AppUtils.dpToPx(getContext(), 5),
                    AppUtils.dpToPx(getContext(), 5),
                    paint);
            paint.setXfermode(null);
        }
    }
}
