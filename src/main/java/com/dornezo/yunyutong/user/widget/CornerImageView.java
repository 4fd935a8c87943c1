/*
 * Draws an image clipped to a rounded rectangle whose corner radii come from layout attributes.
 * The constructor reads the radii once, and each draw rebuilds the clip path at the current view
 * size before the image is drawn inside it.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dornezo.yunyutong.user.R;

public final class CornerImageView extends AppCompatImageView {
    /**
     * Reused on every draw so that no path is allocated per frame. Its contents are rebuilt each
     * time.
     */
    public final Path path = new Path();
    public final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 3);
    public float topLeftRadius;
    public float topRightRadius;
    public float bottomLeftRadius;
    public float bottomRightRadius;

    public CornerImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        // Attribute indices: 0 bottom-left, 1 bottom-right, 2 all corners, 3 top-left, 4 top-right
        TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.CornerImageView, 0, 0);
        // getDimension returns pixels, and a missing attribute gives 0, which means a square
        // corner.
        float radius = arr.getDimension(2, 0);
        this.topLeftRadius = arr.getDimension(3, 0);
        this.topRightRadius = arr.getDimension(4, 0);
        this.bottomLeftRadius = arr.getDimension(0, 0);
        this.bottomRightRadius = arr.getDimension(1, 0);
        arr.recycle();
        // A positive uniform radius overrides the individual corner radii
        if (radius > 0) {
            this.topLeftRadius = radius;
            this.topRightRadius = radius;
            this.bottomLeftRadius = radius;
            this.bottomRightRadius = radius;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas != null) {
            canvas.setDrawFilter(this.drawFilter);
        }
        // Without the reset, each draw would add another rectangle to the path left over from the
        // previous frame.
        this.path.reset();
        // The radii array holds x,y pairs clockwise from top-left. For example, top-left 8 and the
        // others 0 on a 100x50 view rounds only the top-left corner.
        this.path.addRoundRect(0, 0, getWidth(), getHeight(), new float[]{this.topLeftRadius, this.topLeftRadius, this.topRightRadius, this.topRightRadius, this.bottomRightRadius, this.bottomRightRadius, this.bottomLeftRadius, this.bottomLeftRadius}, Path.Direction.CW);
        if (canvas != null) {
            // Clipping before super.onDraw keeps the image drawing inside the rounded shape.
            canvas.clipPath(this.path);
        }
        if (canvas != null) {
            canvas.setDrawFilter(null);
        }
        super.onDraw(canvas);
    }
}
