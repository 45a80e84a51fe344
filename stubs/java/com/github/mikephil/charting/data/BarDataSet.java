// Stand-in for MPAndroidChart 2.2.x: com.github.mikephil.charting.data.BarDataSet, one bar
// series. Shrunk names the app calls: a(float) setBarSpacePercent, b(int) setColor.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private float barSpacePercent = 15f;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /** setBarSpacePercent: the share of each x slot left empty between bars. */
    public void a(float percent) {
        barSpacePercent = percent;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }
}
