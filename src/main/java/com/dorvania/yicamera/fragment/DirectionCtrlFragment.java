/*
 * Provides the pan-tilt control panel for the camera named by the uid argument. Holding a
 * direction on DirectionCtrlView starts a Handler loop that resends the pan command every second.
 * On release the loop is cancelled and a PTZ stop is sent. Two optional buttons add a preset and
 * start a panorama, and their visibility follows the device's model or capability flags. Adding a
 * preset snaps the current frame, saves it to DCIM, asks the camera to store a preset, and records
 * the saved path under the returned preset index. The parent fragment is cast to
 * CameraPlayerBottomFragment, and video access goes through the host when it is a
 * CameraPlayerV2Activity.
 */
package com.dorvania.yicamera.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.DirectionCtrlView;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.PanDirection;
import com.syvolin.log.AntsLog;

public class DirectionCtrlFragment extends BaseFragment implements DirectionCtrlView.DirectionListener {
    private static final String TAG = DirectionCtrlFragment.class.getSimpleName();

    private DirectionCtrlView directionCtrlView;
    private ImageView presetButton;
    private ImageView panoramaButton;

    private String uid;
    private AntsVideoPlayer3 videoPlayer;

    private CameraCommandHelper commandHelper;
    private AntsCamera camera;
    private DeviceInfo deviceInfo;
    /**
     * Camera-side pan code produced by toPanDirectionCode. It is 0 for an unrecognised direction.
     */
    private int directionCode = 0;
    /**
     * True from a direction press until its release, so onDestroy can stop a motion that was never
     * released.
     */
    private boolean isMoving = false;
    /**
     * Created with the fragment, so repeatRunnable runs on the looper of the thread that built it.
     */
    private Handler handler = new Handler();
    // Resends the current pan direction every second while a direction is held
    Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            commandHelper.sendPanDirection(directionCode, 0);
            AntsLog.d(TAG, "directionCode :" + directionCode);
            // Rescheduling itself keeps the loop running until handler.removeCallbacks in
            // onDirectionReleased. Each tick reads directionCode again, so it always sends the
            // latest direction.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Stores the uid in the arguments bundle so it survives fragment recreation. onCreateView
     * reads it back.
     */
    public static DirectionCtrlFragment newInstance(String uid) {
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        DirectionCtrlFragment directionCtrlFragment = new DirectionCtrlFragment();
        directionCtrlFragment.setArguments(bundle);
        return directionCtrlFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's layout_* attributes are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_dirction_ctrl, null);
        uid = getArguments().getString("uid");
        // With an empty uid, camera and commandHelper stay null, and deviceInfo stays null unless
        // setDeviceInfo ran. In that case initViews hides both buttons.
        if (!TextUtils.isEmpty(uid)) {
            deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            commandHelper = camera.getCommandHelper();
        }
        if (getActivity() != null && getActivity() instanceof CameraPlayerV2Activity) {
            // Subscribing supplies the player that addPreset uses to snap frames. addPreset later
            // unsubscribes to obtain the last frame.
            videoPlayer = ((CameraPlayerV2Activity) getActivity()).subscribeConnection();
        }
        ready = false;
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isMoving) {
            // Cancels the repeat loop and sends the stop when the fragment is destroyed while a
            // direction is held, so the camera doesn't keep panning.
            onDirectionReleased();
        }
    }

    private void initViews(View view) {
        directionCtrlView = (DirectionCtrlView) view.findViewById(R.id.mDirctionCtrlView);
        directionCtrlView.setDirectionListener(this);
        presetButton = (ImageView) view.findViewById(R.id.addPresetImage);
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPreset();
            }
        });
        panoramaButton = (ImageView) view.findViewById(R.id.startPanoramaCapture);
        panoramaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePanorama();
            }
        });
        // For model-specific devices, the preset button is shown except on Y19 and the panorama
        // button only on H20. Any visibility not set here keeps the layout default. For common
        // models the isPreset and isPanoramaPhoto flags decide both buttons.
        if (deviceInfo != null) {
            if (!deviceInfo.isModelCommon()) {
                if (!deviceInfo.isModelY19()) {
                    presetButton.setVisibility(View.VISIBLE);
                }
                if (deviceInfo.isModelH20()) {
                    panoramaButton.setVisibility(View.VISIBLE);
                }
            } else {
                presetButton.setVisibility(deviceInfo.isPreset() ? View.VISIBLE : View.GONE);
                panoramaButton.setVisibility(deviceInfo.isPanoramaPhoto() ? View.VISIBLE : View.GONE);
            }
            // Any non-zero shareType disables both buttons but leaves them visible.
            if (deviceInfo.shareType != 0) {
                presetButton.setEnabled(false);
                panoramaButton.setEnabled(false);
            }
        } else {
            presetButton.setVisibility(View.GONE);
            panoramaButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps view directions 0 to 3 to left, right, up and down. For example, 2 returns
     * PTZ_DIRECTION_UP's code. Any other value logs an error and returns 0.
     */
    private int toPanDirectionCode(int direction) {
        int directionCode = 0;
        switch (direction) {
            case 0:
                directionCode = PanDirection.PTZ_DIRECTION_LEFT.getDirectionCode();
                break;
            case 1:
                directionCode = PanDirection.PTZ_DIRECTION_RIGHT.getDirectionCode();
                break;
            case 2:
                directionCode = PanDirection.PTZ_DIRECTION_UP.getDirectionCode();
                break;
            case 3:
                directionCode = PanDirection.PTZ_DIRECTION_DOWN.getDirectionCode();
                break;
            default:
                AntsLog.e(TAG, "switch getDirectionCode default");
                break;
        }
        return directionCode;
    }

    @Override
    public void onDirectionChanged(int direction) {
        isMoving = true;
        directionCode = toPanDirectionCode(direction);
        // Posting runs the first send right away on the handler's thread rather than waiting a
        // second.
        handler.post(repeatRunnable);
    }

    @Override
    public void onDirectionReleased() {
        isMoving = false;
        // The pending repeat is removed before the stop is sent, so no queued tick can resend a
        // direction after the stop.
        handler.removeCallbacks(repeatRunnable);
        commandHelper.stopPtzCtrl();
    }

    public void setPanoramaButtonEnabled(boolean isEnabled) {
        this.panoramaButton.setEnabled(isEnabled);
    }

    private void capturePanorama() {
        AntsLog.d(TAG, "startPanoramaCapture");
        // Panorama capture is delegated to the parent's onSettingsClicked. No camera command is
        // sent from here.
        CameraPlayerBottomFragment cameraPlayerBottomFragment = (CameraPlayerBottomFragment) getParentFragment();
        cameraPlayerBottomFragment.onSettingsClicked();
    }

    private void addPreset() {
        // Does nothing when no player was subscribed or the camera info has no preset list.
        if (videoPlayer != null && camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.presets != null) {
            AVFrame lastFrame = null;
            if (getActivity() != null && getActivity() instanceof CameraPlayerV2Activity) {
                // Unsubscribing returns the latest frame, and its pan state shows whether the
                // camera is still rotating.
                lastFrame = ((CameraPlayerV2Activity) getActivity()).unsubscribeConnection();
            }
            if (lastFrame != null && lastFrame.panState.isPanMoving()) {
                getActivityHelper().showMessage(R.string.add_preset_failure_rotate);
            } else if (camera.getCameraInfo().deviceInfo.presets.size() > 7) {
                getActivityHelper().showMessage(R.string.preset_full);
            } else {
                try {
                    videoPlayer.snap(new PhotoView.PhotoSnapCallback() {
                        @Override
                        public void onSnap(Bitmap bitmap) {
                            if (bitmap == null) {
                                getActivityHelper().showMessage(R.string.add_preset_failure);
                            } else {
                                // The path of the saved file, not the bitmap, is later linked to
                                // the preset index.
                                FileUtils.saveBitmapToDcim(bitmap, false, getActivity(), new FileUtils.PathCallback() {
                                    @Override
                                    public void onPathReady(final String url) {
                                        CameraPlayerBottomFragment cameraPlayerBottomFragment = (CameraPlayerBottomFragment) getParentFragment();
                                        cameraPlayerBottomFragment.onUidChanged(url);
                                        // Disabled while the camera request is outstanding, to
                                        // block repeated adds. Both the result path and the error
                                        // path enable it again.
                                        presetButton.setEnabled(false);
                                        commandHelper.addUserPtzPreset(new CameraCommandHelper.OnCommandResponse() {
                                            @Override
                                            public void onResult(Object entry) {
                                                onPresetResult((AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp) entry);
                                            }

                                            public void onPresetResult(AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp result) {
                                                // A positive index means the camera stored the
                                                // preset. The path is saved under uid +
                                                // "PRESET_IMAGE_URL" + index; for example, uid "abc"
                                                // with index 3 gives the key abcPRESET_IMAGE_URL3.
                                                if (result.presetIndex > 0) {
                                                    getActivityHelper().showMessage(R.string.preset_success);
                                                    AntsLog.d(TAG, "addpreset put key : " + uid
                                                            + "PRESET_IMAGE_URL" + (int) result.presetIndex);
                                                    AntsLog.d(TAG, "addpreset put url : " + url);
                                                    PreferenceHelper.getInstance().putString(uid + "PRESET_IMAGE_URL"
                                                            + (int) result.presetIndex, url);
                                                    CameraPlayerBottomFragment cameraPlayerBottomFragment = (CameraPlayerBottomFragment) getParentFragment();
                                                    // Called after the preference write, so any child
                                                    // that reads the key during the refresh finds the
                                                    // new entry.
                                                    cameraPlayerBottomFragment.refreshChildFragments();
                                                } else {
                                                    getActivityHelper().showMessage(R.string.add_preset_failure);
                                                }
                                                presetButton.setEnabled(true);
                                            }

                                            @Override
                                            public void onError(int errorCode) {
                                                getActivityHelper().showMessage(R.string.add_preset_failure);
                                                presetButton.setEnabled(true);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    // An exception thrown by snap is only printed. No message is shown, and the
                    // preset button state is left as it was.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Replaces the device info without touching any view. refreshDirectionControl applies it to
     * the buttons.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }


    /**
     * Refreshes the panorama and preset button visibility from the current
     * deviceInfo using capability flags only, ignoring the model-type rules in initViews.
     */
    public void refreshDirectionControl() {
        updatePanoramaButtonVisibility();
        updatePresetButtonVisibility();
    }

    /**
     * Does nothing before the views exist. A null deviceInfo hides the button.
     */
    private void updatePanoramaButtonVisibility() {
        if (panoramaButton != null) {
            if (deviceInfo != null && deviceInfo.isPanoramaPhoto()) {
                panoramaButton.setVisibility(View.VISIBLE);
            } else {
                panoramaButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePresetButtonVisibility() {
        if (presetButton != null) {
            if (deviceInfo != null && deviceInfo.isPreset()) {
                presetButton.setVisibility(View.VISIBLE);
            } else {
                presetButton.setVisibility(View.GONE);
            }
        }
    }
}
