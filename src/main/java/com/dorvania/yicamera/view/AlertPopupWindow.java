/*
 * Resizes the popup on every showAsDropDown call so it runs from the bottom of the anchor's
 * visible area to the bottom of the display, replacing the height the constructor was given.
 */
package com.dorvania.yicamera.view;

import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Drop-down popup of the alert filters. Shown under an anchor with a MATCH_PARENT height, it fills
 * the screen below the anchor rather than the whole screen, which a plain PopupWindow does from
 * Android 7.0 on.
 */
public class AlertPopupWindow extends PopupWindow {

    public AlertPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    @Override
    public void showAsDropDown(View anchor) {
        Rect visible = new Rect();
        anchor.getGlobalVisibleRect(visible);
        int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
        // E.g. a 1920 px display and an anchor whose visible part ends at y 300 give a popup 1620
        // px tall.
        setHeight(screenHeight - visible.bottom);
        super.showAsDropDown(anchor);
    }
}
