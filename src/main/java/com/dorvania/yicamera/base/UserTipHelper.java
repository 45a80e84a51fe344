/*
 * Shows one-time overlay hints on top of a container view, using PreferenceHelper flags to record
 * that each hint has been shown. The main hint has two steps: the first tap swaps the first panel
 * for the second, and the second tap removes the overlay and posts a ClearEvent on RxBus. The list
 * hint is removed with a single tap. Each flag is set to false as soon as the overlay is added, so
 * a hint is not shown again even if it was never tapped.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.ClearEvent;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.PreferenceHelper;

public class UserTipHelper {

    /**
     * Read and changed by the click listener in showMainTips. It is set to false after the first
     * tap and never set back to true.
     */
    private boolean isFirstStep = true;

    /**
     * Returns true only when the hint is shown on this call. Returns false once SHOW_MAIN_TIPS is
     * false; the flag defaults to true on first run.
     */
    public boolean showMainTips(Context context, final ViewGroup layoutContainer) {
        boolean result = false;
        boolean isShowTips = PreferenceHelper.getInstance().getBoolean("SHOW_MAIN_TIPS", true);
        if (isShowTips) {
            final View tipView = View.inflate(context, R.layout.main_user_tip, null);
            final RelativeLayout layout1 = (RelativeLayout) tipView.findViewById(R.id.user_tip_layout1);
            final RelativeLayout layout2 = (RelativeLayout) tipView.findViewById(R.id.user_tip_layout2);
            ImageView imageView = (ImageView) tipView.findViewById(R.id.tip_rect1);
            // The extra rectangle is shown only on large screens.
            if (DensityUtil.isLargeScreen()) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            layoutContainer.addView(tipView);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFirstStep) {
                        layout1.setVisibility(View.GONE);
                        layout2.setVisibility(View.VISIBLE);
                        isFirstStep = false;
                    } else {
                        ((ViewGroup) tipView.getParent()).removeView(tipView);
                        // Posted only after the second tap has removed the overlay from its
                        // parent, never on the first tap.
                        RxBus.getInstance().post(new ClearEvent());
                    }
                }
            });
            PreferenceHelper.getInstance().putBoolean("SHOW_MAIN_TIPS", false);
            result = true;
        }
        return result;
    }

    /**
     * Same once-only pattern, keyed on SHOW_LIST_TIPS. topMargin is applied as top padding on
     * bottom_view, moving it down by that many pixels.
     */
    public void showListTips(Context context, final ViewGroup layoutContainer, int topMargin) {
        boolean isShowTips = PreferenceHelper.getInstance().getBoolean("SHOW_LIST_TIPS", true);
        if (isShowTips) {
            final View tipView = View.inflate(context, R.layout.message_user_tip, null);
            ((TextView) tipView.findViewById(R.id.text)).setText(R.string.user_tips_list);
            tipView.findViewById(R.id.bottom_view).setPadding(0, topMargin, 0, 0);
            layoutContainer.addView(tipView);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) tipView.getParent()).removeView(tipView);
                }
            });
            PreferenceHelper.getInstance().putBoolean("SHOW_LIST_TIPS", false);
        }
    }

}
