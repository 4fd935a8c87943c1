// Stand-in for MPAndroidChart's IDataSet (not served by a registry): what a chart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** Colour of entry index; colours repeat when there are fewer colours than entries. */
    int getColor(int index);

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    /** In pixels. */
    float getValueTextSize();
}
