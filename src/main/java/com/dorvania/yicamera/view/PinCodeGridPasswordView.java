/*
 * Extends the library's GridPasswordView with two helpers: clear, which sets an empty password,
 * and a lock switch that disables the view and each of its direct children.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jungly.gridpasswordview.GridPasswordView;

/**
 * PIN entry of the camera PIN code screen: a GridPasswordView that can be emptied and locked while
 * a code is being checked or the entry is frozen.
 */
public class PinCodeGridPasswordView extends GridPasswordView {

    public PinCodeGridPasswordView(Context context) {
        super(context);
    }

    public PinCodeGridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Empties all cells without reporting a change. */
    public void clear() {
        setPassword("");
    }

    /**
     * As the PIN screen calls it: true while the entry is frozen or a fingerprint is asked for,
     * which locks the cells; false, with the keyboard shown, lets digits in.
     */
    public void setInputEnabled(boolean locked) {
        setEnabled(!locked);
        setClickable(!locked);
        // Disabling a view does not disable its children, so each direct child is switched as
        // well. Deeper descendants are not visited.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(!locked);
        }
    }
}
