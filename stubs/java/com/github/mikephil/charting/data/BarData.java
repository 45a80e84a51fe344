// Stand-in for MPAndroidChart 2.2.x: com.github.mikephil.charting.data.BarData. a(float) is the
// shrunk setValueTextSize, applied to every data set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        super(xVals, dataSets);
    }

    /** setValueTextSize */
    public void a(float size) {
        for (IBarDataSet set : getDataSets()) {
            if (set instanceof DataSet) {
                ((DataSet<?>) set).setValueTextSize(size);
            }
        }
    }
}
