// Stand-in for MPAndroidChart's Chart (not served by a registry): data, description, legend, offsets,
// highlights and touch switches shared by LineChart and PieChart; draws the legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {

    private static final String TAG = "MPAndroidChart";

    protected T mData;
    /**
     * The description is kept but never drawn in this stub, unlike MPAndroidChart, whose charts
     * draw an enabled description text in a corner of the view.
     */
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected boolean mTouchEnabled = true;
    protected boolean mHighLightPerTapEnabled = true;
    protected float mDragDecelerationFrictionCoef = 0.9f;
    protected Highlight[] mIndicesToHighlight;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    private long mDrawCycles, mTotalTime;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    /** Share of the fling speed kept per frame, 0 (stops at once) to below 1. */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    public void setExtraLeftOffset(float offset) {
        mExtraLeft = Utils.convertDpToPixel(offset);
    }

    public void setExtraTopOffset(float offset) {
        mExtraTop = Utils.convertDpToPixel(offset);
    }

    public void setExtraRightOffset(float offset) {
        mExtraRight = Utils.convertDpToPixel(offset);
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottom = Utils.convertDpToPixel(offset);
    }

    /** null or empty clears all highlights. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    protected boolean isHighlighted(int dataSetIndex, float x) {
        if (mIndicesToHighlight != null) {
            for (Highlight h : mIndicesToHighlight) {
                if (h.getDataSetIndex() == dataSetIndex && h.getX() == x) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Restarts the draw time statistics logged at debug level. */
    public void resetTracking() {
        mDrawCycles = 0;
        mTotalTime = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, not even the legend, whereas MPAndroidChart draws
        // its no-data text in the middle of the view.
        long start = SystemClock.uptimeMillis();
        RectF area = new RectF(getPaddingLeft() + mExtraLeft, getPaddingTop() + mExtraTop,
                getWidth() - getPaddingRight() - mExtraRight, getHeight() - getPaddingBottom() - mExtraBottom);
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (mLegend.isEnabled() && mData != null) {
            collectLegend(labels, colors);
        }
        float[] legend = measureLegend(labels);
        RectF content = new RectF(area);
        if (!labels.isEmpty() && !mLegend.isDrawInsideEnabled()) {
            if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
                if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) content.left += legend[0];
                else if (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) content.right -= legend[0];
            } else {
                if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) content.top += legend[1];
                else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) content.bottom -= legend[1];
            }
        }
        if (mData != null && content.width() > 0 && content.height() > 0) {
            drawChart(canvas, content);
        }
        drawLegend(canvas, area, labels, colors, legend);
        mTotalTime += SystemClock.uptimeMillis() - start;
        mDrawCycles++;
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Drawtime: " + (SystemClock.uptimeMillis() - start) + " ms, average: " + mTotalTime / mDrawCycles + " ms, cycles: " + mDrawCycles);
        }
    }

    protected abstract void drawChart(Canvas canvas, RectF content);

    /** Adds one label and colour per legend entry. */
    protected abstract void collectLegend(List<String> labels, List<Integer> colors);

    /**
     * Values are shown with at most one decimal and no value formatter is consulted here, unlike
     * MPAndroidChart, where the data set's value formatter makes the text.
     */
    protected static String format(float value) {
        return new DecimalFormat("0.#").format(value);
    }

    /** Legend width and height including its offsets. */
    private float[] measureLegend(List<String> labels) {
        mPaint.setTextSize(mLegend.getTextSize());
        float form = mLegend.getTextSize(), gap = form / 2, w = 0, h = 0;
        for (String label : labels) {
            float entry = form + gap + mPaint.measureText(label == null ? "" : label);
            if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
                w = Math.max(w, entry);
                h += form + gap;
            } else {
                w += entry + form;
                h = form + gap;
            }
        }
        return new float[]{w + 2 * mLegend.getXOffset(), h + 2 * mLegend.getYOffset()};
    }

    private void drawLegend(Canvas canvas, RectF area, List<String> labels, List<Integer> colors, float[] size) {
        if (labels.isEmpty()) {
            return;
        }
        Legend.LegendHorizontalAlignment ha = mLegend.getHorizontalAlignment();
        Legend.LegendVerticalAlignment va = mLegend.getVerticalAlignment();
        float x = ha == Legend.LegendHorizontalAlignment.LEFT ? area.left : ha == Legend.LegendHorizontalAlignment.RIGHT
                ? area.right - size[0] : area.centerX() - size[0] / 2;
        float y = va == Legend.LegendVerticalAlignment.TOP ? area.top : va == Legend.LegendVerticalAlignment.BOTTOM
                ? area.bottom - size[1] : area.centerY() - size[1] / 2;
        x += mLegend.getXOffset();
        y += mLegend.getYOffset();
        float form = mLegend.getTextSize(), gap = form / 2;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            mPaint.setColor(colors.get(i));
            canvas.drawRect(x, y, x + form, y + form, mPaint);
            mPaint.setColor(mLegend.getTextColor());
            canvas.drawText(label, x + form + gap, y + form * 0.85f, mPaint);
            if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
                y += form + gap;
            } else {
                x += form * 2 + gap + mPaint.measureText(label);
            }
        }
    }
}
