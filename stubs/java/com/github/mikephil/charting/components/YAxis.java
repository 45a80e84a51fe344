// Stand-in for MPAndroidChart 2.2.x: com.github.mikephil.charting.components.YAxis. The app calls
// it by shrunk names: a(float) setAxisMinValue, b(float) setAxisMaxValue, l() resetAxisMaxValue,
// b(boolean) setEnabled, h() removeAllLimitLines, a(float,float,float) enableGridDashedLine,
// c(boolean) setDrawZeroLine.
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean enabled = true;
    private float axisMinValue = Float.NaN;
    private float axisMaxValue = Float.NaN;
    private float[] gridDash;
    private boolean drawZeroLine = true;

    /** setAxisMinValue */
    public void a(float min) {
        axisMinValue = min;
    }

    /** setAxisMaxValue */
    public void b(float max) {
        axisMaxValue = max;
    }

    /** resetAxisMaxValue: the maximum follows the data again. */
    public void l() {
        axisMaxValue = Float.NaN;
    }

    /** setEnabled */
    public void b(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** removeAllLimitLines: this axis draws no limit lines. */
    public void h() {
    }

    /** enableGridDashedLine(lineLength, spaceLength, phase) */
    public void a(float lineLength, float spaceLength, float phase) {
        gridDash = new float[]{lineLength, spaceLength, phase};
    }

    public float[] getGridDash() {
        return gridDash;
    }

    /** setDrawZeroLine */
    public void c(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    /** The set minimum, or 0 when none is set. */
    public float getAxisMinimum() {
        return Float.isNaN(axisMinValue) ? 0f : axisMinValue;
    }

    /** The set maximum, or else the data's largest value (at least minimum + 1). */
    public float getAxisMaximum(float dataMax) {
        float max = Float.isNaN(axisMaxValue) ? dataMax : axisMaxValue;
        return Math.max(max, getAxisMinimum() + 1f);
    }
}
