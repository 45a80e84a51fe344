/*
 * Shows the firmware recovery intro on a white background and, when start is tapped, opens the
 * download step and closes itself.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

/**
 * First page of the firmware recovery ("brush") flow from the user page: what it does, then on to
 * UserBrushDownloadActivity, which fetches the firmware.
 */
public class UserBrushWelcomeActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_welcome);
        setTitle(R.string.user_brush);
        setBaseLineVisible(true);
        setBaseBackgroundResource(R.color.white);
        findView(R.id.btnStart).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnStart) {
            openActivity(UserBrushDownloadActivity.class);
            // Finishing here takes the welcome page off the back stack, so going back from the
            // download page does not return to it.
            finish();
        }
    }
}
