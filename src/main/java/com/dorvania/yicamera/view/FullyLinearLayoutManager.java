/*
 * Lets a RecyclerView size itself to its content by measuring every adapter item up front, not
 * only the visible ones. onMeasure calls measureChild for each position. measureChild gets that
 * position's view from the Recycler, measures it, writes width and height plus margins into the
 * shared childSize array and returns the view to the Recycler. onMeasure then sums sizes along the
 * layout orientation and takes the cross size from the first item.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FullyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch output for measureChild, reused for every item: [0] is width and [1] is height, both
     * including margins.
     */
    private int[] childSize = new int[2];

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }

    public FullyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        for (int i = 0; i < getItemCount(); i++) {
            // UNSPECIFIED mode lets each item report its own preferred size whatever the size
            // argument holds.
            int _w = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            int _h = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            measureChild(recycler, i, _w, _h, childSize);
            // Example: vertical with three rows 48 tall and 320 wide gives height 144 and width
            // 320; the cross size comes only from item 0, so a wider later item does not change
            // it.
            if (getOrientation() == HORIZONTAL) {
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }

            } else {
                height += childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }

            }
        }
        // Only EXACTLY replaces the summed value; AT_MOST and UNSPECIFIED keep the content size.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
        }
        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * 测量RecyclerView子View的宽和高
     *
     * @param recycler
     * @param position
     * @param widthSpec  宽的网格信息
     * @param heightSpec 高的网格信息
     * @param wh         宽和高信息数组：数组[0]内存放子view宽的值,数组[1]内存放子view高的值
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] wh) {
        // If getting or measuring the view throws, the exception is only logged and wh keeps
        // whatever the previous call left (zeros before the first), so that item is counted with
        // that size.
        try {
            // Each row is measured from its own view at position.
            View child = recycler.getViewForPosition(position);
            if (child != null) {
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        getPaddingLeft() + getPaddingRight(), p.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        getPaddingTop() + getPaddingBottom(), p.height);
                child.measure(childWidthSpec, childHeightSpec);
                wh[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                wh[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                // Handing the view back to the Recycler lets the later layout pass reuse it.
                recycler.recycleView(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
