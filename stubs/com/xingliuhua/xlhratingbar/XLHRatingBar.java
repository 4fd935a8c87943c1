// Stand-in for XLHRatingBar (xingliuhua, not served by a registry): a row of five stars; touching or dragging
// across the row sets the rating to the whole number of stars up to the finger.
package com.xingliuhua.xlhratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class XLHRatingBar extends View {

    private static final int STAR_COUNT = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;

    public XLHRatingBar(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library's view, this constructor reads none of its custom XML attributes, so the
     * star count stays at five and the rating starts at zero.
     */
    public XLHRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getRating() {
        return rating;
    }

    private float starSize() {
        return Math.min((float) (getWidth() - getPaddingLeft() - getPaddingRight()) / STAR_COUNT,
                getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STAR_COUNT + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = starSize();
        if (size <= 0) {
            return;
        }
        float outer = size * 0.45f, inner = outer * 0.4f, cy = getPaddingTop() + size / 2;
        for (int i = 0; i < STAR_COUNT; i++) {
            float cx = getPaddingLeft() + size * (i + 0.5f);
            star.reset();
            for (int p = 0; p < 10; p++) {
                double angle = Math.PI * p / 5 - Math.PI / 2;
                float r = p % 2 == 0 ? outer : inner;
                float x = cx + (float) (r * Math.cos(angle)), y = cy + (float) (r * Math.sin(angle));
                if (p == 0) star.moveTo(x, y);
                else star.lineTo(x, y);
            }
            star.close();
            paint.setColor(i < rating ? Color.rgb(255, 180, 0) : Color.LTGRAY);
            canvas.drawPath(star, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float size = starSize();
        if (!isEnabled() || size <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float stars = (float) Math.ceil((event.getX() - getPaddingLeft()) / size);
            rating = Math.max(1f, Math.min(STAR_COUNT, stars));
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
        }
        return true;
    }
}
