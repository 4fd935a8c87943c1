// Stand-in for MPAndroidChart's PieChart (not served by a registry): draws one slice per entry, its angle
// proportional to the entry's share of the total, in the data set's colours, with optional hole, entry labels
// and values (percentages if asked) inside or outside the slices; turns by drag, highlights a slice per tap.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private boolean mUsePercentValues;
    private boolean mDrawHole = true;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private boolean mDrawEntryLabels = true;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = Utils.convertDpToPixel(13f);
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private final float mSelectionShift = Utils.convertDpToPixel(12f);
    private float mCenterX, mCenterY, mRadius;
    private float mDownX, mDownY, mLastAngle;
    private long mLastTime;
    /** Degrees per millisecond of the running fling. */
    private float mVelocity;
    private boolean mMoved;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** true: values are drawn as percent of the total. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    /** in percent of the radius */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    /** in percent of the radius */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    /** size in dp */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = Utils.convertDpToPixel(size);
    }

    /** Angle in degrees, clockwise from 3 o'clock, where the first slice starts. */
    public void setRotationAngle(float angle) {
        mRotationAngle = (angle % 360f + 360f) % 360f;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    private static float value(PieEntry e) {
        return Float.isNaN(e.getValue()) ? 0f : Math.abs(e.getValue());
    }

    private float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += value(set.getEntryForIndex(i));
        }
        return total;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            labels.add(set.getEntryForIndex(i).getLabel());
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        PieDataSet set = mData.getDataSet();
        boolean outside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float lines = outside ? set.getValueLinePart1Length() + set.getValueLinePart2Length() : 0f;
        mCenterX = content.centerX();
        mCenterY = content.centerY();
        mRadius = (Math.min(content.width(), content.height()) / 2 - mSelectionShift) / (1 + 0.15f * lines);
        float total = total(set);
        if (mRadius <= 0 || total <= 0) {
            return;
        }
        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.FILL);
        float angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = value(set.getEntryForIndex(i)) / total * 360f;
            if (sweep > 0) {
                float r = mRadius + (isHighlighted(0, i) ? mSelectionShift : 0f);
                float gap = set.getEntryCount() > 1 ? (float) Math.toDegrees(set.getSliceSpace() / r) : 0f;
                mPaint.setColor(set.getColor(i));
                RectF oval = new RectF(mCenterX - r, mCenterY - r, mCenterX + r, mCenterY + r);
                canvas.drawArc(oval, angle + gap / 2, Math.max(0.1f, sweep - gap), true, mPaint);
            }
            angle += sweep;
        }
        // No centre text is drawn in the hole in this stub, unlike MPAndroidChart's PieChart,
        // which can draw a centre text there.
        if (mDrawHole) {
            mPaint.setColor(mTransparentCircleColor);
            mPaint.setAlpha(mTransparentCircleAlpha);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * mTransparentCircleRadiusPercent / 100f, mPaint);
            // The hole is always white here, since the stub has no setter for its colour, whereas
            // MPAndroidChart lets the hole colour be set, with white as the default.
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * mHoleRadiusPercent / 100f, mPaint);
        }
        angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = value(e) / total * 360f;
            double mid = Math.toRadians(angle + sweep / 2);
            angle += sweep;
            String label = mDrawEntryLabels && e.getLabel() != null ? e.getLabel() : null;
            String text = set.isDrawValuesEnabled()
                    ? (mUsePercentValues ? format(value(e) / total * 100f) + " %" : format(e.getValue())) : null;
            if (sweep <= 0 || (label == null && text == null)) continue;
            float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
            float tx, ty;
            if (outside) {
                float start = mRadius * set.getValueLinePart1OffsetPercentage() / 100f;
                float bend = mRadius * (1 + 0.15f * set.getValueLinePart1Length());
                float bx = mCenterX + cos * bend, by = mCenterY + sin * bend;
                tx = bx + Math.signum(cos) * mRadius * 0.15f * set.getValueLinePart2Length();
                ty = by;
                Path line = new Path();
                line.moveTo(mCenterX + cos * start, mCenterY + sin * start);
                line.lineTo(bx, by);
                line.lineTo(tx, ty);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
                mPaint.setColor(set.getValueLineColor());
                canvas.drawPath(line, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                tx += Math.signum(cos) * Utils.convertDpToPixel(2f);
            } else {
                float inner = mDrawHole ? mHoleRadiusPercent / 100f : 0f;
                float r = mRadius * (inner + (1 - inner) / 2) * (inner > 0 ? 1f : 1.2f);
                tx = mCenterX + cos * r;
                ty = mCenterY + sin * r;
                mPaint.setTextAlign(Paint.Align.CENTER);
            }
            if (label != null) {
                mPaint.setColor(mEntryLabelColor);
                mPaint.setTextSize(mEntryLabelTextSize);
                canvas.drawText(label, tx, text != null ? ty : ty + mEntryLabelTextSize / 3, mPaint);
                ty += mEntryLabelTextSize;
            }
            if (text != null) {
                // Values are always drawn in black here, whereas MPAndroidChart uses the data
                // set's value text colour.
                mPaint.setColor(Color.BLACK);
                mPaint.setTextSize(set.getValueTextSize());
                canvas.drawText(text, tx, label != null ? ty : ty + set.getValueTextSize() / 3, mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** Angle in degrees of view point (x, y) around the centre, clockwise from 3 o'clock. */
    private float angleOf(float x, float y) {
        return (float) ((Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX)) + 360) % 360);
    }

    private final Runnable mFling = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            setRotationAngle(mRotationAngle + mVelocity * (now - mLastTime));
            mLastTime = now;
            mVelocity *= mDragDecelerationFrictionCoef;
            invalidate();
            if (Math.abs(mVelocity) > 0.001f) {
                postOnAnimation(this);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        long now = System.currentTimeMillis();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mFling);
                mVelocity = 0f;
                mDownX = x;
                mDownY = y;
                mMoved = false;
                mLastAngle = angleOf(x, y);
                mLastTime = now;
                getParent().requestDisallowInterceptTouchEvent(mRotationEnabled);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - mDownX, y - mDownY) > Utils.convertDpToPixel(8f)) mMoved = true;
                if (mRotationEnabled && mMoved) {
                    float a = angleOf(x, y), delta = ((a - mLastAngle) % 360 + 540) % 360 - 180;
                    setRotationAngle(mRotationAngle + delta);
                    mVelocity = now > mLastTime ? delta / (now - mLastTime) : mVelocity;
                    mLastAngle = a;
                    mLastTime = now;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    if (mHighLightPerTapEnabled) tap(x, y);
                } else if (mRotationEnabled && mDragDecelerationFrictionCoef > 0 && mVelocity != 0) {
                    mLastTime = now;
                    postOnAnimation(mFling);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Highlights the tapped slice; tapping it again or outside the pie clears the highlight. */
    private void tap(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float total = total(set);
        int index = -1;
        if (Math.hypot(x - mCenterX, y - mCenterY) <= mRadius && total > 0) {
            float a = ((angleOf(x, y) - mRotationAngle) % 360 + 360) % 360, start = 0;
            for (int i = 0; i < set.getEntryCount() && index < 0; i++) {
                start += value(set.getEntryForIndex(i)) / total * 360f;
                if (a < start) index = i;
            }
        }
        highlightValues(index < 0 || isHighlighted(0, index) ? null : new Highlight[]{new Highlight(index, 0)});
    }
}
