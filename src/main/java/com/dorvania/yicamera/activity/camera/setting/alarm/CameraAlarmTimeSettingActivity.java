/*
 * Lets the user choose between all-day alarms and a custom hour range for a camera, and returns
 * that choice to the caller. The starting flag and hours come from the launching intent. A tap
 * either switches the mode or, when custom is already chosen, opens a bottom popup with two cyclic
 * hour wheels. The wheel values are copied into startTime and endTime only on confirm. Leaving by
 * the navigation icon or by back compares the state with the intent extras and sets an OK result
 * only when something changed.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CameraAlarmTimeSettingActivity extends SimpleBarRootActivity {

    /**
     * Title views of the two option rows; the chosen option's title is kept disabled and the other
     * one enabled.
     */
    private TextView fullTimeView, customTimeView;
    private TextView timeRangeView;
    private PopupWindow popupWindow;
    private WheelView startWheel, endWheel;

    private ArrayList<String> hourItems;

    /**
     * Mode code exchanged with the caller: "1" for all day, "2" for a custom range; any other
     * incoming value, null included, starts in custom mode.
     */
    private String alertFlag;
    /**
     * Hour indexes that must stay within 0..23, because they index the 24-entry hourItems list
     * when the range text is rebuilt.
     */
    private int startTime, endTime;
    private boolean fullTimeSelected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_time_setting);
        setTitle(R.string.alarm_time);
        alertFlag = getIntent().getStringExtra("alertFlag");
        // Defaults 8 and 18 apply when the caller passes no hours; onNavigationIconClick reads the
        // extras with the same defaults, so its change check starts from the same values.
        startTime = getIntent().getIntExtra("alertStartTime", 8);
        endTime = getIntent().getIntExtra("alertEndTime", 18);
        fullTimeSelected = "1".equals(alertFlag);
        initViews();
    }

    private void initViews() {
        LabelLayout fullTimeLayout = (LabelLayout) findView(R.id.llFullTime);
        LabelLayout customTimeLayout = (LabelLayout) findView(R.id.llCustomTime);
        fullTimeView = fullTimeLayout.getTitleView();
        customTimeView = customTimeLayout.getTitleView();
        timeRangeView = (TextView) customTimeLayout.getDescriptionView();

        applyAlarmIcon(fullTimeView);
        applyAlarmIcon(customTimeView);
        // Enabled state is the inverse of the selection: in all-day mode fullTimeView is disabled
        // and customTimeView enabled.
        fullTimeView.setEnabled(!fullTimeSelected);
        customTimeView.setEnabled(fullTimeSelected);

        timeRangeView.setText(TimeUtil.formatHour(startTime) + "-" + TimeUtil.formatHour(endTime));
        fullTimeLayout.setOnClickListener(this);
        customTimeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llFullTime:
                // Tapping the all-day row when it is already chosen does nothing.
                if (!fullTimeSelected) {
                    fullTimeSelected = true;
                    fullTimeView.setEnabled(false);
                    customTimeView.setEnabled(true);
                }
                break;
            case R.id.llCustomTime:
                // The first tap on the custom row only switches the mode; the picker opens only on
                // a tap while custom is already chosen.
                if (fullTimeSelected) {
                    fullTimeSelected = false;
                    customTimeView.setEnabled(false);
                    fullTimeView.setEnabled(true);
                } else {
                    // The picker popup is built lazily on first use
                    if (hourItems == null) {
                        // hourItems stays null until initWheels runs, so it also marks whether
                        // popupWindow and the wheels exist yet.
                        View innerView = getLayoutInflater().inflate(R.layout.pop_setting_alarm_time, null);
                        endWheel = (WheelView) innerView.findViewById(R.id.endTime);
                        startWheel = (WheelView) innerView.findViewById(R.id.startTime);
                        innerView.findViewById(R.id.sureAlarmTime).setOnClickListener(this);
                        innerView.findViewById(R.id.cancelAlarmTime).setOnClickListener(this);
                        initWheels();
                        // Rebuilds the range text from the new list, which uses the same
                        // TimeUtil.formatHour output as initViews.
                        timeRangeView.setText(hourItems.get(startTime) + "-" + hourItems.get(endTime));
                        popupWindow = new PopupWindow(innerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        popupWindow.setAnimationStyle(R.style.popAlarmAnimation);
                        popupWindow.setOutsideTouchable(true);
                        // A background drawable is set together with outside touches so that a
                        // touch outside the popup dismisses it, which then runs the listener
                        // below.
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Undoes the 0.5 dimming set below; every dismissal, whether by
                                // cancel, confirm or an outside touch, passes through here.
                                getHelper().setBackgroundAlpha(1.0f, false);
                            }
                        });
                    }
                    getHelper().setBackgroundAlpha(0.5f, true);
                    // Resets both wheels to the last confirmed hours on each opening, so scrolling
                    // left unconfirmed by a cancel is discarded; this also replaces the middle
                    // position set by initWheels.
                    syncWheelPosition();
                    popupWindow.setFocusable(true);
                    popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.sureAlarmTime:
                confirmTimeRange();
                break;
            case R.id.cancelAlarmTime:
                // Cancel leaves startTime and endTime untouched.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onNavigationIconClick(View v) {
        // Example: the intent had "2" with hours 8 and 18 and the user picked all day, so
        // alertFlag becomes "1", which differs from "2", and the last branch returns "1" with both
        // hours as 0. Staying in all day with an incoming "1" ends in the first branch, whatever
        // the hours are.
        alertFlag = fullTimeSelected ? "1" : "2";
        String previousAlertFlag = getIntent().getStringExtra("alertFlag");
        int previousStartTime = getIntent().getIntExtra("alertStartTime", 8);
        int previousEndTime = getIntent().getIntExtra("alertEndTime", 18);
        // Only hand back a result when the selection changed
        if (("1".equals(alertFlag)) && alertFlag.equals(previousAlertFlag)) {
            finish();
        } else if (alertFlag.equals(previousAlertFlag) && previousStartTime == startTime
                && previousEndTime == endTime) {
            finish();
        } else {
            // Reached when the mode changed, when the custom hours changed, or when the intent
            // carried no flag, since equals against null is false; in all-day mode both hours are
            // sent as 0.
            Intent data = new Intent();
            data.putExtra("alertFlag", alertFlag);
            data.putExtra("alertStartTime", fullTimeSelected ? 0 : startTime);
            data.putExtra("alertEndTime", fullTimeSelected ? 0 : endTime);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the navigation icon, so finish comes from that handler and
        // the result logic covers both exits.
        onNavigationIconClick(null);
    }

    private void applyAlarmIcon(TextView textView) {
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm, 0, 0, 0);
        textView.setCompoundDrawablePadding(DensityUtil.dpToPx(10.0F));
    }

    private void initWheels() {
        hourItems = new ArrayList<>();
        // Index i holds the text for hour i, so a wheel position equals an hour value.
        for (int i = 0; i < 24; i++) {
            hourItems.add(TimeUtil.formatHour(i));
        }
        // One adapter serves both wheels, since they show the same list.
        ArrayWheelAdapter arrayWheelAdapter = new ArrayWheelAdapter<>(this, hourItems.toArray());
        endWheel.setViewAdapter(arrayWheelAdapter);
        startWheel.setViewAdapter(arrayWheelAdapter);
        // Cyclic wheels wrap around from 23 to 0.
        endWheel.setCyclic(true);
        startWheel.setCyclic(true);
        // 24 / 2 puts both wheels at 12 at first; syncWheelPosition overrides this before the
        // popup is shown.
        endWheel.setCurrentItem(hourItems.size() / 2);
        startWheel.setCurrentItem(hourItems.size() / 2);
    }

    private void syncWheelPosition() {
        startWheel.setCurrentItem(startTime);
        endWheel.setCurrentItem(endTime);
    }

    private void confirmTimeRange() {
        // No order is enforced between the two values: a start of 22 and an end of 6 is stored as
        // given.
        startTime = startWheel.getCurrentItem();
        endTime = endWheel.getCurrentItem();
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        timeRangeView.setText(hourItems.get(startTime) + "-" + hourItems.get(endTime));
    }
}
