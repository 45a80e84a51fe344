/*
 * Edits a camera's scheduled power-on and power-off times and the master switch that enables both.
 * onCreate builds the hour and minute wheel data, connects the camera and loads the schedules from
 * the server. The loaded powerOnSchedule and powerOffSchedule fields then drive the views. The
 * picker dialogs and the switch each build new copies of both schedules and send them through
 * saveSchedules. Only a successful save replaces the two fields, refreshes the views and queues a
 * device sync. scheduleInfo comes from the load and is reused on every save, so saving depends on
 * loadSchedule having succeeded first.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfoPowerSchedule;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.fragment.WheelPickerDialogFragment;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.log.AntsLog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CameraSchedulePowerActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {

    private DeviceInfo deviceInfo;
    private AntsCamera camera;

    /**
     * Kept as fields so onPickerConfirmed can tell by reference which picker was confirmed.
     */
    private WheelPickerDialogFragment powerOnPicker;
    private WheelPickerDialogFragment powerOffPicker;

    /**
     * Two wheels: hours "00".."23" and minutes "00".."59". The index in each array equals the
     * numeric value, so a parsed hour or minute can be used directly as a wheel position.
     */
    private List<String[]> pickerValues;
    private List<String> pickerLabels;

    private TextView powerOnText;
    private TextView powerOffText;

    private ServerDeviceInfo scheduleInfo;
    private ServerDeviceInfoPowerSchedule powerOnSchedule;
    private ServerDeviceInfoPowerSchedule powerOffSchedule;

    private zjSwitch powerSwitch;
    private LinearLayout subItemsLayout;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_schedule_power);
        setTitle(R.string.camera_setting_timing_power_on_off_title);

        LabelLayout powerOnLayout = findView(R.id.llCameraSchedulePowerOn);
        powerOnText = (TextView) powerOnLayout.getDescriptionView();
        LabelLayout powerOffLayout = findView(R.id.llCameraSchedulePowerOff);
        powerOffText = (TextView) powerOffLayout.getDescriptionView();

        powerOnLayout.setOnClickListener(this);
        powerOffLayout.setOnClickListener(this);
        subItemsLayout = findView(R.id.llSchedulePowerSubItems);

        LabelLayout powerLayout = findView(R.id.llCameraSchedulePower);
        powerLayout.setOnClickListener(this);
        powerSwitch = (zjSwitch) powerLayout.getIndicatorView();
        powerSwitch.setOnSwitchChangedListener(this);

        initPickerData();

        uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().getDeviceInfo(uid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // The connection is started here because onSwitchChanged refuses to act while the camera
        // is disconnected.
        camera.connect();
        loadSchedule();
    }

    private void loadSchedule() {
        showLoading();
        DevicesManager.getInstance().getServerDeviceInfo(uid, new CloudCallback<ServerDeviceInfo>() {
            @Override
            public void onSuccess(int statusCode, ServerDeviceInfo result) {
                dismissLoading();
                // A null result leaves every field and view unchanged.
                if (result != null) {
                    AntsLog.d("CameraSchedulePowerActivity", " result: " + result.appParam);
                    scheduleInfo = result;
                    powerOnSchedule = result.powerOnSchedule;
                    powerOffSchedule = result.powerOffSchedule;
                    updateScheduleViews();
                }
            }

            @Override
            public void onError(int statusCode, Bundle data) {
                dismissLoading();
            }
        });
    }

    /**
     * Uses Locale.US so the two-digit strings use ASCII digits whatever the device locale. These
     * strings are concatenated into the stored schedule time.
     */
    private void initPickerData() {
        String[] hours = new String[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = String.format(Locale.US, "%02d", i);
        }
        String[] minutes = new String[60];
        for (int i = 0; i < 60; i++) {
            minutes[i] = String.format(Locale.US, "%02d", i);
        }
        pickerValues = Arrays.asList(hours, minutes);
        pickerLabels = Arrays.asList(getString(R.string.camera_setting_power_schedule_hour), getString(R.string.camera_setting_power_schedule_minute));
    }

    private void updateScheduleViews() {
        // Nothing is drawn until both schedules are known.
        if (powerOnSchedule == null || powerOffSchedule == null) {
            return;
        }
        // The switch is on only when at least one schedule is enabled. The device must also either
        // lack the TIME_POWERON ability or report a timed power-on state of 2. If both are
        // disabled, or the ability is present with another state, it is off. The detail rows
        // follow the switch.
        if (powerOnSchedule.enable == 0 && powerOffSchedule.enable == 0) {
            powerSwitch.setChecked(false);
        } else if ((deviceInfo.hasAbility(PlatformConst.Abilities.TIME_POWERON) && deviceInfo.getTimePowerOnState() == 2) || !deviceInfo.hasAbility(PlatformConst.Abilities.TIME_POWERON)) {
            powerSwitch.setChecked(true);
        } else {
            powerSwitch.setChecked(false);
        }
        subItemsLayout.setVisibility(powerSwitch.isChecked() ? View.VISIBLE : View.GONE);

        powerOnText.setText(formatSchedule(powerOnSchedule, "schedule_power_on"));
        powerOffText.setText(formatSchedule(powerOffSchedule, "schedule_power_off"));
    }

    /**
     * A valid time is exactly 10 characters, with the hour at positions 6-7 and the minute at 8-9.
     * For example "xxxxxx0730" shows as the formatted repeat days plus " 07:30". Any other value
     * falls back to a one-time label with 8:00 for power-on or 22:00 for power-off.
     */
    private String formatSchedule(ServerDeviceInfoPowerSchedule schedule, String type) {
        String hour = "";
        String minute = "";
        if (schedule != null && !TextUtils.isEmpty(schedule.time) && schedule.time.length() == 10) {
            hour = schedule.time.substring(6, 8);
            minute = schedule.time.substring(8, 10);
            return DeviceUtil.formatAlarmDays(this, schedule.repeater) + " " + hour + ":" + minute;
        } else {
            if ("schedule_power_on".equals(type)) {
                return getString(R.string.camera_setting_alarm_customize_once) + " 8:00";
            } else {
                return getString(R.string.camera_setting_alarm_customize_once) + " 22:00";
            }
        }
    }

    /**
     * Returns two nulls when the time is missing or not 10 characters long, which getScheduleTime
     * treats as no stored time.
     */
    private String[] splitTime(ServerDeviceInfoPowerSchedule schedule) {
        String[] time = new String[2];
        if (schedule != null && !TextUtils.isEmpty(schedule.time) && schedule.time.length() == 10) {
            time[0] = schedule.time.substring(6, 8);
            time[1] = schedule.time.substring(8, 10);
        }
        return time;
    }

    /**
     * Gives the wheel positions to preselect, using the default 8:00 or 22:00 when no valid time
     * exists. Example: stored minutes "07" and "30" parse to [7, 30]. These pick "07" and "30"
     * because the index equals the value.
     */
    private List<Integer> getScheduleTime(String scheduleType) {
        String[] time;
        List<Integer> defaultIndices;
        if (scheduleType.equals("schedule_power_on")) {
            defaultIndices = Arrays.asList(8, 0);
            time = splitTime(powerOnSchedule);
        } else {
            defaultIndices = Arrays.asList(22, 0);
            time = splitTime(powerOffSchedule);
        }
        if (!TextUtils.isEmpty(time[0]) && !TextUtils.isEmpty(time[1])) {
            return Arrays.asList(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
        }
        return defaultIndices;
    }

    private String getRepeatDays(ServerDeviceInfoPowerSchedule schedule) {
        return schedule == null ? "" : schedule.repeater;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llCameraSchedulePowerOn:
                // Both wheels wrap around, and the repeat-day selector starts from the stored
                // repeater, or from empty text when no schedule is loaded.
                powerOnPicker = new WheelPickerDialogFragment().setWheelData(pickerValues).setLabels(pickerLabels).setShowRepeatDay(true).setCyclic(true).setSelectedPositions(getScheduleTime("schedule_power_on"))
                        .setRepeatDays2(getRepeatDays(powerOnSchedule)).setSelectListener(new WheelPickerDialogFragment.DateSelectListener() {
                            @Override
                            public void onDateSelected(WheelPickerDialogFragment dialog, List<Integer> selectedIndexes, String repeatDays) {
                                onPickerConfirmed(dialog, selectedIndexes, repeatDays);
                            }
                        });
                powerOnPicker.show(getSupportFragmentManager(), "mPickerDialogOn");
                break;
            case R.id.llCameraSchedulePowerOff:
                powerOffPicker = new WheelPickerDialogFragment().setWheelData(pickerValues).setLabels(pickerLabels).setShowRepeatDay(true).setCyclic(true).setSelectedPositions(getScheduleTime("schedule_power_off"))
                        .setRepeatDays2(getRepeatDays(powerOffSchedule)).setSelectListener(new WheelPickerDialogFragment.DateSelectListener() {
                            @Override
                            public void onDateSelected(WheelPickerDialogFragment dialog, List<Integer> selectedIndexes, String repeatDays) {
                                onPickerConfirmed(dialog, selectedIndexes, repeatDays);
                            }
                        });
                powerOffPicker.show(getSupportFragmentManager(), "mPickerDialogOff");
                break;
            case R.id.llCameraSchedulePower:
                // Tapping the whole row acts as a toggle request. The switch itself is only
                // changed by updateScheduleViews after a successful save, or reverted on refusal.
                onSwitchChanged(powerSwitch, !powerSwitch.isChecked());
                break;
        }
    }

    /**
     * Both schedules are always sent together. Each starts from the type's default and copies the
     * loaded repeater, its non-empty time and its enable flag. Only the one matching the confirmed
     * picker gets the new time and repeat days, and choosing a time always enables it. The other
     * schedule is sent unchanged.
     */
    public void onPickerConfirmed(WheelPickerDialogFragment picker, List<Integer> selectedIndices, String repeatDays) {
        ServerDeviceInfoPowerSchedule newOnSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_on");
        ServerDeviceInfoPowerSchedule newOffSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_off");

        if (powerOnSchedule != null) {
            newOnSchedule.repeater = powerOnSchedule.repeater;
            if (!TextUtils.isEmpty(powerOnSchedule.time)) {
                newOnSchedule.time = powerOnSchedule.time;
            }
            newOnSchedule.enable = powerOnSchedule.enable;
        }
        if (powerOffSchedule != null) {
            newOffSchedule.repeater = powerOffSchedule.repeater;
            if (!TextUtils.isEmpty(powerOffSchedule.time)) {
                newOffSchedule.time = powerOffSchedule.time;
            }
            newOffSchedule.enable = powerOffSchedule.enable;
        }

        if (picker == powerOnPicker) {
            newOnSchedule.enable = 1;
            newOnSchedule.repeater = repeatDays;
            newOnSchedule.time = buildScheduleTime(selectedIndices, "schedule_power_on");
        } else if (picker == powerOffPicker) {
            newOffSchedule.enable = 1;
            newOffSchedule.repeater = repeatDays;
            newOffSchedule.time = buildScheduleTime(selectedIndices, "schedule_power_off");
        }

        saveSchedules(newOnSchedule, newOffSchedule);
    }

    private String buildScheduleTime(List<Integer> selectedIndices, String scheduleType) {
        // Falls back to the type's default time when the selection or wheel data is missing.
        if (selectedIndices == null || pickerValues == null || pickerValues.get(0) == null || pickerValues.get(1) == null) {
            return ServerDeviceInfoPowerSchedule.buildDefaultTime(scheduleType);
        }
        String datePart = TimeUtil.formatShortDate(System.currentTimeMillis());
        // The time is today's short date followed by the two-digit hour and minute. Example:
        // selection [7, 30] gives the date part + "07" + "30". The display code expects this
        // result to be 10 characters long.
        return datePart + pickerValues.get(0)[selectedIndices.get(0)] + pickerValues.get(1)[selectedIndices.get(1)];
    }

    private void saveSchedules(final ServerDeviceInfoPowerSchedule newOnSchedule, final ServerDeviceInfoPowerSchedule newOffSchedule) {
        showLoading();
        if (newOnSchedule != null) {
            // Both schedules are adjusted against the server info from loadSchedule before upload.
            newOnSchedule.normalizeTime(scheduleInfo);
        }
        if (newOffSchedule != null) {
            newOffSchedule.normalizeTime(scheduleInfo);
        }
        DevicesManager.getInstance().setServerDeviceInfoSchedulePower(scheduleInfo, newOnSchedule, newOffSchedule, new CloudCallback() {
            @Override
            public void onSuccess(int statusCode, Object result) {
                dismissLoading();
                AntsLog.d("CameraSchedulePowerActivity", " setServerDeviceInfoSchedulePower success");
                // Local state changes only after the server accepts the save. On error the
                // previous schedules and views stay as they were.
                powerOnSchedule = newOnSchedule;
                powerOffSchedule = newOffSchedule;
                updateScheduleViews();
                // Asks the device manager to sync this camera after the server-side change.
                DevicesManager.getInstance().queueDeviceSync(uid);
            }

            @Override
            public void onError(int statusCode, Bundle data) {
                dismissLoading();
            }
        });
    }

    @Override
    public void onSwitchChanged(zjSwitch source, boolean on) {
        // With no camera connection the toggle is undone and a disconnected message is shown, so
        // no save is attempted.
        if (!camera.isConnected()) {
            source.setChecked(!on);
            getHelper().showMessage(R.string.camera_status_disconnected);
            return;
        }

        if (source == powerSwitch) {
            // If the TIME_POWERON ability check fails, the switch is reverted and nothing is
            // saved.
            if (camera.isConnected() && getHelper().checkAbility(PlatformConst.Abilities.TIME_POWERON, deviceInfo)) {
                StatisticHelper.sendYiEvent(this, YiEvent.TimeSwitchClick);
                ServerDeviceInfoPowerSchedule newOnSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_on");
                ServerDeviceInfoPowerSchedule newOffSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_off");
                if (powerOnSchedule != null) {
                    newOnSchedule.repeater = powerOnSchedule.repeater;
                    if (!TextUtils.isEmpty(powerOnSchedule.time)) {
                        newOnSchedule.time = powerOnSchedule.time;
                    }
                }
                if (powerOffSchedule != null) {
                    newOffSchedule.repeater = powerOffSchedule.repeater;
                    if (!TextUtils.isEmpty(powerOffSchedule.time)) {
                        newOffSchedule.time = powerOffSchedule.time;
                    }
                }
                // Both schedules are set to the same enable state while keeping their loaded times
                // and repeaters. Unlike the picker path, the old enable flags are not copied.
                newOnSchedule.enable = on ? 1 : 0;
                newOffSchedule.enable = on ? 1 : 0;
                saveSchedules(newOnSchedule, newOffSchedule);
            } else {
                source.setChecked(!on);
            }
        }
    }
}
