// Part of the SwipeRecyclerView (yanzhenjie) stand-in: one row, the adapter's own item view with
// its left and right menus beside it, hidden until a swipe opens one.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class SwipeMenuLayout extends LinearLayout {
    final LinearLayout leftMenu;
    final LinearLayout rightMenu;

    SwipeMenuLayout(Context context, View content) {
        super(context);
        setOrientation(HORIZONTAL);
        leftMenu = new LinearLayout(context);
        rightMenu = new LinearLayout(context);
        leftMenu.setVisibility(GONE);
        rightMenu.setVisibility(GONE);
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        addView(leftMenu, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(0, height, 1f));
        addView(rightMenu, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    boolean isMenuOpen() {
        return leftMenu.getVisibility() == VISIBLE || rightMenu.getVisibility() == VISIBLE;
    }

    /** A swipe by dx pixels: leftwards opens the right menu or closes the left one, rightwards the reverse. */
    void swipe(float dx) {
        LinearLayout opening = dx < 0 ? rightMenu : leftMenu;
        if (isMenuOpen()) {
            closeMenus();
        } else if (opening.getChildCount() > 0) {
            opening.setVisibility(VISIBLE);
        }
    }

    void closeMenus() {
        leftMenu.setVisibility(GONE);
        rightMenu.setVisibility(GONE);
    }
}
