/*
 * Lets the user choose one of three alarm frequency levels on a seek bar, and returns the choice
 * only if it changed. The "AlarmFrequencyID" extra sets the starting level. refreshFrequency maps
 * a level to a bar position and its explanation text, and releasing the bar snaps it to the
 * nearest of three stops.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

public class CameraAlarmFrequencyActivity extends SimpleBarRootActivity implements SeekBar.OnSeekBarChangeListener {

    private TextView explainText;
    private SeekBar seekBar;
    private int frequency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_frequency);
        setTitle(R.string.camera_alarm_time_frequency);

        explainText = (TextView) findView(R.id.frequencyExplainText);
        seekBar = (SeekBar) findView(R.id.frequencySeekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // 0: high, 1: middle, 2: low
        frequency = getIntent().getIntExtra("AlarmFrequencyID", 2);
        refreshFrequency();
    }

    private void refreshFrequency() {
        // Level 0 sits at progress 100, level 1 at 50 and level 2 at 0; any other value leaves the
        // bar and the text unchanged.
        if (frequency == 0) {
            seekBar.setProgress(100);
            explainText.setText(R.string.camera_alarm_time_frequency_high);
        } else if (frequency == 1) {
            seekBar.setProgress(50);
            explainText.setText(R.string.camera_alarm_time_frequency_middle);
        } else if (frequency == 2) {
            seekBar.setProgress(0);
            explainText.setText(R.string.camera_alarm_time_frequency_low);
        }
    }

    @Override
    public void onNavigationIconClick(View v) {
        // The starting level is read again with a default of -1, so a result is always sent when
        // the extra was missing. An unchanged level finishes without setting a result.
        int oldFrequency = getIntent().getIntExtra("AlarmFrequencyID", -1);
        if(oldFrequency != frequency){
            Intent intent = new Intent();
            intent.putExtra("AlarmFrequencyID", frequency);
            setResult(RESULT_OK, intent);
            finish();
        }else{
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
        // Snaps to a stop: up to 25 gives 0 (level 2), 26 to 74 gives 50 (level 1), and 75 or more
        // gives 100 (level 0). For example, 60 becomes 50 and level 1.
        int progress = seekBar.getProgress();
        if (progress <= 25) {
            seekBar.setProgress(0);
            frequency = 2;
        } else if (progress > 25 && progress < 75) {
            seekBar.setProgress(50);
            frequency = 1;
        } else if (progress >= 75) {
            seekBar.setProgress(100);
            frequency = 0;
        }
        // Updates the explanation text for the new level.
        refreshFrequency();
    }
}
