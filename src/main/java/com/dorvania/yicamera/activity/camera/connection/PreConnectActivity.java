/*
 * A single-step screen whose only action is the Next button; the layout carries the instructions.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;

/**
 * Step before pairing an H30 (CameraTypeSelectActivity): power the camera on and let it start,
 * then go on to WaitConnectionActivity like the other models.
 */
public class PreConnectActivity extends CameraConnectionRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_connect);
        setTitle(R.string.connection_set_camera);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);
        findView(R.id.btnNext).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNext) {
            openActivity(WaitConnectionActivity.class);
            // finish keeps this step off the back stack, so Back from the waiting screen does not
            // return here.
            finish();
        }
    }
}
