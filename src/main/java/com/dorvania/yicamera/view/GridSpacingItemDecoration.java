/*
 * Sets grid item offsets so that columns share equal spacing: an item's column is its adapter
 * position modulo spanCount, and the left and right insets are split by column so the gap between
 * neighbours adds up to spacing.
 */
package com.dorvania.yicamera.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格间距
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int spanCount;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount,int spacing,boolean includeEdge){
        this.spanCount=spanCount;
        this.spacing=spacing;
        this.includeEdge=includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position=parent.getChildAdapterPosition(view);
        int column=position%spanCount;
        // With spanCount 3 and spacing 30, columns get left/right 30/10, 20/20 and 10/30, so inner
        // gaps are 30 and outer edges 30; the first row also gets a top inset.
        if(includeEdge){
            //左边的place
            outRect.left=spacing-column*spacing/spanCount;
            //右边的place
            outRect.right =(column+1)*spacing/spanCount;
            if(position<spanCount){
                outRect.top=spacing;
            }
            outRect.bottom=spacing;
        }else{
            // Without edges the same grid gives 0/20, 10/10 and 20/0, and only rows after the
            // first get a top inset.
            outRect.left=column*spacing/spanCount;
            outRect.right=spacing-(column+1)*spacing/spanCount;
            if(position>=spanCount){
                outRect.top=spacing;
            }

        }
    }
}
