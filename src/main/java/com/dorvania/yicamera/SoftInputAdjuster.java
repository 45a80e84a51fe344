/*
 * Resizes an activity's content view to the window area the soft keyboard leaves visible. A
 * global-layout listener on the content frame's first child recomputes the height whenever the
 * visible display height changes.
 */
package com.dorvania.yicamera;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftInputAdjuster {
    private Activity activity;
    private View contentView;
    private FrameLayout.LayoutParams contentLayoutParams;
    private int lastVisibleHeight;

    public SoftInputAdjuster(Activity activity) {
        this.activity = activity;
    }

    public void attachToActivity() {
        // Call this after setContentView, or the content frame has no child to attach to.
        FrameLayout rootView = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = rootView.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustContentHeight() {
        int visibleHeight = getVisibleHeight();
        // lastVisibleHeight starts at 0, so the first pass always adjusts. Unchanged heights skip
        // the work, which keeps requestLayout from looping.
        if (visibleHeight != lastVisibleHeight) {
            // keyboard may be showing
            int rootViewHeight = contentView.getRootView().getHeight();
            int heightDiff = rootViewHeight - visibleHeight;
            // A drop of more than a quarter counts as the keyboard. With root 1920 and visible
            // 1100, the diff is 820, above 480, so the height becomes 1100; with visible 1850, the
            // diff is 70, so the height resets to 1920.
            if (heightDiff > (rootViewHeight / 4)) {
                contentLayoutParams.height = rootViewHeight - heightDiff;
            } else {
                contentLayoutParams.height = rootViewHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        final Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
