/*
 * A full-screen dialog for choosing preset-point cruise or full-view cruise for one device; it
 * reports the choice to the parent CruiseSettingFragment. Each option row shows only if
 * DevicesManager says the device supports it. Tapping a row only changes the pending mode and its
 * check icons. OK either applies the mode to the parent or, for preset cruise with too few points,
 * asks the user to set points first. OK casts getParentFragment to CruiseSettingFragment, so the
 * dialog must be shown as that fragment's child.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;

public class CruiseModeDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Kept from onCreateView because onActivityCreated looks up every view through it.
     */
    private View rootView;

    /**
     * When false, neither the mask nor the cancel text closes the dialog; OK still can.
     */
    private boolean cancelable = true;

    private RelativeLayout contentLayout;
    private RelativeLayout presetPointLayout;
    private RelativeLayout fullviewLayout;
    private ImageView presetPointRightIcon;
    private ImageView fullviewRightIcon;

    private TextView cancelText;
    private TextView okText;
    /**
     * Pending selection: 0 is preset-point cruise and 1 is full-view cruise.
     */
    private byte cruiseMode;
    /**
     * On OK, a value of 1 or less with preset mode chosen shows the prompt instead of applying the
     * mode.
     */
    private int pointIndex;
    private String deviceUid;

    /**
     * The pointSize argument is stored as pointIndex, and this overload always makes the dialog
     * cancelable.
     */
    public static CruiseModeDialogFragment newInstance(byte cruiseMode, int pointSize, String deviceUid) {
        return newInstance(true, cruiseMode, pointSize, deviceUid);
    }

    public static CruiseModeDialogFragment newInstance(boolean cancelable, byte cruiseMode, int pointIndex, String deviceUid) {
        CruiseModeDialogFragment dialog = new CruiseModeDialogFragment();
        dialog.cancelable = cancelable;
        dialog.cruiseMode = cruiseMode;
        dialog.pointIndex = pointIndex;
        dialog.deviceUid = deviceUid;
        return dialog;
    }

    public void showDialog(FragmentManager fragmentManager) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Shows the dialog with no tag, unlike show(FragmentManager, String), which always uses
        // the fixed tag below.
        show(ft, null);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        show(ft, "CruiseModeDialogFragment");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window over the whole screen so the mask layer can receive taps.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        rootView = inflater.inflate(R.layout.dialog_fragment_cruise_mode, container);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Taps on the mask layer are handled the same way as taps on the cancel text.
        rootView.findViewById(R.id.mask_layer).setOnClickListener(this);

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content);
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // The panel height is read from the static CameraPlayerBottomFragment.bottomHeight at this
        // moment.
        params.height = CameraPlayerBottomFragment.bottomHeight;
        contentLayout.setLayoutParams(params);
        presetPointLayout = (RelativeLayout) rootView.findViewById(R.id.preset_point_cruise_rl);
        fullviewLayout = (RelativeLayout) rootView.findViewById(R.id.fullview_cruise_rl);
        presetPointRightIcon = (ImageView) rootView.findViewById(R.id.preset_point_cruise_right_iv);
        fullviewRightIcon = (ImageView) rootView.findViewById(R.id.fullview_cruise_right_iv);
        cancelText = (TextView) rootView.findViewById(R.id.tv_cancel);
        okText = (TextView) rootView.findViewById(R.id.tv_ok);
        presetPointLayout.setOnClickListener(this);
        fullviewLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
        // Runs after every view is found, because both methods change the icons and rows.
        updateModeSelection();
        updateOptionVisibility();
    }

    // mode 1: full-view cruise, mode 0: preset point cruise; anything else falls back to 1
    private void updateModeSelection() {
        if (cruiseMode == 1) {
            presetPointRightIcon.setSelected(false);
            fullviewRightIcon.setSelected(true);
        } else if (cruiseMode == 0) {
            presetPointRightIcon.setSelected(true);
            fullviewRightIcon.setSelected(false);
        } else {
            // Normalising the field means an unknown starting mode, for example 5, becomes 1, and
            // 1 is what OK then applies.
            cruiseMode = 1;
            presetPointRightIcon.setSelected(false);
            fullviewRightIcon.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preset_point_cruise_rl:
                cruiseMode = 0;
                updateModeSelection();
                break;
            case R.id.fullview_cruise_rl:
                cruiseMode = 1;
                updateModeSelection();
                break;
            case R.id.mask_layer:
            case R.id.tv_cancel:
                if (cancelable) {
                    dismiss();
                }
                break;
            case R.id.tv_ok:
                // For example, pointIndex 1 with preset chosen opens the prompt. pointIndex 2 with
                // preset chosen, or any value with full view chosen, applies the mode.
                if (pointIndex <= 1 && cruiseMode == 0) {
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance()
                            .setMessage(getText(R.string.cruise_mode_dialog_hint))
                            .setRightText(getString(R.string.cruise_mode_dialog_go_set)).setLeftText(getString(R.string.cancel))
                            .setLeftTextColor(R.color.dialog_btn).setRightTextColor(R.color.dialog_btn).setListener(new SimpleDialogCallback() {
                                @Override
                                public void onCancel(SimpleDialogFragment fragment) {

                                }

                                @Override
                                public void onConfirm(SimpleDialogFragment fragment) {
                                    // Confirming the prompt closes this dialog and has the parent
                                    // switch to panel 0. Cancelling the prompt leaves this dialog
                                    // open.
                                    dismiss();
                                    ((CruiseSettingFragment) getParentFragment()).notifyParentPanel(0);
                                }
                            });
                    // Shown through the child manager, so the prompt belongs to this dialog.
                    dialogFragment.setCancelable(true);
                    dialogFragment.showDialog(getChildFragmentManager());
                } else {
                    ((CruiseSettingFragment) getParentFragment()).setCruiseMode(cruiseMode, true);
                    // The parent receives the mode, with true, before this dialog closes.
                    dismiss();
                }
                break;
        }
    }

    public void updateOptionVisibility() {
        // With no uid, both rows keep the visibility they have in the layout.
        if (deviceUid != null) {
            DeviceInfo camera = DevicesManager.getInstance().findDeviceByUid(deviceUid);
            if (camera.isPanoramaCruise()) {
                fullviewLayout.setVisibility(View.VISIBLE);
            } else {
                fullviewLayout.setVisibility(View.GONE);
            }
            if (camera.isPresetCruise()) {
                presetPointLayout.setVisibility(View.VISIBLE);
            } else {
                presetPointLayout.setVisibility(View.GONE);
            }
        }
    }
}
