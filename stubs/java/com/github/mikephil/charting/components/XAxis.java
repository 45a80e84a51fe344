// Stand-in for MPAndroidChart 2.2.x: com.github.mikephil.charting.components.XAxis. a(boolean) is
// the shrunk setDrawGridLines.
package com.github.mikephil.charting.components;

public class XAxis {
    private XAxisPosition position = XAxisPosition.TOP;
    private boolean drawGridLines = true;

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** setDrawGridLines */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }
}
