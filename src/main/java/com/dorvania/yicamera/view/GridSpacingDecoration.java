/*
 * Computes offsets for each cell of a RecyclerView grid as it is laid out, deriving the cell's
 * column from its adapter position and the span count.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps of 10 dp between the cells of a grid, none at its outer edges. The column count is
 * read from the list's GridLayoutManager.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(Context context) {
        spacing = (int) (10 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Any other layout manager counts as a single column, which gives left 0 and right 0 and
        // leaves only the top gap.
        int spanCount = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        int position = parent.getChildAdapterPosition(view);
        // Assumes every item occupies one span. Items with wider spans would get offsets for the
        // wrong column.
        int column = position % spanCount;
        // Each column gives up the same share, so all cells keep one width: 3 columns and 30 px
        // give 0/20, 10/10 and 20/0.
        outRect.left = column * spacing / spanCount;
        outRect.right = spacing - (column + 1) * spacing / spanCount;
        // Only the first row has no gap above it. Every later row is pushed down by one full
        // spacing.
        if (position >= spanCount) {
            outRect.top = spacing;
        }
    }
}
