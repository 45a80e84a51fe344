/*
 * Draws a thin solid-color horizontal line beneath RecyclerView items. getItemOffsets reserves
 * dividerHeight pixels under every item, and onDraw paints a filled rectangle into that gap for
 * each attached child except the last one.
 */
package com.dorvania.yicamera.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 颜色分割线
 */
public class ColorDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Thickness in pixels; both the reserved offset and each drawn rectangle use it, so the gap
     * and the line stay the same size.
     */
    private int dividerHeight = 1;
    private Paint dividerPaint;

    public ColorDividerDecoration(int color) {
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(color);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawDividers(c, parent);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, dividerHeight);
    }

    private void drawDividers(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        int top = 0;
        int bottom = 0;
        int childCount = parent.getChildCount();
        // Stops one short of childCount, so the last attached child gets the reserved space but no
        // line; each line starts just below the child's bottom margin and spans the parent's width
        // inside its left and right padding.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            top = child.getBottom() + params.bottomMargin;
            bottom = top + dividerHeight;
            c.drawRect(left, top, right, bottom, dividerPaint);
        }
    }
}
