package com.dorvania.yicamera.base;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Linear layout manager whose scrolling ScrollDateView switches on and off per direction.
 */
public class ScrollDateViewLLManager extends LinearLayoutManager {
    public boolean horizontalScrollEnabled = true;
    public boolean verticalScrollEnabled = true;

    public ScrollDateViewLLManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollHorizontally() {
        return horizontalScrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return verticalScrollEnabled && super.canScrollVertically();
    }
}
