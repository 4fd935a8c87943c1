// Stand-in for MPAndroidChart's ILineDataSet (not served by a registry): what a line chart reads from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.LineDataSet;

public interface ILineDataSet extends IDataSet {

    LineDataSet.Mode getMode();

    boolean isDrawCirclesEnabled();

    boolean isDrawCircleHoleEnabled();

    /** In pixels. */
    float getCircleRadius();

    int getCircleColor();

    boolean isDrawFilledEnabled();
}
