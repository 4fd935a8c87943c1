// Stand-in for MPAndroidChart's LineChart (not served by a registry): draws the x axis and the left/right y axes
// with grid lines and labels (through their ValueFormatter), then one line per data set in its colour, with
// circles and values; can be dragged and pinch-zoomed.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineChart extends Chart<LineData> {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground;
    private boolean mDrawBorders;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    /** Zoom factors and pan in pixels (0 or negative) of the plotted area. */
    private float mScaleX = 1f, mScaleY = 1f, mTransX, mTransY;
    private RectF mContent = new RectF();
    private float mLastX, mLastY;
    private ScaleGestureDetector mScaleDetector;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /** true: pinching scales both axes alike; false: each axis by the fingers' spread along it. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /** Multiplies the zoom by scaleX/scaleY, keeping the point at view pixel (x, y) in place. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        float px = x - mContent.left, py = y - mContent.top;
        mTransX = px - (px - mTransX) * scaleX;
        mTransY = py - (py - mTransY) * scaleY;
        mScaleX = Math.max(1f, mScaleX * scaleX);
        mScaleY = Math.max(1f, mScaleY * scaleY);
        clampPan();
        invalidate();
    }

    private void clampPan() {
        mTransX = Math.min(0f, Math.max(mTransX, mContent.width() * (1 - mScaleX)));
        mTransY = Math.min(0f, Math.max(mTransY, mContent.height() * (1 - mScaleY)));
    }

    private float toX(float value) {
        return mContent.left + mTransX + (value - mXAxis.getAxisMinimum())
                / (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) * mContent.width() * mScaleX;
    }

    private float toY(float value) {
        return mContent.top + mTransY + (mAxisLeft.getAxisMaximum() - value)
                / (mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum()) * mContent.height() * mScaleY;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (ILineDataSet set : mData.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor(0));
        }
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            minX = minY = 0f;
            maxX = maxY = 1f;
        }
        mXAxis.calculate(minX, maxX);
        mAxisLeft.calculate(minY, maxY);
        // Both y axes get the range of all entries, and toY places every line by the left axis
        // only, whereas MPAndroidChart scales each data set by the axis it depends on and gives
        // the right axis its own range.
        mAxisRight.calculate(minY, maxY);

        // room for the labels of the enabled axes
        mContent = new RectF(area);
        mPaint.setTextSize(mAxisLeft.getTextSize());
        if (mAxisLeft.isEnabled()) mContent.left += labelWidth(mAxisLeft) + mAxisLeft.getXOffset();
        if (mAxisRight.isEnabled()) mContent.right -= labelWidth(mAxisRight) + mAxisRight.getXOffset();
        if (mXAxis.isEnabled()) {
            float h = mXAxis.getTextSize() + mXAxis.getYOffset();
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) mContent.bottom -= h;
            else mContent.top += h;
            // half a label of room where the first and last labels would stick out
            if (!mAxisLeft.isEnabled()) mContent.left += mXAxis.getTextSize();
            if (!mAxisRight.isEnabled()) mContent.right -= mXAxis.getTextSize();
        }
        if (mAxisLeft.isEnabled() || mAxisRight.isEnabled()) {
            mContent.inset(0, mAxisLeft.getTextSize() / 2);
        }
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        clampPan();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(mContent, mPaint);
        }
        canvas.save();
        canvas.clipRect(mContent);
        List<ILineDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            drawDataSet(canvas, sets.get(i), i);
        }
        canvas.restore();
    }

    private float labelWidth(YAxis axis) {
        float w = 0;
        for (float v : axis.getLabelValues()) {
            w = Math.max(w, mPaint.measureText(axis.getFormattedLabel(v)));
        }
        return w;
    }

    private void gridPaint(AxisBase axis) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mPaint.setColor(axis.getGridColor());
        mPaint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void drawText(Canvas canvas, AxisBase axis, String text, float x, float y, Paint.Align align) {
        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(axis.getTextColor());
        mPaint.setTextSize(axis.getTextSize());
        mPaint.setTextAlign(align);
        canvas.drawText(text, x, y, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float edge = bottom ? mContent.bottom : mContent.top;
        for (float v : mXAxis.getLabelValues()) {
            float x = toX(v);
            if (x < mContent.left - 1 || x > mContent.right + 1) continue;
            if (mXAxis.isDrawGridLinesEnabled()) {
                gridPaint(mXAxis);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
            float y = bottom ? edge + mXAxis.getYOffset() + mXAxis.getTextSize() * 0.8f : edge - mXAxis.getYOffset();
            drawText(canvas, mXAxis, mXAxis.getFormattedLabel(v), x, y, Paint.Align.CENTER);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            gridPaint(mXAxis);
            mPaint.setPathEffect(null);
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(mContent.left, edge, mContent.right, edge, mPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        for (float v : axis.getLabelValues()) {
            float y = toY(v);
            if (y < mContent.top - 1 || y > mContent.bottom + 1) continue;
            if (axis.isDrawGridLinesEnabled()) {
                gridPaint(axis);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            float x = left ? mContent.left - axis.getXOffset() : mContent.right + axis.getXOffset();
            drawText(canvas, axis, axis.getFormattedLabel(v), x, y + axis.getTextSize() / 3,
                    left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        }
        float zero = toY(0f);
        if (axis.isDrawZeroLineEnabled() && zero >= mContent.top && zero <= mContent.bottom) {
            gridPaint(axis);
            mPaint.setPathEffect(null);
            mPaint.setColor(axis.getZeroLineColor());
            canvas.drawLine(mContent.left, zero, mContent.right, zero, mPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            gridPaint(axis);
            mPaint.setPathEffect(null);
            mPaint.setColor(Color.GRAY);
            float x = left ? mContent.left : mContent.right;
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, int index) {
        int n = set.getEntryCount();
        if (n == 0) {
            return;
        }
        Path path = new Path();
        float prevX = 0, prevY = 0;
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toX(e.getX()), y = toY(e.getY());
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float mid = (prevX + x) / 2;
                path.cubicTo(mid, prevY, mid, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }
        mPaint.setPathEffect(null);
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(prevX, mContent.bottom);
            fill.lineTo(toX(set.getEntryForIndex(0).getX()), mContent.bottom);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            // The fill takes the line colour with a fixed alpha and always reaches down to the
            // bottom of the plot area, whereas MPAndroidChart uses the data set's own fill colour,
            // fill alpha and fill formatter.
            mPaint.setColor(set.getColor(0));
            mPaint.setAlpha(85);
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        // The line is always 1 dp wide here, unlike MPAndroidChart, which uses the data set's line
        // width.
        mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mPaint.setColor(set.getColor(0));
        canvas.drawPath(path, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(set.getValueTextSize());
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toX(e.getX()), y = toY(e.getY()), r = set.getCircleRadius();
            if (isHighlighted(index, e.getX())) {
                mPaint.setColor(Color.rgb(255, 187, 115));
                canvas.drawRect(x - 1, mContent.top, x + 1, mContent.bottom, mPaint);
            }
            if (set.isDrawCirclesEnabled()) {
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, r, mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, r / 2, mPaint);
                }
            }
            if (set.isDrawValuesEnabled() && set.getValueTextSize() > 0) {
                // Value labels are always black in this stub, whereas MPAndroidChart draws them in
                // the data set's value text colour.
                mPaint.setColor(Color.BLACK);
                float lift = (set.isDrawCirclesEnabled() ? r : 0) + Utils.convertDpToPixel(3f);
                canvas.drawText(format(e.getY()), x, y - lift, mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * This stub only pans and zooms: a tap never highlights a value and a drag stops at once when
     * the finger lifts, unlike MPAndroidChart, which highlights per tap and keeps panning with
     * drag deceleration.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        if (mScaleEnabled) {
            if (mScaleDetector == null) {
                mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        float sx = d.getScaleFactor(), sy = sx;
                        if (!mPinchZoom) {
                            sx = d.getPreviousSpanX() > 0 ? d.getCurrentSpanX() / d.getPreviousSpanX() : 1f;
                            sy = d.getPreviousSpanY() > 0 ? d.getCurrentSpanY() / d.getPreviousSpanY() : 1f;
                        }
                        zoom(sx, sy, d.getFocusX(), d.getFocusY());
                        return true;
                    }
                });
            }
            mScaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(mDragEnabled && mScaleX > 1f);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragEnabled && event.getPointerCount() == 1) {
                    mTransX += event.getX() - mLastX;
                    mTransY += event.getY() - mLastY;
                    clampPan();
                    invalidate();
                }
                break;
            default:
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
