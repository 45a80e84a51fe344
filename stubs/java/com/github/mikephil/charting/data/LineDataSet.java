// Stand-in for MPAndroidChart 2.2.x: com.github.mikephil.charting.data.LineDataSet, one line
// series. The app calls its setters by shrunk names: b(int) setColor, b(float) setValueTextSize,
// a(boolean) setDrawValues, b(boolean) setDrawCircles, c(boolean) setDrawFilled,
// a(Drawable) setFillDrawable, h(int) setFillColor, a(float,float,float) enableDashedLine,
// b(float,float,float) enableDashedHighlightLine.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    private boolean drawCircles = true;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private int fillColor = getColor();
    private float[] lineDash;
    private float[] highlightDash;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** setValueTextSize */
    public void b(float size) {
        setValueTextSize(size);
    }

    /** setDrawValues */
    public void a(boolean enabled) {
        setDrawValues(enabled);
    }

    /** setDrawCircles */
    public void b(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** setDrawFilled */
    public void c(boolean filled) {
        drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    /** setFillDrawable */
    public void a(Drawable drawable) {
        fillDrawable = drawable;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    /** setFillColor */
    public void h(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    /** enableDashedLine(lineLength, spaceLength, phase) */
    public void a(float lineLength, float spaceLength, float phase) {
        lineDash = new float[]{lineLength, spaceLength, phase};
    }

    /** The line's dash (length, space, phase), or null for a solid line. */
    public float[] getLineDash() {
        return lineDash;
    }

    /** enableDashedHighlightLine(lineLength, spaceLength, phase): the chart draws no highlight. */
    public void b(float lineLength, float spaceLength, float phase) {
        highlightDash = new float[]{lineLength, spaceLength, phase};
    }
}
