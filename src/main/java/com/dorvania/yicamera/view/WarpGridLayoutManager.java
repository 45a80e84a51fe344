/*
 * Grid layout manager that, when the height is measured with an AT_MOST spec, sets the
 * RecyclerView's height to the total height of all its rows instead of the space it is offered.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WarpGridLayoutManager extends GridLayoutManager {
    /**
     * Constructor used when layout manager is set in XML by RecyclerView attribute
     * "layoutManager".
     */
    public WarpGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WarpGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WarpGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        // Exact and unspecified heights keep the measurement from the superclass.
        if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.AT_MOST) return;
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = 0;
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            // Every adapter item gets a view and a measurement here, not just the visible ones.
            View view = recycler.getViewForPosition(i);
            measureChild(view, 0, 0);
            // Only the first item of each row adds its decorated height: 7 items in 3 spans add
            // the heights of items 0, 3 and 6, so each row is taken to be as tall as its first
            // item.
            if (i % getSpanCount() == 0) {
                height += getDecoratedMeasuredHeight(view);
            }
        }
        setMeasuredDimension(width, height);
    }
}
