/*
 * A LinearLayout whose own onTouchEvent always returns false, so touches that no child takes are
 * not consumed here and go back to the parent.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DisTouchLinearLayout extends LinearLayout {
    public DisTouchLinearLayout(Context context) {
        super(context);
    }

    public DisTouchLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DisTouchLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Children still receive events through normal dispatch; only this layout's own handling
        // declines them.
        return false;
    }
}
