/*
 * Shows an alarm sensitivity level as one of three snap points on a seek bar, and returns the
 * chosen level when it differs from the launch value. Levels map to positions in reverse: level 0
 * sits at 100, level 1 at 50 and level 2 at 0. snapToLevel is the one place that moves the bar,
 * updates sensitivityLevel and shows the matching name, both at startup and after each drag.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

/**
 * Alarm sensitivity settings
 */
public class CameraAlarmSensitivityActivity extends SimpleBarRootActivity implements SeekBar.OnSeekBarChangeListener{
    private int sensitivityLevel;
    private String[] senseNames;
    private SeekBar sensitivitySeekBar;
    private TextView sensitivityText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_sensitivity);
        setTitle(R.string.camera_setting_sensitivity_alarm_title);
        sensitivityText = (TextView) findView(R.id.senseExplainText);
        sensitivitySeekBar = (SeekBar) findView(R.id.senseSeekBar);
        sensitivitySeekBar.setOnSeekBarChangeListener(this);
        senseNames = getResources().getStringArray(R.array.sense_name);
        // A missing or out-of-range value (anything outside 0..2, including the default -1) is
        // treated as level 0.
        sensitivityLevel = getIntent().getIntExtra("AlarmSensitivityID", -1);
        AntsLog.d(CameraAlarmSensitivityActivity.class.getSimpleName(), "selectSensitivity:" + sensitivityLevel);
        if(sensitivityLevel <= -1 || sensitivityLevel >= 3){
            sensitivityLevel = 0;
        }

        if(sensitivityLevel == 0){
            snapToLevel(sensitivitySeekBar,100);
        }else if(sensitivityLevel == 1){
            snapToLevel(sensitivitySeekBar,50);
        }else if(sensitivityLevel == 2){
            snapToLevel(sensitivitySeekBar,0);
        }
    }

    @Override
    public void onNavigationIconClick(View view) {
        // Compares against the raw launch extra, so a launch with a missing or out-of-range value
        // always sends a result, even when the user changed nothing.
        if(getIntent().getIntExtra("AlarmSensitivityID", -1) == sensitivityLevel){
            finish();
        }else{
            Intent data = new Intent();
            data.putExtra("AlarmSensitivityID", sensitivityLevel);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Changes are applied only when a drag ends; onProgressChanged does nothing.
        int progress = seekBar.getProgress();
        snapToLevel(seekBar,progress);
    }

    /**
     * Example: a drag released at 30 snaps to 50 and level 1; at 25 it snaps to 0 and level 2; at
     * 75 it snaps to 100 and level 0. senseNames must hold at least three entries because the
     * level indexes it.
     */
    private void snapToLevel(SeekBar seekBar,int progress){
        if(progress<=25){
            seekBar.setProgress(0);
            sensitivityLevel = 2;
        }else if(progress>25 && progress < 75){
            seekBar.setProgress(50);
            sensitivityLevel = 1;
        }else if(progress>=75){
            seekBar.setProgress(100);
            sensitivityLevel = 0;
        }
        sensitivityText.setText(senseNames[sensitivityLevel]);
    }
}
