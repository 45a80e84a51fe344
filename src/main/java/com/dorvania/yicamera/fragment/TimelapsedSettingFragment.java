/*
 * Runs a camera's timelapse from a settings panel: the user picks a shooting span and an output
 * video length, starts or stops the job, and sees the time left. Both choices are saved per camera
 * uid in PreferenceHelper and reloaded when the view is built. Starting queries the camera for its
 * pan-tilt state and any running job, registers the job with CloudApi, and then sends state 2 to
 * the camera. A Handler poll loop asks the camera for its remaining time every five seconds while
 * isPolling is set, and updates the controls until the time reaches zero.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.activity.cloud.CloudActivateStorageActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalChooseProductActivity;
import com.dorvania.yicamera.activity.cloud.CloudServiceChooseActivity;
import com.dorvania.yicamera.activity.user.UserMessageActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.CloudFreeInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

/**
 * Receives clicks from the panel and picks from both wheel dialogs; onDateSelected and
 * onWheelsChanged tell the shooting dialog from the video dialog by comparing against the stored
 * dialog fields.
 */
public class TimelapsedSettingFragment extends BaseFragment implements View.OnClickListener, WheelPickerDialogFragment.DateSelectListener, WheelPickerDialogFragment.WheelsChangedListener {
    private static final String TAG = "TimelapsedSettingFragment";
    /**
     * Camera uid read from the arguments; it is also the suffix of every preference key used here.
     */
    protected String uid;
    protected DeviceInfo deviceInfo;
    /**
     * Set only when deviceInfo was found, so a non-null camera means deviceInfo is also non-null.
     */
    protected AntsCamera camera;

    private TextView remindedTimeView;
    private TextView shootDurationView;
    private TextView videoDurationView;
    private TextView enableView;
    private TextView shootDurationLabelView;
    private TextView videoDurationLabelView;
    private WheelPickerDialogFragment shootDurationDialog;
    private WheelPickerDialogFragment videoDurationDialog;
    /**
     * Single-wheel data for the video length dialog; it wraps secondOptions and is rebuilt
     * whenever the shooting span changes.
     */
    private List<String[]> remindedTimeOptions;
    /**
     * Three wheels in this order: days (hourOptions), hours (dayHourOptions) and minutes
     * (minuteOptions).
     */
    private List<String[]> shootDurationOptions;
    private String[] secondOptions;
    private String[] hourOptions;
    private String[] dayHourOptions;
    private String[] minuteOptions;
    private List<Integer> selectedShootIndexes;
    private List<Integer> selectedVideoIndexes;
    /**
     * Shooting span and video length, both in seconds; 0 means the user has not chosen yet, and
     * starting then shows an alert.
     */
    private int shootDuration;
    private int videoDuration;

    /**
     * Highest value on the hour wheel: 23 for devices with LAPSE_VIDEO, otherwise 12.
     */
    private int maxDayHour = 12;
    /**
     * True while the camera reports a running timelapse; it locks both duration pickers in
     * onClick.
     */
    private boolean isTimelapsing;
    /**
     * Guards the poll loop so that startPolling posts only one chain, and so that replies stop
     * reposting once stopPolling clears it.
     */
    private boolean isPolling;
    private Handler handler = new Handler();
    /**
     * Each run sends one device-info query; the reply reposts this runnable while the job is still
     * running.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            getClassName();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must carry "uid", so the fragment has to be built through newInstance.
        uid = args.getString("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        if (deviceInfo != null) {
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            // Connects as soon as the fragment is created, so that later polls and start commands
            // find a live session.
            camera.connect();
        }
        // Runs after deviceInfo is resolved, because the wheel ranges depend on its LAPSE_VIDEO
        // ability.
        initOptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_timelapsed_setting, container, false);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        root.findViewById(R.id.tvTimeLapsedTips).setOnClickListener(this);
        root.findViewById(R.id.ivTimeLapsedEnable).setOnClickListener(this);
        root.findViewById(R.id.llTimelapsedShootDuration).setOnClickListener(this);
        root.findViewById(R.id.llTimelapsedVideoDuration).setOnClickListener(this);
        remindedTimeView = (TextView) root.findViewById(R.id.tvTimelapsedRemindedTime);
        shootDurationView = (TextView) root.findViewById(R.id.tvShootTimeSelect);
        videoDurationView = (TextView) root.findViewById(R.id.tvTimelapsedSelect);
        enableView = (TextView) root.findViewById(R.id.ivTimeLapsedEnable);
        shootDurationLabelView = (TextView) root.findViewById(R.id.tvShootTimeLabel);
        videoDurationLabelView = (TextView) root.findViewById(R.id.tvTimelapsedLabel);
        root.findViewById(R.id.btnTimelapsedPhotos).setOnClickListener(this);
        // Restores the last choices for this uid; a missing key gives 0, which leaves the default
        // text in place.
        shootDuration = PreferenceHelper.getInstance().getInt("TIMELAPSED_SHOOT_DURATION" + uid, 0);
        videoDuration = PreferenceHelper.getInstance().getInt("TIMELAPSED_VIDEO_DURATION" + uid, 0);
        // Wheel positions are rebuilt only when both values are stored; otherwise the defaults
        // from initOptions stay.
        if (shootDuration != 0 && videoDuration != 0) {
            initSelectedFromDuration();
        }
        if (shootDuration != 0) shootDurationView.setText(formatDuration(shootDuration));
        if (videoDuration != 0) {
            // The video length is shown as a raw second count with the seconds label, for example
            // 23 plus that label.
            videoDurationView.setText(String.format(Locale.getDefault(), "%d%s", videoDuration, getString(R.string.camera_setting_power_schedule_second)));
        }
    }

    /**
     * Poll step: queries the camera and reposts itself from the reply. A disconnected camera ends
     * polling, which also resets the controls to idle.
     */
    private void getClassName() {
        AntsLog.d(TAG, "getTimelapsedProgress  ");
        if (camera != null && camera.isConnected()) {
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                    handleDeviceInfo(sMsgAVIoctrlDeviceInfoResp);
                }

                public void handleDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp obj) {
                    if (obj != null) {
                        AntsLog.d(TAG, "v1_lapse_left_time: " + obj.v1_lapse_left_time);
                        // Zero left time means the job has ended. The parent is told only if this
                        // app recorded a start through pref_key_timelapsed.
                        if (obj.v1_lapse_left_time == 0) {
                            stopPolling();
                            if (PreferenceHelper.getInstance().getBoolean("pref_key_timelapsed" + uid, false)) {
                                notifyParentStopped();
                            }
                        } else {
                            if (isPolling) {
                                // A failed query also reposts after 5 s, so a temporary error does
                                // not end polling; only a disconnect or zero left time does.
                                handler.postDelayed(pollRunnable, 5000L);
                            }
                        }
                        updateStateUi(obj.v1_lapse_left_time);
                    }
                }

                @Override
                public void onError(int err) {
                    AntsLog.d(TAG, "onError: " + err);
                    if (isPolling) {
                        handler.postDelayed(pollRunnable, 5000L);
                    }
                }
            });
        } else {
            AntsLog.d(TAG, "camera is not connected  ");
            stopPolling();
        }
    }

    /**
     * Switches the controls between idle (leftTime 0) and running. When the fragment is not
     * attached it returns early and touches no views.
     */
    private void updateStateUi(int leftTime) {
        if (!(isAdded() && !isDetached())) {
            AntsLog.d(TAG, " fragment is detached");
            return;
        }
        if (leftTime == 0) {
            isTimelapsing = false;
            remindedTimeView.setText("");
            enableView.setSelected(false);
            enableView.setText(R.string.camera_timelapse_start);
            shootDurationLabelView.setEnabled(true);
            shootDurationView.setEnabled(true);
            videoDurationLabelView.setEnabled(true);
            videoDurationView.setEnabled(true);
        } else {
            enableView.setSelected(true);
            enableView.setText(R.string.camera_timelapse_stop);
            shootDurationLabelView.setEnabled(false);
            shootDurationView.setEnabled(false);
            videoDurationLabelView.setEnabled(false);
            videoDurationView.setEnabled(false);
            // A negative leftTime still marks the job as running, but the remaining-time text is
            // left unchanged.
            if (leftTime > 0) {
                remindedTimeView.setText(formatRemindedTime(leftTime));
            }
            isTimelapsing = true;
        }
        // The activity is told the left time in every case, including 0.
        if (getActivity() != null && getActivity() instanceof CameraPlayerV2Activity) {
            ((CameraPlayerV2Activity) getActivity()).showNetworkNotice(leftTime);
        }
    }

    /**
     * Rounds down to whole minutes and leaves out leading zero units. Example: 90061 s gives 1
     * day, 1 hour, 1 minute; 7200 s gives 2 hours, 0 minutes.
     */
    private String formatDuration(int second) {
        int day = second / 86400;
        int hour = second % 86400 / 3600;
        int minute = second % 3600 / 60;
        if (day > 0) {
            return String.format(Locale.getDefault(), "%d%s%d%s%d%s",
                    day, getString(R.string.camera_setting_power_schedule_day),
                    hour, getString(R.string.camera_setting_power_schedule_hour),
                    minute, getString(R.string.camera_setting_power_schedule_minute));
        } else if (hour > 0) {
            return String.format(Locale.getDefault(), "%d%s%d%s",
                    hour, getString(R.string.camera_setting_power_schedule_hour),
                    minute, getString(R.string.camera_setting_power_schedule_minute));
        } else {
            return String.format(Locale.getDefault(), "%d%s", minute, getString(R.string.camera_setting_power_schedule_minute));
        }
    }

    /**
     * Same breakdown as formatDuration, but under one minute it shows seconds: 45 gives 45 plus
     * the seconds label, followed by the remaining-time suffix.
     */
    private String formatRemindedTime(int sec) {
        String formatStr;
        int day = sec / 86400;
        int hour = sec % 86400 / 3600;
        int minute = sec % 3600 / 60;
        int second = sec % 60;
        if (day > 0) {
            formatStr = String.format(Locale.getDefault(), "%d%s%d%s%d%s",
                    day, getString(R.string.camera_setting_power_schedule_day),
                    hour, getString(R.string.camera_setting_power_schedule_hour),
                    minute, getString(R.string.camera_setting_power_schedule_minute));
        } else if (hour > 0) {
            formatStr = String.format(Locale.getDefault(), "%d%s%d%s",
                    hour, getString(R.string.camera_setting_power_schedule_hour),
                    minute, getString(R.string.camera_setting_power_schedule_minute));
        } else if (minute > 0) {
            formatStr = String.format(Locale.getDefault(), "%d%s", minute, getString(R.string.camera_setting_power_schedule_minute));
        } else {
            formatStr = String.format(Locale.getDefault(), "%d%s", second, getString(R.string.camera_setting_power_schedule_second));
        }
        return formatStr + " " + getString(R.string.camera_player_timelapsed_reminded_time);
    }

    public static TimelapsedSettingFragment newInstance(String uid) {
        TimelapsedSettingFragment fragment = new TimelapsedSettingFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTimeLapsedEnable:
                // not selected means timelapse is not running, so just start it
                if (!enableView.isSelected()) {
                    startTimelapse();
                    // stop timelapse, must show dialog to ask for confirm
                } else {
                    getActivityHelper().showConfirmDialog(R.string.camera_player_timelapsed_stop_msg, R.string.camera_player_timelapsed_continue, R.string.camera_player_timelapsed_stop_now, new SimpleDialogCallback() {
                        @Override
                        public void onConfirm(SimpleDialogFragment simpleDialogFragment) {

                            // Any state other than 2 stops the job; 1 is sent only after the user
                            // confirms.
                            setTimelapseState(1);

                        }
                        @Override
                        public void onCancel(SimpleDialogFragment simpleDialogFragment) {

                        }

                    });
                }
                break;
            case R.id.llTimelapsedShootDuration:
                // Durations cannot be edited while a job runs; the user gets a toast instead.
                if (!isTimelapsing) {
                    showShootDurationDialog();
                } else {
                    getActivityHelper().showToast(R.string.camera_player_timelapsed_disable_time_edit);
                }
                break;
            case R.id.llTimelapsedVideoDuration:
                if (!isTimelapsing) {
                    showVideoDurationDialog();
                } else {
                    getActivityHelper().showToast(R.string.camera_player_timelapsed_disable_time_edit);
                }
                break;
            case R.id.tvTimeLapsedTips:
                if (getActivity() != null) {
                    TimelapsedSampleDialogFragment.newInstance().showDialog(getFragmentManager());
                }
                break;
            case R.id.btnTimelapsedPhotos:
                Intent intent = new Intent(getActivity(), UserMessageActivity.class);
                // Opens the message list on alert page type 2, with a way back to this screen.
                intent.putExtra("alertPageType", 2);
                intent.putExtra("canReturn", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * No-op callback shared by the information dialogs that block a start.
     */
    private SimpleDialogCallback dialogListener = new SimpleDialogCallback() {
        @Override
        public void onConfirm(SimpleDialogFragment simpleDialogFragment) {
        }

        @Override
        public void onCancel(SimpleDialogFragment simpleDialogFragment) {

        }
    };

    /**
     * Checks run in order. An over-long span reopens the picker. A busy pan-tilt unit, unset
     * durations or a running job each end the start with a message. Otherwise the job is
     * registered in the cloud, and only after that is the camera told to start.
     */
    private void startTimelapse() {
        if (camera != null) {
            // On LAPSE_VIDEO devices whose network type is not 2, spans over HALF_DAY (43200 s)
            // are not started; the picker reopens so the user can shorten the span.
            if (deviceInfo.hasAbility(PlatformConst.Abilities.LAPSE_VIDEO) && deviceInfo.getNetworkType() != 2 && shootDuration > HALF_DAY) {
                showShootDurationDialog();
            } else {
                camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                        handleDeviceInfo(sMsgAVIoctrlDeviceInfoResp);
                    }

                    public void handleDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp obj) {
                        // End of the job as epoch seconds: the span is added in milliseconds
                        // before dividing. Example: shootDuration 3600 gives the current time in
                        // seconds plus 3600.
                        final long endTime = (System.currentTimeMillis() + shootDuration * 1000) / 1000;
                        final int timelapsedTime = videoDuration;
                        AntsLog.d(TAG, "obj: " + obj.v1_lapse_left_time + " endTime: " + endTime + " timelapsedTime: " + timelapsedTime);
                        AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp pizInfo = obj.pizInfo;
                        if (pizInfo != null) {
                            // Cruising and motion tracking each block a start; when both are on,
                            // the message names the combined state.
                            if (pizInfo.curiseState == 1 && pizInfo.motionTrackState == 1) {
                                getActivityHelper().showMessageDialog(String.format(getString(R.string.camera_player_timelapsed_start_failed_reason), getString(R.string.device_state_trace_cruising)), R.string.know, dialogListener);
                                return;
                            } else if (pizInfo.curiseState == 1) {
                                getActivityHelper().showMessageDialog(String.format(getString(R.string.camera_player_timelapsed_start_failed_reason), getString(R.string.device_state_cruising)), R.string.know, dialogListener);
                                return;
                            } else if (pizInfo.motionTrackState == 1) {
                                getActivityHelper().showMessageDialog(String.format(getString(R.string.camera_player_timelapsed_start_failed_reason), getString(R.string.device_state_trace)), R.string.know, dialogListener);
                                return;
                            }
                        }
                        if (shootDuration == 0 || videoDuration == 0) {
                            getActivityHelper().showAlertDialog(R.string.camera_timelapsed_dialog_msg_shoot_duration, R.string.ok, dialogListener);
                        } else if (obj.v1_lapse_left_time == 0) {
                            // Only a camera with no running job (left time 0) gets a cloud
                            // registration. The camera start is sent only from its success
                            // callback.
                            CloudApi.verifyCode(uid, String.valueOf(endTime), String.valueOf(timelapsedTime), new CloudCallback<Boolean>() {
                                @Override
                                public void onSuccess(int code, Boolean result) {
                                    AntsLog.d(TAG, "onSuccess ");
                                    setTimelapseState(2);
                                }

                                @Override
                                public void onError(int code, Bundle bundle) {
                                    AntsLog.d(TAG, "onFailure ");
                                    getActivityHelper().showToast(R.string.camera_player_timelapsed_start_failed);
                                }
                            });
                        } else {
                            // Left time other than zero means a job is already running, so nothing
                            // is sent.
                            getActivityHelper().showToast(R.string.camera_player_timelapsed_processing);
                        }
                    }

                    @Override
                    public void onError(int err) {
                        AntsLog.d(TAG, "onError: " + err);
                    }
                });
            }
        }
    }

    // state 2 starts the timelapse, any other value stops it
    private void setTimelapseState(final int state) {
        if (camera != null) {
            // refreshActivity runs before the command is sent, and showActivityDialog runs after
            // either outcome.
            refreshActivity();
            camera.getCommandHelper().setTimelapsedState(state, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(final AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
                    handleDeviceInfo(sMsgAVIoctrlDeviceInfoResp);
                }

                public void handleDeviceInfo(final AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp obj) {
                    AntsLog.d(TAG, " sMsgAVIoctrlDeviceInfoResp: " + obj.v1_lapse_left_time);
                    if (state == 2) {
                        isTimelapsing = true;
                        // A successful start begins polling after 500 ms and records the flag that
                        // later lets the poll loop notify the parent when the job ends.
                        startPolling(500);
                        PreferenceHelper.getInstance().putBoolean("pref_key_timelapsed" + uid, true);
                    } else {
                        isTimelapsing = false;
                        stopPolling();
                        notifyParentStopped();
                        // After a stop, the cloud call's result is only logged; the panel has
                        // already switched to idle.
                        CloudApi.updateItemName(uid, "5", new CloudCallback<Boolean>() {
                            @Override
                            public void onSuccess(int code, Boolean result) {
                                AntsLog.d(TAG, " stopTimelapsedPhotographyByUID: " + result);
                            }

                            @Override
                            public void onError(int code, Bundle bundle) {
                                AntsLog.d(TAG, " stopTimelapsedPhotographyByUID: onFailure ");
                            }
                        });
                    }
                    showActivityDialog();
                    // The UI follows the left time in the camera's reply, not the requested state.
                    updateStateUi(obj.v1_lapse_left_time);
                }

                @Override
                public void onError(int err) {
                    showActivityDialog();
                    AntsLog.d(TAG, " failed");
                }
            });
        }
    }


    private void showVideoDurationDialog() {
        // Single wheel over secondOptions, which holds the valid video lengths for the current
        // shooting span.
        videoDurationDialog = new WheelPickerDialogFragment()
                .setWheelData(remindedTimeOptions)
                .setSelectedPositions(selectedVideoIndexes)
                .setLabels(Collections.singletonList(getString(R.string.camera_setting_power_schedule_second)))
                .setSelectListener(this)
                .setShowRepeatDay(false)
                .setCyclic(false)
                .setBottomButton(false);
        videoDurationDialog.show(getFragmentManager(), "timelapsedDurationDialog");
    }

    private void showShootDurationDialog() {
        // Registers this fragment as wheel listener so that onWheelsChanged can apply the warning,
        // the 7-day cap and the 10-minute floor while the user scrolls.
        shootDurationDialog = new WheelPickerDialogFragment()
                .setWheelData(shootDurationOptions)
                .setSelectedPositions(selectedShootIndexes)
                .setLabels(Arrays.asList(getString(R.string.camera_setting_power_schedule_day), getString(R.string.camera_setting_power_schedule_hour), getString(R.string.camera_setting_power_schedule_minute)))
                .setSelectListener(this)
                .setShowRepeatDay(false)
                .setWheelListener(this)
                .setCyclic(false)
                .setBottomButton(false);
        shootDurationDialog.show(getFragmentManager(), "shootDurationDialog");
    }

    /**
     * Twelve hours in seconds (43200). It is the largest span started on LAPSE_VIDEO devices on
     * network types other than 2, and the point where the video-length range starts to scale.
     */
    private static final int HALF_DAY = 3600 * 12;

    private void initOptions() {

        if (deviceInfo != null && deviceInfo.hasAbility(PlatformConst.Abilities.LAPSE_VIDEO)) {
            maxDayHour = 23;
        } else {
            maxDayHour = 12;
        }

        // Day wheel with values 0..7; the day value 7 is capped in onWheelsChanged.
        hourOptions = new String[8];
        for (int i = 0; i <= 7; i++) {
            hourOptions[i] = String.valueOf(i);
        }

        dayHourOptions = new String[maxDayHour + 1];
        for (int i = 0; i <= maxDayHour; i++) {
            dayHourOptions[i] = String.valueOf(i);
        }

        minuteOptions = new String[60];
        for (int i = 0; i <= 59; i++) {
            minuteOptions[i] = String.valueOf(i);
        }
        shootDurationOptions = Arrays.asList(hourOptions, dayHourOptions, minuteOptions);
        // Default shooting selection is index 0, 2, 0, which is 0 days, 2 hours and 0 minutes;
        // initVideoDurationOptions below recomputes the video index from videoDuration.
        selectedShootIndexes = Arrays.asList(0, 2, 0);
        selectedVideoIndexes = Collections.singletonList(18);

        initVideoDurationOptions();
    }

    /**
     * Splits the saved span into day, hour and minute and finds each as text in its wheel. A value
     * missing from its wheel gives -1.
     */
    private void initSelectedFromDuration() {
        int day = shootDuration / (86400);
        int hour = shootDuration % (86400) / 3600;
        int min = shootDuration % 3600 / 60;

        Integer indexHour = indexOfOption(day + "", hourOptions);
        Integer indexDayHour = indexOfOption(hour + "", dayHourOptions);
        Integer indexMin = indexOfOption(min + "", minuteOptions);
        // Devices without LAPSE_VIDEO get only hour and minute positions.
        if (deviceInfo != null && deviceInfo.hasAbility(PlatformConst.Abilities.LAPSE_VIDEO)) {
            selectedShootIndexes = Arrays.asList(indexHour, indexDayHour, indexMin);
        } else {
            selectedShootIndexes = Arrays.asList(indexDayHour, indexMin);
        }
        initVideoDurationOptions();
    }

    /**
     * Linear search by string value; returns -1 when no option matches.
     */
    private int indexOfOption(String option, String[] options) {
        for (int i = 0; i < options.length; i++) {
            if (option.equals(options[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns wheel positions into seconds by reading the chosen strings. Three wheels: (1, 2, 30)
     * gives (1440 + 120 + 30) * 60 = 95400. One wheel: the value of secondOptions at that index.
     * Any other shape gives 0.
     */
    private int secondsFromIndexes(List<Integer> selectedIndexes) {
        int secondsStr = 0;
        if (selectedIndexes != null && selectedIndexes.size() == 3 && shootDurationOptions != null && shootDurationOptions.size() == 3) {
            int dayHour = Integer.parseInt(hourOptions[selectedIndexes.get(0)]);
            int hour = Integer.parseInt(dayHourOptions[selectedIndexes.get(1)]);
            int minute = Integer.parseInt(minuteOptions[selectedIndexes.get(2)]);
            secondsStr = (dayHour * 24 * 60 + hour * 60 + minute) * 60;
        } else if (selectedIndexes != null && selectedIndexes.size() == 2 && shootDurationOptions != null && shootDurationOptions.size() == 2) {
            int hour = Integer.parseInt(dayHourOptions[selectedIndexes.get(0)]);
            int minute = Integer.parseInt(minuteOptions[selectedIndexes.get(1)]);
            secondsStr = (hour * 60 + minute) * 60;
        } else if (selectedIndexes != null && selectedIndexes.size() == 1 && remindedTimeOptions != null && remindedTimeOptions.size() == 1) {
            int second = Integer.parseInt(secondOptions[selectedIndexes.get(0)]);
            secondsStr = second;
        }
        AntsLog.d(TAG, " secondsStr: " + secondsStr);
        return secondsStr;
    }

    @Override
    public void onDateSelected(WheelPickerDialogFragment dialogFragment, List<Integer> selectedIndexes, String leftTopText) {
        if (dialogFragment == shootDurationDialog) {
            // When the dialog's right button reads as the subscribe text, the tap opens a purchase
            // flow and the selection is not kept.
            if (getString(R.string.do_subcribe).equals(dialogFragment.getRightText())) {
                Intent intent;
                if (RegionHelper.isChina()) {
                    // In China, a valid free cloud offer opens activation; without one, and
                    // outside China, the user goes to product choice.
                    CloudFreeInfo info = deviceInfo.getValidFreeCloud();
                    if (info != null) {
                        intent = new Intent(getActivity(), CloudActivateStorageActivity.class);
                        intent.putExtra("cschargeinfo", info);
                        StatisticHelper.sendBuyOrActivateClick(getActivity(), false);
                    } else {
                        intent = new Intent(getActivity(), CloudServiceChooseActivity.class);
                        StatisticHelper.sendBuyOrActivateClick(getActivity(), true);
                    }
                } else {
                    intent = new Intent(getActivity(), CloudInternationalChooseProductActivity.class);
                    StatisticHelper.sendBuyOrActivateClick(getActivity(), true);
                }
                intent.putExtra("uid", deviceInfo.uid);
                startActivity(intent);
            } else {
                // The incoming list itself is stored and may be changed below, so the seconds
                // computed from selectedIndexes reflect the capped value.
                selectedShootIndexes = selectedIndexes;
                if (deviceInfo != null && deviceInfo.hasAbility(PlatformConst.Abilities.LAPSE_VIDEO) && deviceInfo.getNetworkType() != 2) {
                    if (selectedIndexes != null && selectedIndexes.size() == 3 && shootDurationOptions != null && shootDurationOptions.size() == 3) {
                        // Caps the span at index 0, 12, 0, which is 12 hours (43200 s), on the
                        // same devices that startTimelapse refuses above HALF_DAY. Example: 0
                        // days, 13 hours becomes 0, 12, 0.
                        if (selectedIndexes.get(0) != 0 || selectedIndexes.get(1) > 12 || (selectedIndexes.get(1) == 12 && selectedIndexes.get(2) != 0)) {
                            selectedShootIndexes.set(0, 0);
                            selectedShootIndexes.set(1, 12);
                            selectedShootIndexes.set(2, 0);
                        }
                    } else if (selectedIndexes != null && selectedIndexes.size() == 2 && shootDurationOptions != null && shootDurationOptions.size() == 2) {
                        if (selectedIndexes.get(0) == dayHourOptions.length - 1 && selectedIndexes.get(1) != 0) {
                            selectedShootIndexes.set(0, 12);
                            selectedShootIndexes.set(1, 0);
                        }
                    }
                }
                // The new span is saved right away, and the video range is rebuilt and clamped so
                // that the saved video length stays valid for it.
                shootDuration = secondsFromIndexes(selectedIndexes);
                PreferenceHelper.getInstance().putInt("TIMELAPSED_SHOOT_DURATION" + uid, shootDuration);
                shootDurationView.setText(formatDuration(shootDuration));
                initVideoDurationOptions();
                clampVideoDuration();
            }
        } else if (dialogFragment == videoDurationDialog) {
            // Video length is the wheel value itself in seconds, saved per uid.
            selectedVideoIndexes = selectedIndexes;
            videoDuration = secondsFromIndexes(selectedIndexes);
            PreferenceHelper.getInstance().putInt("TIMELAPSED_VIDEO_DURATION" + uid, videoDuration);
            videoDurationView.setText(String.format(Locale.getDefault(), "%d%s", videoDuration, getString(R.string.camera_setting_power_schedule_second)));
        }
    }

    @Override
    public void onWheelsChanged(WheelPickerDialogFragment wheelPicker, List<WheelView> wheels) {
        if (!isAdded()) return;
        if (wheelPicker == shootDurationDialog) {
            // Shows a red warning while the wheels pass 12 hours, but only for cameras with share
            // type 0, LAPSE_VIDEO and a network type other than 2.
            if (deviceInfo != null && deviceInfo.shareType == 0 && deviceInfo.hasAbility(PlatformConst.Abilities.LAPSE_VIDEO) && deviceInfo.getNetworkType() != 2 && (wheels.get(0).getCurrentItem() > 0 || wheels.get(1).getCurrentItem() > 12 || (wheels.get(1).getCurrentItem() == 12 && wheels.get(2).getCurrentItem() != 0))) {
                wheelPicker.setCenterText(getString(R.string.timelapsed_ex_unsubcribe_warn));
                wheelPicker.setCenterTextColor(Color.parseColor("#ffe42749"));
                wheelPicker.setCenterTextVisibility(View.VISIBLE);
            } else {
                wheelPicker.setCenterTextVisibility(View.GONE);
            }

            //天数为7时，其它两个滚轮归零
            if (wheels.get(0).getCurrentItem() == 7) {
                // Scrolling each wheel back by its current index brings it to 0, so 7 days is the
                // longest span.
                wheels.get(1).scroll(-wheels.get(1).getCurrentItem(), 10);
                wheels.get(2).scroll(-wheels.get(2).getCurrentItem(), 10);
            }

            //时间最短为10分钟模式
            if (wheels.get(0).getCurrentItem() == 0 && wheels.get(1).getCurrentItem() == 0) {
                if (wheels.get(2).getCurrentItem() <= 9) {
                    // Moves the minute wheel forward to 10. Example: minute index 3 scrolls by 7.
                    wheels.get(2).scroll(10 - wheels.get(2).getCurrentItem(), 10);
                }
            }

        }
    }

    private void notifyParentStopped() {
        // Clears the running flag only when the parent is the player bottom fragment; otherwise
        // the flag stays set.
        if (getParentFragment() instanceof CameraPlayerBottomFragment) {
            ((CameraPlayerBottomFragment) getParentFragment()).notifyActivityReady();
            PreferenceHelper.getInstance().putBoolean("pref_key_timelapsed" + uid, false);
        }
    }


    /**
     * Entry point for device info that arrives after a reconnect; a running job restarts polling,
     * and startPolling ignores the call if a loop already runs.
     */
    public void onDeviceInfoReceived(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp obj) {
        AntsLog.d(TAG, " onDeviceConnected: .. " + isAdded() + " leftTime: " + obj.v1_lapse_left_time);
        // 设备重连后，根据延时摄影剩余时间大于0，重启轮询
        if (obj.v1_lapse_left_time != 0) {
            startPolling(500);
        }
    }

    private void stopPolling() {
        AntsLog.d(TAG, "stopPollingRunnable isPolling： " + isPolling);
        if (isPolling) {
            // Resets the controls to idle before clearing the Handler queue. It has no effect when
            // no loop is running.
            updateStateUi(0);
            handler.removeCallbacksAndMessages(null);
            isPolling = false;
        }
    }

    private void startPolling(long delayMillis) {
        AntsLog.d(TAG, "startPollingRunnable isPolling： " + isPolling);
        if (!isPolling) {
            // The first poll runs after delayMillis; later polls are rescheduled from each reply
            // at 5 s.
            handler.postDelayed(pollRunnable, delayMillis);
            isPolling = true;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPolling();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Polling also stops when state is saved, so no reply updates views after that;
        // onDeviceInfoReceived or a new start can restart it.
        stopPolling();
    }

    private void initVideoDurationOptions() {
        // Spans of 12 hours or more allow video lengths from shootDuration / 8640 to shootDuration
        // / 1440 seconds. Example: 43200 gives 5..30; 7 days (604800) gives 70..420. Shorter spans
        // always allow 5..30.
        if (shootDuration >= HALF_DAY) {
            int fromSecond = shootDuration / (6 * 24 * 60);
            int toSecond = shootDuration / (24 * 60);
            secondOptions = new String[toSecond - fromSecond + 1];
            for (int i = 0; i < secondOptions.length; i++) {
                secondOptions[i] = String.valueOf(fromSecond + i);
            }
        } else {
            secondOptions = new String[26];
            for (int i = 0; i < 26; i++) {
                secondOptions[i] = String.valueOf(5 + i);
            }
        }
        remindedTimeOptions = Collections.singletonList(secondOptions);
        // The current videoDuration is looked up in the new range; a value outside the range gives
        // index -1 until clampVideoDuration runs.
        selectedVideoIndexes = Collections.singletonList(indexOfOption(videoDuration + "", secondOptions));
    }

    private void clampVideoDuration() {
        // A video length outside the new range is reset to the range minimum, then saved and
        // shown. Example: 20 s against 70..420 becomes 70.
        if (videoDuration < Integer.parseInt(secondOptions[0]) || videoDuration > Integer.parseInt(secondOptions[secondOptions.length - 1])) {
            videoDuration = Integer.parseInt(secondOptions[0]);
            selectedVideoIndexes = Collections.singletonList(indexOfOption(videoDuration + "", secondOptions));
            PreferenceHelper.getInstance().putInt("TIMELAPSED_VIDEO_DURATION" + uid, videoDuration);
            videoDurationView.setText(String.format(Locale.getDefault(), "%d%s", videoDuration, getString(R.string.camera_setting_power_schedule_second)));
        }
    }
}
