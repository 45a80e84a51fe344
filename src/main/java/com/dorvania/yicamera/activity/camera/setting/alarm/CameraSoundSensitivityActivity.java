/*
 * Shows the alarm sound sensitivity on a decibel scale, starting from the caller's intent value,
 * and returns the value shown when the user leaves.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.view.DecibelScaleLine;

public class CameraSoundSensitivityActivity extends SimpleBarRootActivity {

    private DecibelScaleLine sensitivityScaleLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.camera_setting_sound_sensitivity_title);
        setContentView(R.layout.activity_camera_sound_sensitivity);
        initSensitivity();
    }

    private void initSensitivity() {
        sensitivityScaleLine = (DecibelScaleLine) findView(R.id.decibelScaleLine);
        // 80 is used when the caller sends no value.
        int sensitivity = getIntent().getIntExtra("intent_alarm_sound_sensitivity", 80);
        sensitivityScaleLine.setDecibel(sensitivity);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The current value goes back with RESULT_OK on every exit, even when it was not changed.
        data.putExtra("intent_alarm_sound_sensitivity", sensitivityScaleLine.getDecibel());
        setResult(Activity.RESULT_OK, data);
        // setResult must run before super.onBackPressed finishes the activity, or the caller would
        // not receive the data.
        super.onBackPressed();
    }

    @Override
    public void onNavigationIconClick(View v) {
        // Routes through onBackPressed, so the result is also set when leaving by the toolbar
        // icon.
        onBackPressed();
        super.onNavigationIconClick(v);
    }
}
