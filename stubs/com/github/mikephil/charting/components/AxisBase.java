// Stand-in for MPAndroidChart's AxisBase (not served by a registry): range, label positions, grid and label style of an axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Keeps an axis's style and, through calculate, the range it shows. getLabelValues then spreads
 * labels over that range: evenly when forced, otherwise at steps of 1, 2, 5 or 10 times a power of
 * ten.
 */
public abstract class AxisBase extends ComponentBase {

    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected int mGridColor = Color.GRAY;
    protected DashPathEffect mGridDashPathEffect;
    protected float mCustomMin = Float.NaN;
    protected float mCustomMax = Float.NaN;
    /** Share of the data range added above and below when the range is not set. */
    protected float mSpacePercent;
    protected int mLabelCount = 6;
    protected boolean mForceLabels;
    protected ValueFormatter mValueFormatter;
    protected float mAxisMinimum;
    protected float mAxisMaximum;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    public void setAxisMinimum(float min) {
        mCustomMin = min;
    }

    public void setAxisMaximum(float max) {
        mCustomMax = max;
    }

    /** force: exactly count labels spread evenly from minimum to maximum, else about count labels at round steps. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** Sets the shown range from the data range where no minimum or maximum was set. */
    public void calculate(float dataMin, float dataMax) {
        float space = (dataMax - dataMin) * mSpacePercent;
        mAxisMinimum = Float.isNaN(mCustomMin) ? dataMin - space : mCustomMin;
        mAxisMaximum = Float.isNaN(mCustomMax) ? dataMax + space : mCustomMax;
        // MPAndroidChart handles equal ends by moving each end one unit outward. This stub keeps
        // the minimum and sets the maximum one unit above it, and it does the same when a set
        // maximum lies below the minimum.
        if (mAxisMaximum <= mAxisMinimum) {
            mAxisMaximum = mAxisMinimum + 1f;
        }
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public float[] getLabelValues() {
        float range = mAxisMaximum - mAxisMinimum;
        if (mForceLabels) {
            float[] values = new float[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) {
                values[i] = mAxisMinimum + range * i / (mLabelCount - 1);
            }
            return values;
        }
        double raw = range / mLabelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        double step = (n > 5 ? 10 : n > 2 ? 5 : n > 1 ? 2 : 1) * magnitude;
        double first = Math.ceil(mAxisMinimum / step) * step;
        int count = (int) Math.floor((mAxisMaximum - first) / step + 1e-6) + 1;
        float[] values = new float[Math.max(count, 0)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }

    public String getFormattedLabel(float value) {
        return mValueFormatter != null ? mValueFormatter.getAxisLabel(value, this) : new DecimalFormat("0.##").format(value);
    }
}
