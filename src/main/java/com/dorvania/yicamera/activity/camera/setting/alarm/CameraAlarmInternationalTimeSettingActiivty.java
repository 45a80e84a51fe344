/*
 * Lets the user pick between two alarm-time modes for a camera and returns the choice as an
 * alertFlag string ("1" when the customize option is selected, "3" otherwise) together with a
 * Timeperiods string. The starting state comes from the launching intent. Row taps toggle
 * mSelectCustomizeTime and keep the two title views' enabled states opposite. One tap opens
 * CameraAlarmCustomizeActivity, whose RESULT_OK reply replaces timePeriods. Leaving by back or by
 * the navigation icon goes through onNavigationIconClick, which may ask for confirmation and then
 * calls saveAndFinish to decide whether a result is sent.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.view.LabelLayout;

public class CameraAlarmInternationalTimeSettingActiivty extends SimpleBarRootActivity {
    /**
     * True when the customize option is selected. Only an alertFlag of "1" starts it true, so a
     * missing or different flag starts in the full-time state.
     */
    private boolean mSelectCustomizeTime;
    private String alertFlag;
    private TextView tvCustomizeTime;
    private TextView tvFullTime;
    /**
     * Raw period string that is passed through as it is; it is only checked for being empty or
     * "[]" and compared with the launch value.
     */
    private String timePeriods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_international_time_setting);
        setTitle(R.string.alarm_time);
        alertFlag = getIntent().getStringExtra("alertFlag");
        timePeriods = getIntent().getStringExtra("Timeperiods");
        mSelectCustomizeTime = "1".equals(alertFlag);


        LabelLayout fullTime = (LabelLayout) findView(R.id.internationalFullTime);
        LabelLayout customizeTime = (LabelLayout) findView(R.id.internationalCustomTime);
        tvFullTime = fullTime.getTitleView();
        tvCustomizeTime = customizeTime.getTitleView();
        applyIconStyle(tvFullTime);
        applyIconStyle(tvCustomizeTime);
        // tvFullTime is enabled exactly when customize is not selected, and tvCustomizeTime
        // exactly when it is; every branch in onClick keeps this pairing.
        tvFullTime.setEnabled(!mSelectCustomizeTime);
        tvCustomizeTime.setEnabled(mSelectCustomizeTime);
        fullTime.setOnClickListener(this);
        customizeTime.setOnClickListener(this);
    }


    private void applyIconStyle(TextView titleText) {
        int iconRid = R.drawable.ic_alarm;
        titleText.setCompoundDrawablesWithIntrinsicBounds(iconRid, 0, 0, 0);
        titleText.setCompoundDrawablePadding(DensityUtil.dp2px(10.0F));
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.internationalCustomTime:
                // Tapping the customize row while it is selected switches to full time. Otherwise
                // the tap opens the editor and leaves mSelectCustomizeTime unchanged.
                if(mSelectCustomizeTime){
                    mSelectCustomizeTime = false;
                    tvCustomizeTime.setEnabled(false);
                    tvFullTime.setEnabled(true);
                }else{
                    // This copies the launching intent, so every original extra is forwarded to
                    // the editor along with the current periods.
                    Intent intent = new Intent(getIntent());
                    intent.putExtra("Timeperiods",timePeriods);
                    intent.setClass(this,CameraAlarmCustomizeActivity.class);
                    // Request code 2011 must match the check in onActivityResult, or the edited
                    // periods are dropped.
                    startActivityForResult(intent, 2011);
                }
                break;
            case R.id.internationalFullTime:
                // Tapping the full-time row while customize is not selected sets it to selected;
                // when customize is already selected the tap does nothing.
                if(!mSelectCustomizeTime){
                    mSelectCustomizeTime = true;
                    tvFullTime.setEnabled(false);
                    tvCustomizeTime.setEnabled(true);
                }
                break;
        }
    }

    private void saveAndFinish() {
        // Example: launched with alertFlag "1" and non-empty Timeperiods, and nothing changed.
        // Both extras are non-empty and equal to the current values, so the activity finishes
        // without setResult and the caller gets the default RESULT_CANCELED. If either launch
        // extra was empty, a result is always sent.
        alertFlag = mSelectCustomizeTime?"1":"3";
        String af = getIntent().getStringExtra("alertFlag");
        String tp = getIntent().getStringExtra("Timeperiods");
        if(!TextUtils.isEmpty(tp)  && !TextUtils.isEmpty(af) && tp.equals(timePeriods) && af.equals(alertFlag)){
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra("alertFlag", alertFlag);
        data.putExtra("Timeperiods", timePeriods);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onNavigationIconClick(View view) {
        if (isFinishing()) {
            finish();
        } else {
            // When customize is not selected and there are no periods (null, empty or "[]"), a
            // confirm dialog is shown first. Only its positive button saves; the negative button
            // leaves the screen open.
            if(!mSelectCustomizeTime && (TextUtils.isEmpty(timePeriods) || timePeriods.equals("[]"))){
                getDialogHelper().showConfirmDialog(R.string.camera_alarm_customize_no_time_periods, new SimpleDialogCallback() {
                    @Override
                    public void onNegativeClick(SimpleDialogFragment simpleDialogFragment) {
                    }

                    @Override
                    public void onPositiveClick(SimpleDialogFragment simpleDialogFragment) {
                        saveAndFinish();
                    }
                });
            }else{
                saveAndFinish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same save path as the navigation icon, so both exits behave alike.
        onNavigationIconClick(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editor's RESULT_OK reply with data updates timePeriods. A cancelled editor
        // keeps the previous value, and the selection flag is never changed here.
        if(requestCode==2011 && resultCode==RESULT_OK && data!=null){
            timePeriods = data.getStringExtra("Timeperiods");
        }
    }
}
