/*
 * Shows the reset instructions. Next restarts pairing and removes this screen, while Back and the
 * toolbar arrow just close it.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;

/**
 * How to reset the camera, for a failed or refused pairing (LinkRouter, BindDiagnosisActivity,
 * the last Wi-Fi diagnosis page). Once reset, pairing starts again at WaitConnectionActivity.
 */
public class ResetCameraActivity extends CameraConnectionRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_camera);
        setTitle(R.string.connection_reset_camera);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);
        findView(R.id.btnNext).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back and the arrow both finish this screen.
        finish();
    }

    @Override
    public void onNavigationIconClick(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNext) {
            openActivity(WaitConnectionActivity.class);
            // finish removes this screen, so Back from the waiting screen goes to whatever was
            // under it.
            finish();
        }
    }
}
