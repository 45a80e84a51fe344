/*
 * Lets the user pick one of three resolution options for a camera and returns the choice to the
 * caller. The current choice arrives in the ResolutionID extra: 1 for 720P, 2 for 1080P, 3 for
 * super 1080P, and anything else is treated as 1. Clicks only change the local choice and the icon
 * states. Leaving sends RESULT_OK with the new ResolutionID only when it differs from the extra.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.view.LabelLayout;

public class CameraResolutionActivity extends SimpleBarRootActivity {

    private ImageView resolution720Icon;
    private ImageView resolution1080Icon;
    private ImageView superResolutionIcon;
    private int resolutionId;

    private DeviceInfo deviceInfo;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_resolution);
        setTitle(R.string.camera_setting_resolution_title);


        uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        LabelLayout superResolutionLayout = (LabelLayout) findView(R.id.llResolutionSuper1080P);
        // The super option row is hidden when the device reports isModelH30.
        superResolutionLayout.setVisibility(deviceInfo.isModelH30() ? View.GONE : View.VISIBLE);
        LabelLayout resolution1080Layout = (LabelLayout) findView(R.id.llResolution1080P);
        LabelLayout resolution720Layout = (LabelLayout) findView(R.id.llResolution720P);

        superResolutionIcon = superResolutionLayout.getIconView();
        resolution1080Icon = resolution1080Layout.getIconView();
        resolution720Icon = resolution720Layout.getIconView();

        superResolutionLayout.setOnClickListener(this);
        resolution1080Layout.setOnClickListener(this);
        resolution720Layout.setOnClickListener(this);

        resolutionId = getIntent().getIntExtra("ResolutionID", -1);
        if (resolutionId < 1 || resolutionId > 3) {
            resolutionId = 1;
        }
        // Every icon is enabled except the current choice's, so the selected row is the one shown
        // disabled. For example, resolutionId 2 disables only the 1080P icon.
        superResolutionIcon.setEnabled(resolutionId != 3);
        resolution1080Icon.setEnabled(resolutionId != 2);
        resolution720Icon.setEnabled(resolutionId != 1);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks outside the three rows leave resolutionId as it was. The icon states are
        // refreshed either way.
        switch (v.getId()) {
            case R.id.llResolution720P:
                resolutionId = 1;
                break;
            case R.id.llResolution1080P:
                resolutionId = 2;
                break;
            case R.id.llResolutionSuper1080P:
                resolutionId = 3;
                break;
            default:
                break;
        }

        superResolutionIcon.setEnabled(resolutionId != 3);
        resolution1080Icon.setEnabled(resolutionId != 2);
        resolution720Icon.setEnabled(resolutionId != 1);
    }


    @Override
    public void onNavigationIconClick(View v) {
        // Compares against the raw extra, not the clamped value. An extra of -1 is clamped to 1,
        // so leaving without a change still returns RESULT_OK with 1.
        if (getIntent().getIntExtra("ResolutionID", -1) == resolutionId) {
            finish();
        } else {
            Intent i = new Intent();
            i.putExtra("ResolutionID", resolutionId);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the toolbar icon and does not call super.
        onNavigationIconClick(null);
    }
}
