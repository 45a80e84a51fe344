// Stand-in for MPAndroidChart 2.2.x: com.github.mikephil.charting.components.Legend. b(boolean)
// is the shrunk setEnabled.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    /** setEnabled */
    public void b(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
