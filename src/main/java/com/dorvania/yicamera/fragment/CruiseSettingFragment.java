/*
 * Shows and edits a pan-tilt camera's cruise and motion-tracking settings for the device whose uid
 * is passed in the arguments. onCreate resolves that device, its camera and the camera's command
 * helper. refreshFromDevice copies the camera's cached PTZ info into ptzInfo and mirrors it in the
 * switches and labels. A switch toggle or row tap runs through onSwitchChanged, which updates the
 * views first and then sends the command; the error callbacks turn the views back off.
 * setCruiseMode and setCruiseTime (the latter called by CruiseTimeDialogFragment on OK) write the
 * new value into ptzInfo before sending and restore the old value if the command fails.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.zjSwitch;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class CruiseSettingFragment extends BaseFragment
        implements View.OnClickListener, com.dorvania.yicamera.view.OnSwitchChangedListener {

    /**
     * Set in onCreateView; setCruiseEnabled and setTrackChecked check it so that callbacks
     * arriving before the view is inflated do not touch the widgets.
     */
    private View rootView;

    private zjSwitch cruiseSwitch;
    private zjSwitch trackSwitch;

    private TextView cruiseModeText;
    private TextView cruiseTimeText;
    private ImageView cruiseModeIcon;
    private ImageView cruiseTimeIcon;
    private LinearLayout cruiseModeLayout;
    private LinearLayout cruiseTimeLayout;
    private TextView cruiseModeSpecific;
    private TextView cruiseTimeSpecific;

    private RelativeLayout cruiseRow;
    private RelativeLayout trackRow;

    private DeviceInfo deviceInfo;
    private String uid;
    private AntsCamera camera;
    private CameraCommandHelper commandHelper;
    /**
     * The same object as the camera's cached deviceInfo.pizInfo, taken in refreshFromDevice, so
     * writes here also change the camera's cache; it is null until that method finds one.
     */
    private AVIOCTRLDEFs.SMsgAVIoctrlPTZInfoResp ptzInfo;

    /**
     * Remembers a hideCruiseLayout call made before the view exists, so onViewCreated can apply it
     * later.
     */
    private boolean cruiseLayoutVisible = true;
    LinearLayout cruiseLayout;


    /**
     * The uid goes into the arguments bundle, where onCreate reads it back, so it is still there
     * when the system recreates the fragment.
     */
    public static CruiseSettingFragment newInstance(String uid) {
        CruiseSettingFragment fragment = new CruiseSettingFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uid = getArguments().getString("uid");
        }
        ready = false;
        // With an empty uid or an unknown device, camera and commandHelper stay null; the send
        // methods then do nothing.
        if (!TextUtils.isEmpty(uid)) {
            deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
            if (deviceInfo != null) {
                camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
                commandHelper = camera.getCommandHelper();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cruise_setting, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cruiseSwitch = (zjSwitch) findViewById(R.id.cruise_switch);
        cruiseSwitch.setOnSwitchChangedListener(this);
        // Both switches start off; the real states are applied only when refreshFromDevice runs.
        cruiseSwitch.setChecked(false);
        cruiseRow = (RelativeLayout) findViewById(R.id.cruise_rl);
        cruiseRow.setOnClickListener(this);

        trackSwitch = (zjSwitch) findViewById(R.id.track_switch);
        trackSwitch.setOnSwitchChangedListener(this);
        trackSwitch.setChecked(false);
        trackRow = (RelativeLayout) findViewById(R.id.track_rl);
        trackRow.setOnClickListener(this);

        cruiseModeText = (TextView) findViewById(R.id.cruise_mode);
        cruiseModeSpecific = (TextView) findViewById(R.id.cruise_mode_specific);
        cruiseModeIcon = (ImageView) findViewById(R.id.cruise_mode_icon);
        cruiseModeLayout = (LinearLayout) findViewById(R.id.cruise_mode_ll);
        cruiseModeLayout.setOnClickListener(this);
        cruiseTimeText = (TextView) findViewById(R.id.cruise_time);
        cruiseTimeSpecific = (TextView) findViewById(R.id.cruise_time_specific);
        cruiseTimeIcon = (ImageView) findViewById(R.id.cruise_time_icon);
        cruiseTimeLayout = (LinearLayout) findViewById(R.id.cruise_time_ll);
        cruiseTimeLayout.setOnClickListener(this);
        cruiseLayout = (LinearLayout) findViewById(R.id.cruiseLayout);
        // Applies a hide request that arrived through hideCruiseLayout before this view was built.
        if (!cruiseLayoutVisible) {
            cruiseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Works before or after the view exists: the flag covers the first case and the direct
     * visibility change covers the second.
     */
    public void hideCruiseLayout() {
        cruiseLayoutVisible = false;

        if (cruiseLayout != null) {
            cruiseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A device with none of the cruise abilities keeps only the tracking row. May run before
     * onCreate, so the device is looked up from the arguments.
     */
    public void refreshCruiseModes() {
        DeviceInfo device = DevicesManager.getInstance().findDeviceByUid(getArguments().getString("uid"));
        if (device != null && !device.isPanoramaCruise() && !device.isPresetCruise()
                && !device.isAlldayCruise() && !device.isDefinedCruise()) {
            hideCruiseLayout();
        }
    }

    @Override
    public void onSwitchChanged(final zjSwitch switchBtn, boolean isChecked) {
        // Cruise and tracking cannot be enabled while a timelapse is still running
        if (deviceInfo != null && deviceInfo.isLapseVideo() && isChecked && camera != null && camera.getCameraInfo() != null && camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.v1_lapse_left_time != 0) {
            // Reached only when the user tries to turn a switch on while the camera reports time
            // left on a timelapse. Confirming the alert flips the switch back, because the caller
            // has already changed its checked state and no command was sent.
            getActivityHelper().showAlertDialog(R.string.camera_player_enable_failed_reason_timelapsed, R.string.know, new SimpleDialogCallback() {
                @Override
                public void onConfirm(SimpleDialogFragment dialogFragment) {
                    switchBtn.setChecked(!switchBtn.isChecked());

                }

                @Override
                public void onCancel(SimpleDialogFragment dialogFragment) {

                }
            });
            return;
        }
        // Cruise path: the views change first, then the command goes out, then statistics are sent
        // if the device is known; a failed command turns the switch back off in sendCruiseState.
        if (switchBtn == cruiseSwitch) {
            AntsLog.d("CruiseSettingFragment", "onSwitchChanged mSwitchCruise");
            setCruiseEnabled(isChecked);
            sendCruiseState(isChecked);
            if (deviceInfo != null) {
                StatisticHelper.sendDomeCruiseSwitch(getActivity(), isChecked, deviceInfo.model);
            }
        } else if (switchBtn == trackSwitch) {
            AntsLog.d("CruiseSettingFragment", "onSwitchChanged mSwitchTrack");
            setTrackChecked(isChecked);
            sendTrackState(isChecked);
        }
    }

    /**
     * Besides checking the switch, this enables the mode and time rows and their texts and selects
     * their icons only while cruise is on. Nothing happens before the view exists.
     */
    private void setCruiseEnabled(boolean b) {
        if (rootView != null) {
            cruiseSwitch.setChecked(b);
            cruiseModeLayout.setEnabled(b);
            cruiseTimeLayout.setEnabled(b);
            cruiseModeIcon.setSelected(b);
            cruiseTimeIcon.setSelected(b);
            cruiseModeText.setEnabled(b);
            cruiseTimeText.setEnabled(b);
            cruiseModeSpecific.setEnabled(b);
            cruiseTimeSpecific.setEnabled(b);
        }
    }

    private void setTrackChecked(boolean b) {
        if (rootView != null) {
            trackSwitch.setChecked(b);
        }
    }

    @Override
    public void onClick(View v) {
        // A row tap flips its switch and then runs the same path as a direct toggle, including the
        // timelapse check.
        switch (v.getId()) {
            case R.id.cruise_rl:
                cruiseSwitch.setChecked(!cruiseSwitch.isChecked());
                onSwitchChanged(cruiseSwitch, cruiseSwitch.isChecked());
                break;
            case R.id.track_rl:
                trackSwitch.setChecked(!trackSwitch.isChecked());
                onSwitchChanged(trackSwitch, trackSwitch.isChecked());
                break;
            case R.id.cruise_mode_ll:
                // The mode and time dialogs open only after ptzInfo has been loaded and cruise is
                // on; the preset count passed on is 0 when the camera has no preset list.
                if (ptzInfo != null && ptzInfo.curiseState != 0) {
                    int presetLength = 0;
                    if (camera.getCameraInfo().deviceInfo.presets != null) {
                        presetLength = camera.getCameraInfo().deviceInfo.presets.size();
                    }
                    CruiseModeDialogFragment.newInstance(ptzInfo.cruiseMode, presetLength, uid)
                            .showDialog(getChildFragmentManager());
                }
                break;
            case R.id.cruise_time_ll:
                if (ptzInfo != null && ptzInfo.curiseState != 0) {
                    CruiseTimeDialogFragment.newInstance(ptzInfo.startTime, ptzInfo.endTime, uid)
                            .showIn(getChildFragmentManager());
                }
                break;
        }
    }

    /**
     * The cast assumes this fragment is hosted inside a CameraPlayerBottomFragment.
     */
    public void notifyParentPanel(int modeFull) {
        CameraPlayerBottomFragment parent = (CameraPlayerBottomFragment) getParentFragment();
        parent.setSelectedTab(modeFull);
    }

    /**
     * Only a state value of 1 counts as on; any other byte shows the switch off. Runs whenever the
     * fragment becomes visible to the user.
     */
    public void refreshFromDevice() {
        if (camera != null && camera.getCameraInfo().deviceInfo != null) {
            ptzInfo = camera.getCameraInfo().deviceInfo.pizInfo;
            if (ptzInfo != null) {
                setCruiseEnabled(ptzInfo.curiseState == 1);
                setTrackChecked(ptzInfo.motionTrackState == 1);

                updateCruiseModeText(ptzInfo.cruiseMode);
                updateCruiseTimeText(ptzInfo.startTime, ptzInfo.endTime);
            }
        }
    }

    /**
     * Mode 0 shows the preset label; every other value shows the full-cruise label.
     */
    private void updateCruiseModeText(byte mode) {
        if (mode == 0) {
            cruiseModeSpecific.setText(R.string.cruise_setting_cruise_mode_preset);
        } else {
            cruiseModeSpecific.setText(R.string.cruise_setting_cruise_mode_full);
        }
    }

    /**
     * Times are seconds of the day. For example, 0 and 86400 give the full-day text, while 28800
     * and 64800 give hours 8 and 18, formatted as "start-end"; any minutes are dropped by the
     * integer division.
     */
    private void updateCruiseTimeText(int startTime, int endTime) {
        String timeStr = null;
        if (startTime == 0 && endTime == 86400) {
            timeStr = getString(R.string.cruise_setting_cruise_time_full);
        } else {
            int startHour = startTime / 3600;
            int endHour = endTime / 3600;
            timeStr = TimeUtil.formatHour(startHour) + "-" + TimeUtil.formatHour(endHour);
        }
        cruiseTimeSpecific.setText(timeStr);
    }


    /**
     * On success the new state is written into ptzInfo, so the mode and time dialogs see it. On
     * error the switch and rows are set to off whichever way the user toggled, and a toast is
     * shown.
     */
    private void sendCruiseState(final boolean isChecked) {
        if (commandHelper != null) {
            commandHelper.setPtzCruiseState(isChecked,
                    new CameraCommandHelper.OnCommandResponse<byte[]>() {
                        @Override
                        public void onResult(byte[] result) {
                            if (ptzInfo != null) {
                                ptzInfo.curiseState = (byte) (isChecked ? 1 : 0);
                            }
                        }

                        @Override
                        public void onError(int error) {
                            setCruiseEnabled(false);
                            cruiseSwitch.setChecked(false);
                            getActivityHelper().showToast(R.string.set_failed);
                        }
                    });
        }
    }

    /**
     * Same pattern as sendCruiseState, but for motion tracking: success stores the state and an
     * error sets the switch off.
     */
    private void sendTrackState(final boolean isChecked) {
        if (commandHelper != null) {
            commandHelper.setMotionTrackState(isChecked,
                    new CameraCommandHelper.OnCommandResponse<byte[]>() {
                        @Override
                        public void onResult(byte[] result) {
                            if (ptzInfo != null) {
                                ptzInfo.motionTrackState = (byte) (isChecked ? 1 : 0);
                            }
                        }

                        @Override
                        public void onError(int error) {
                            setTrackChecked(false);
                            getActivityHelper().showToast(R.string.set_failed);
                        }
                    });
        }
    }

    /**
     * Needs ptzInfo to be loaded, because it is read here without a null check. The new mode is
     * shown at once, and the previous mode is kept so the error callback can restore both the
     * field and the label. Statistics are sent only for manual changes. The mode is sent with 0 as
     * the second value.
     */
    public void setCruiseMode(final byte mode, boolean isManual) {

        if (commandHelper != null) {
            if (deviceInfo != null && isManual) {
                StatisticHelper.sendDomeCruiseState(getActivity(), mode == 0, deviceInfo.model);
            }
            final byte lastMode = ptzInfo.cruiseMode;
            ptzInfo.cruiseMode = mode;
            updateCruiseModeText(mode);
            commandHelper.setPtzPresetModeAndTime(mode, 0,
                    new CameraCommandHelper.OnCommandResponse<byte[]>() {
                        @Override
                        public void onResult(byte[] result) {
                            if (ptzInfo != null) {
                                ptzInfo.cruiseMode = mode;
                            }
                        }

                        @Override
                        public void onError(int error) {
                            if (ptzInfo != null) {
                                ptzInfo.cruiseMode = lastMode;
                                updateCruiseModeText(ptzInfo.cruiseMode);
                            }
                            getActivityHelper().showToast(R.string.set_failed);
                        }
                    });
        }
    }

    /**
     * Follows the same write-first, restore-on-error pattern as setCruiseMode for the start and
     * end seconds, and also needs ptzInfo to be loaded. The time dialog passes either 0 and 86400
     * for the full day or whole hours times 3600, for example 79200 and 86400 for 22 to 24.
     */
    public void setCruiseTime(final int startTime, final int endTime) {
        if (commandHelper != null) {
            if (deviceInfo != null) {
                boolean isCruise24Hour = startTime == 0 && endTime == 86400;
                StatisticHelper.sendDomeCruiseTimeState(getActivity(), isCruise24Hour, deviceInfo.model);
            }
            final int lastStartTime = ptzInfo.startTime;
            final int lastEndTime = ptzInfo.endTime;
            ptzInfo.startTime = startTime;
            ptzInfo.endTime = endTime;
            updateCruiseTimeText(startTime, endTime);
            commandHelper.setPTZCruisePeriod(startTime, endTime,
                    new CameraCommandHelper.OnCommandResponse<byte[]>() {
                        @Override
                        public void onResult(byte[] result) {
                            if (ptzInfo != null) {
                                ptzInfo.startTime = startTime;
                                ptzInfo.endTime = endTime;
                            }
                        }

                        @Override
                        public void onError(int error) {
                            if (ptzInfo != null) {
                                ptzInfo.startTime = lastStartTime;
                                ptzInfo.endTime = lastEndTime;
                                updateCruiseTimeText(ptzInfo.startTime, ptzInfo.endTime);
                            }
                            getActivityHelper().showToast(R.string.set_failed);
                        }
                    });
        }
    }

    /**
     * Lets other code drive the cruise switch through the same checks, command and statistics as a
     * user toggle.
     */
    public void setCruiseSwitch(boolean isChecked) {
        cruiseSwitch.setChecked(isChecked);
        onSwitchChanged(cruiseSwitch, isChecked);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reloads the device's PTZ state each time the fragment becomes visible to the user.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshFromDevice();
        }
    }
}
