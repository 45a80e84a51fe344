// Stand-in for MPAndroidChart 2.2.x: com.github.mikephil.charting.interfaces.datasets.IDataSet,
// what a chart reads of a data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IDataSet {
    List<? extends Entry> getEntries();

    String getLabel();

    int getColor();

    boolean isDrawValuesEnabled();

    ValueFormatter getValueFormatter();
}
