/*
 * Edits a people-statistics time window that is either the full day or a custom start and end
 * hour. The flag (0 means full day), start hour (default 8) and end hour (default 20) come from
 * intent extras. The two rows switch modes, and tapping the custom row while it is already
 * selected opens a bottom popup with two cyclic 24-hour wheels, built on first use. Leaving
 * through back or the navigation icon compares against the original extras. It returns RESULT_OK
 * with values only when something changed; otherwise it finishes without setting a result.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CloudPeopleStatisticsTimeSettingActivity extends SimpleBarRootActivity {
    private TextView fullDayTitle;
    private TextView customTitle;
    private TextView customTimeDesc;

    /**
     * alertFlag is 0 for full day and 1 for custom. Start and end are hour indices 0 to 23 into
     * timeOptions.
     */
    private int alertFlag, alertStartTime, alertEndTime;
    /**
     * This is the working mode. alertFlag is recomputed from it only when the activity is left.
     */
    private boolean fullDay = true;

    /**
     * Stays null until the popup is first built, and doubles as the lazy-init check in onClick.
     */
    private ArrayList<String> timeOptions;
    private WheelView endTimeWheel, startTimeWheel;
    private PopupWindow timePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_time_setting);
        setTitle(R.string.cloud_people_statistics_title);

        alertFlag = getIntent().getIntExtra("alertFlag", 0);
        alertStartTime = getIntent().getIntExtra("alertStartTime", 8);
        alertEndTime = getIntent().getIntExtra("alertEndTime", 20);

        // Any nonzero flag means custom.
        fullDay = alertFlag == 0;

        initViews();
    }

    private void initViews() {
        LabelLayout llFullTime = (LabelLayout) findView(R.id.llFullTime);
        LabelLayout llCustomTime = (LabelLayout) findView(R.id.llCustomTime);

        fullDayTitle = llFullTime.getTitleView();
        fullDayTitle.setText(R.string.cloud_my_cloud_people_statistics_timespan_fullday);
        customTitle = llCustomTime.getTitleView();
        customTitle.setText(R.string.cloud_my_cloud_people_statistics_timespan_custom);
        customTimeDesc = (TextView) llCustomTime.getDescriptionView();

        applyAlarmIconStyle(fullDayTitle);
        applyAlarmIconStyle(customTitle);
        // The selected mode's title is disabled and the other enabled, the same pattern onClick
        // keeps.
        fullDayTitle.setEnabled(!fullDay);
        customTitle.setEnabled(fullDay);
        customTimeDesc.setText(TimeUtil.formatHour(alertStartTime) + "-" + TimeUtil.formatHour(alertEndTime));

        llFullTime.setOnClickListener(this);
        llCustomTime.setOnClickListener(this);
    }

    @Override
    public void onNavigationIconClick(View view) {
        alertFlag = fullDay ? 0 : 1;
        int myCloudAlarmFlag = getIntent().getIntExtra("alertFlag", 0);
        int myCloudAlarmStartTime = getIntent().getIntExtra("alertStartTime", 8);
        int myCloudAlarmEndTime = getIntent().getIntExtra("alertEndTime", 20);
        // Cases in order: full day with an original full-day flag finishes without a result,
        // whatever the hours. An unchanged flag and unchanged hours also finish without one.
        // Otherwise a result is sent, and in full-day mode the original hours are returned, so
        // custom hours picked in this session are dropped. Example: original 1 with 8-20, switched
        // to full day, returns flag 0 with hours 8 and 20.
        if (alertFlag == 0 && alertFlag == myCloudAlarmFlag) {
            finish();
        } else if (alertFlag == myCloudAlarmFlag && myCloudAlarmStartTime == alertStartTime && myCloudAlarmEndTime == alertEndTime) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("alertFlag", alertFlag);
            intent.putExtra("alertStartTime", fullDay ? myCloudAlarmStartTime : alertStartTime);
            intent.putExtra("alertEndTime", fullDay ? myCloudAlarmEndTime : alertEndTime);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same comparison, which calls finish itself.
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llFullTime:
                // Tapping the already selected full-day row does nothing.
                if (!fullDay) {
                    fullDay = true;
                    fullDayTitle.setEnabled(false);
                    customTitle.setEnabled(true);
                }
                break;
            case R.id.llCustomTime:
                // From full day, the first tap on the custom row only switches mode. A second tap
                // opens the picker.
                if (fullDay) {
                    fullDay = false;
                    customTitle.setEnabled(false);
                    fullDayTitle.setEnabled(true);
                } else {
                    if (timeOptions == null) {
                        View timeLayout = getLayoutInflater().inflate(R.layout.pop_setting_alarm_time, null);
                        TextView title = (TextView) timeLayout.findViewById(R.id.tvSettingAlarmTime);
                        title.setText(R.string.cloud_my_cloud_people_statistics_timespan_setup);
                        endTimeWheel = (WheelView) timeLayout.findViewById(R.id.endTime);
                        startTimeWheel = (WheelView) timeLayout.findViewById(R.id.startTime);
                        timeLayout.findViewById(R.id.sureAlarmTime).setOnClickListener(this);
                        timeLayout.findViewById(R.id.cancelAlarmTime).setOnClickListener(this);
                        initWheels();
                        // get throws if an hour from the intent falls outside 0 to 23.
                        customTimeDesc.setText(timeOptions.get(alertStartTime) + "-" + timeOptions.get(alertEndTime));
                        timePopup = new PopupWindow(timeLayout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        timePopup.setAnimationStyle(R.style.popAlarmAnimation);
                        timePopup.setOutsideTouchable(true);
                        // With outside-touchable set, a background drawable lets a touch outside
                        // the popup dismiss it.
                        timePopup.setBackgroundDrawable(new BitmapDrawable());
                        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Every way of dismissing, including save and cancel, restores
                                // full brightness.
                                getBackgroundDimmer().setBackgroundAlpha(1.0f, false);
                            }
                        });
                    }
                    getBackgroundDimmer().setBackgroundAlpha(0.5f, true);
                    // The wheels are reset to the saved hours on each opening, so changes from a
                    // canceled popup don't carry over.
                    restoreWheelSelection();
                    // Focusable lets the popup take key and back events while shown.
                    timePopup.setFocusable(true);
                    timePopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.sureAlarmTime:
                // Only this button stores the wheel positions. Cancel just dismisses.
                saveWheelSelection();
                break;
            case R.id.cancelAlarmTime:
                if (timePopup.isShowing()) {
                    timePopup.dismiss();
                }
                break;
            default:
                break;
        }
    }

    private void applyAlarmIconStyle(TextView view) {
        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm, 0, 0, 0);
        view.setCompoundDrawablePadding(DensityUtil.dpToPx(10.0f));
    }

    private void initWheels() {
        timeOptions = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            timeOptions.add(TimeUtil.formatHour(i));
        }
        // One adapter serves both wheels, and cyclic wheels wrap from 23 back to 0.
        ArrayWheelAdapter<Object> adapter = new ArrayWheelAdapter<>(this, timeOptions.toArray());
        endTimeWheel.setViewAdapter(adapter);
        startTimeWheel.setViewAdapter(adapter);
        endTimeWheel.setCyclic(true);
        startTimeWheel.setCyclic(true);
        // Item 12 is only an initial value. restoreWheelSelection replaces it before the popup is
        // first shown.
        endTimeWheel.setCurrentItem(timeOptions.size() / 2);
        startTimeWheel.setCurrentItem(timeOptions.size() / 2);
    }

    private void restoreWheelSelection() {
        startTimeWheel.setCurrentItem(alertStartTime);
        endTimeWheel.setCurrentItem(alertEndTime);
    }

    private void saveWheelSelection() {
        // Wheel positions are stored directly as hours: a start wheel at item 9 sets
        // alertStartTime to 9.
        alertStartTime = startTimeWheel.getCurrentItem();
        alertEndTime = endTimeWheel.getCurrentItem();
        if (timePopup.isShowing()) {
            timePopup.dismiss();
        }
        customTimeDesc.setText(timeOptions.get(alertStartTime) + "-" + timeOptions.get(alertEndTime));
    }
}
