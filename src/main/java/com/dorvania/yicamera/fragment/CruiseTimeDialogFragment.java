/*
 * Lets the user choose when the camera cruises: either the whole day, or a custom range of start
 * and end hours picked on two wheels of 24 entries each. Start and end arrive as seconds of the
 * day through the arguments. onActivityCreated picks the mode from them, sizes the panel, fills
 * the wheels and hides the rows the device does not support. On OK the chosen hours are turned
 * back into seconds and handed to the parent CruiseSettingFragment's setCruiseTime, so the dialog
 * must be shown as a child of that fragment.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.ArrayList;

import kankan.wheel.widget.CustomWheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CruiseTimeDialogFragment extends DialogFragment
        implements View.OnClickListener {

    private View rootView;

    private RelativeLayout contentLayout;
    private RelativeLayout customTimeRow;
    private RelativeLayout fullDayRow;

    private ImageView customTimeRightIcon;
    private ImageView fullDayRightIcon;

    private TextView cancelButton;
    private TextView okButton;
    private LinearLayout wheelLayout;
    private CustomWheelView endTimeWheel;
    private CustomWheelView startTimeWheel;

    /**
     * 0 means full day and 1 means custom hours; updateModeViews turns any other value into 0.
     */
    private int timeMode;
    private String deviceUid;
    /**
     * Seconds of the day, as kept in the camera's PTZ info.
     */
    private int startTime;
    private int endTime;
    /**
     * Controls only the mask and Cancel taps handled in onClick.
     */
    private boolean cancelable = true;
    private ArrayList<String> hourLabels;

    public static CruiseTimeDialogFragment newInstance(int startTime, int endTime, String uid) {
        return newInstanceWithCancelable(true, startTime, endTime, uid);
    }

    /**
     * Shows the dialog in a new transaction without a tag.
     */
    public void showIn(FragmentManager fragmentManager) {
        this.show(fragmentManager.beginTransaction(), null);
    }

    /**
     * The given tag is ignored and a fixed tag is always used.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        this.show(transaction, "CruiseModeDialogFragment");
    }

    /**
     * The arguments are also kept in a Bundle, so they are restored if the system recreates the
     * fragment.
     */
    public static CruiseTimeDialogFragment newInstanceWithCancelable(boolean cancelable,
            int startTime,
            int endTime,
            String uid) {
        CruiseTimeDialogFragment f = new CruiseTimeDialogFragment();
        f.cancelable = cancelable;
        f.startTime = startTime;
        f.endTime = endTime;
        f.deviceUid = uid;
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancelable);
        args.putInt("startTime", startTime);
        args.putInt("endTime", endTime);
        args.putString("uid", uid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The values in the arguments overwrite the fields, so a recreated instance gets them
        // back. A missing cancelable flag defaults to true, and missing times to 0.
        if (args != null) {
            cancelable = args.getBoolean("cancelable", true);
            startTime = args.getInt("startTime");
            endTime = args.getInt("endTime");
            deviceUid = args.getString("uid");
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Fills the whole window so the full-screen mask layer can catch taps outside the
            // panel.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = inflater.inflate(R.layout.dialog_fragment_cruise_time, container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        (rootView.findViewById(R.id.mask_layer)).setOnClickListener(this);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content);
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // The panel starts at the player's bottom-panel height; updateModeViews later changes it
        // for custom mode.
        params.height = CameraPlayerBottomFragment.bottomHeight;
        contentLayout.setLayoutParams(params);
        customTimeRow = (RelativeLayout) rootView.findViewById(R.id.custom_time_cruise_rl);
        fullDayRow = (RelativeLayout) rootView.findViewById(R.id.fullday_cruise_rl);
        customTimeRightIcon = (ImageView) rootView.findViewById(R.id.custom_time_cruise_right_iv);
        fullDayRightIcon = (ImageView) rootView.findViewById(R.id.fullday_cruise_right_iv);
        cancelButton = (TextView) rootView.findViewById(R.id.tv_cancel);
        okButton = (TextView) rootView.findViewById(R.id.tv_ok);
        customTimeRow.setOnClickListener(this);
        fullDayRow.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        wheelLayout = (LinearLayout) rootView.findViewById(R.id.wheel_ll);
        endTimeWheel = (CustomWheelView) rootView.findViewById(R.id.endTime);
        startTimeWheel = (CustomWheelView) rootView.findViewById(R.id.startTime);
        // For example, 0 to 0 and 0 to 86400 both open in full-day mode, while 28800 to 64800
        // opens in custom mode.
        if ((startTime == 0 && endTime == 0) || (startTime == 0 && endTime == 86400)) {
            timeMode = 0;
        } else {
            timeMode = 1;
        }
        updateModeViews();
        setupWheels();

        updateVisibility();
    }

    /**
     * The content height is fixed, so each mode sets it explicitly: custom shows the wheels and
     * grows the panel to 424.5dp, and full day hides them with INVISIBLE and goes back to the
     * bottom-panel height.
     */
    private void updateModeViews() {
        if (timeMode == 1) {
            customTimeRightIcon.setSelected(true);
            fullDayRightIcon.setSelected(false);
            wheelLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.height = DensityUtil.dpToPx(424.5f);
            contentLayout.setLayoutParams(params);
        } else {
            timeMode = 0;
            customTimeRightIcon.setSelected(false);
            fullDayRightIcon.setSelected(true);
            wheelLayout.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.height = CameraPlayerBottomFragment.bottomHeight;
            contentLayout.setLayoutParams(params);
        }
    }

    /**
     * Wheel positions are hour indexes 0 to 23, and both cyclic wheels share one adapter of
     * formatted hour labels. In custom mode the wheels start at the stored hours, for example
     * 28800 to 64800 gives 8 and 18; otherwise they start at 8 and 18 as defaults.
     */
    private void setupWheels() {
        hourLabels = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hourLabels.add(TimeUtil.formatHour(i));
        }
        ArrayWheelAdapter adapter =
                new ArrayWheelAdapter(getActivity().getApplicationContext(), hourLabels.toArray());
        endTimeWheel.a(adapter);
        startTimeWheel.a(adapter);
        endTimeWheel.setCyclic(true);
        startTimeWheel.setCyclic(true);
        startTimeWheel.setDrawShadows(false);
        endTimeWheel.setDrawShadows(false);

        startTimeWheel.setForegroudDrawableRightPadding(0);
        endTimeWheel.setForegroudDrawableLeftPadding(0);

        if (startTime >= 0 && endTime >= 0 && timeMode == 1) {
            int startHour = startTime / 3600;
            int endHour = endTime / 3600;
            startTimeWheel.setCurrentItem(startHour);
            endTimeWheel.setCurrentItem(endHour);
        } else {
            int startHour = 8;
            int endHour = 18;
            startTimeWheel.setCurrentItem(startHour);
            endTimeWheel.setCurrentItem(endHour);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mask_layer:
                // The dialog closes only when the cancelable flag allows it; nothing is sent to
                // the parent.
                if (this.cancelable) {
                    dismiss();
                }
                break;
            case R.id.custom_time_cruise_rl:
                timeMode = 1;
                updateModeViews();
                break;
            case R.id.fullday_cruise_rl:
                timeMode = 0;
                updateModeViews();
                break;
            case R.id.tv_cancel:
                if (this.cancelable) {
                    dismiss();
                }
                break;
            // Full day always sends 0 to 86400.
            case R.id.tv_ok:
                CruiseSettingFragment fragment = (CruiseSettingFragment) getParentFragment();
                if (timeMode == 0) {
                    fragment.setCruiseTime(0, 86400);
                    dismiss();
                } else if (timeMode == 1) {
                    int endTime = endTimeWheel.getCurrentItem();
                    int startTime = startTimeWheel.getCurrentItem();
                    // An end of 0 is exempt because it stands for 24. For example, start 10 with
                    // end 9 shows the refusal toast and leaves the dialog open, while start 22
                    // with end 0 sends 79200 to 86400, and start 0 with end 0 sends 0 to 86400.
                    if (endTime > 0 && (startTime >= endTime)) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.custom_time_resfuse), Toast.LENGTH_SHORT).show();
                    } else {
                        // An end hour of 0 means midnight at the end of the day
                        int startTimeInSecond = startTime * 3600;
                        int endTimeInSecond = (endTime == 0 ? 24 : endTime) * 3600;
                        fragment.setCruiseTime(startTimeInSecond, endTimeInSecond);
                        dismiss();
                    }
                }
                break;
        }
    }

    /**
     * Shows the full-day row and the custom row only when the device reports each ability; with no
     * uid both rows keep their layout visibility.
     */
    public void updateVisibility() {
        if (deviceUid != null) {
            DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(deviceUid);
            if (deviceInfo.isAlldayCruise()) {
                fullDayRow.setVisibility(View.VISIBLE);
            } else {
                fullDayRow.setVisibility(View.GONE);
            }
            if (deviceInfo.isDefinedCruise()) {
                customTimeRow.setVisibility(View.VISIBLE);
            } else {
                customTimeRow.setVisibility(View.GONE);
            }
        }
    }
}
