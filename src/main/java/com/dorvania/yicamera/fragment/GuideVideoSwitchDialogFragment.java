/*
 * Configures a SimpleDialogFragment with a message and a settings button, and routes its cancel
 * and confirm callbacks to a VideoSwitchListener.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;

/**
 * Tells the user that video switching is found in the camera settings, with a button to go there
 * and one to close.
 */
public class GuideVideoSwitchDialogFragment extends SimpleDialogFragment {

    public interface VideoSwitchListener {
        void onCancelClick();

        void onSettingClick();
    }

    public static GuideVideoSwitchDialogFragment newInstance(final VideoSwitchListener listener) {
        GuideVideoSwitchDialogFragment fragment = new GuideVideoSwitchDialogFragment();
        // The callback captures the listener, so the listener must be non-null. A null listener
        // would fail only when a button is pressed.
        fragment.setListener(new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialog) {
                listener.onCancelClick();
            }

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                listener.onSettingClick();
            }
        });
        // Retaining the instance keeps this callback across configuration changes, since the
        // callback lives only on the object and not in its arguments.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Texts are read in onCreate, once the fragment is attached and can resolve string
        // resources.
        setMessage(getString(R.string.guide_video_switch_message));
        setRightText(getString(R.string.camera_setting));
    }
}
