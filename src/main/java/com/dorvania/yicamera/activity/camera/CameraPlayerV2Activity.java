/*
 * Runs a live and replay camera player for pan-tilt devices on top of CameraPlayerActivity, with a
 * taller video area, on-screen direction pads, tap-to-move, and a panorama capture workflow. Video
 * frames arrive through receiveVideoFrameData, which reads the pan state, latches border hits and
 * mode changes, and posts messages that onHandleMessage turns into text, tips and progress views
 * on the UI thread. A panorama capture starts in startTimer only when panoramaEnabled, which
 * showCameraGuide fetches on each resume, is true. showInitialNotice then sets the volatile
 * panoramaCapturing flag and starts pollingRunnable, which polls every 2 s until
 * endPanoramaCapture clears the flag. Direction pads repeat a pan command every 500 ms from
 * directionRepeatRunnable until released, and several one-time guide overlays are kept from
 * reappearing by flags saved through getHelper().
 */
package com.dorvania.yicamera.activity.camera;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.activity.user.UserMessageActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.fragment.CameraPlayerBottomFragment;
import com.dorvania.yicamera.fragment.GuideVideoSwitchDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.view.DirectionCtrlView;
import com.dorvania.yicamera.view.TopView;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.PanDirection;
import com.syvolin.log.AntsLog;
import com.syvolin.yicamera.mp4recorder2.Mp4V2Native;

public class CameraPlayerV2Activity extends CameraPlayerActivity implements DirectionCtrlView.DirectionListener {
    /**
     * Vertical scale for the video surface; the same 1.26 factor is written as a literal in the
     * playerHeight formula in setupViews, so the two must be changed together.
     */
    private final float surfaceScale = 1.26F;
    private View bottomMaskView;
    /**
     * The button switches cloudControlVisible; in portrait it hides the bottom bars and shows only
     * the right direction pad.
     */
    private ImageButton cloudControlButton;//云台控制
    private DirectionCtrlView leftDirectionView;
    private DirectionCtrlView rightDirectionView;
    private View controlTipView;
    private TextView panoramicText;
    private View borderTipsView;
    private TextView moveInfoText;
    private PopupWindow panoramaPopup;
    private CameraPlayerBottomFragment bottomFragment;
    /**
     * True while direction-pad mode is on; disableControls and setupLandscapeLayout reset it, and
     * onMotionClick reads it to choose which pad to show.
     */
    private boolean cloudControlVisible;
    private View panoramaLayout;
    private ProgressBar panoramicProgress;
    /**
     * Keeps the progress bar exactly as wide as the measured panorama text before each draw; the
     * width is written only when it differs, because setLayoutParams requests a new layout.
     * Returning true lets the current draw go ahead.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            int width = panoramicText.getMeasuredWidth();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panoramicProgress.getLayoutParams();
            if (layoutParams.width != width) {
                layoutParams.width = width;
                panoramicProgress.setLayoutParams(layoutParams);
            }
            return true;
        }
    };

    @Override
    protected void setupViews() {
        // The surface scale is set before the base setup runs, and the player height below uses
        // the same factor so the container fits the scaled picture.
        videoPlayer.setSurfaceScale(surfaceScale);
        super.setupViews();
        videoPlayer.setOnPizJumpListener(pizJumpListener);
        // Integer arithmetic runs first and the float factor last: with screenWidth 1080,
        // 1080*9/16 = 607, then 607*1.26 = 764.82, which is cast to 764 px.
        playerHeight = (int) (DensityUtil.screenWidth * 9 / 16 * 1.26f);
        playerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, playerHeight));
        bottomMaskView = findView(R.id.bottomMaskView);
        bottomMaskView.setOnClickListener(this);
        // The mask starts visible but does not take clicks; enableControls hides it and
        // disableControls shows it again.
        bottomMaskView.setEnabled(false);
        bottomMaskView.setVisibility(View.VISIBLE);
        cloudControlButton = (ImageButton) findView(R.id.btnCloudControl);
        cloudControlButton.setVisibility(View.VISIBLE);
        kbpsText2.setVisibility(View.GONE);
        listenButton2.setVisibility(View.GONE);
        listenButton3.setVisibility(View.VISIBLE);
        panoramicText = (TextView) findView(R.id.panoramicText);
        borderTipsView = findView(R.id.tvCameraBorderTips);
        moveInfoText = (TextView) findView(R.id.tvPortraitMoveInfo);
        leftDirectionView = (DirectionCtrlView) findView(R.id.mDirctionCtrlLeftView);
        rightDirectionView = (DirectionCtrlView) findView(R.id.mDirctionCtrlRightView);
        panoramicProgress = (ProgressBar) findView(R.id.panoramicProgress);
        panoramaLayout = findView(R.id.panoramicRelative);
        leftDirectionView.setCrossScreen(true);
        rightDirectionView.setCrossScreen(true);
        leftDirectionView.setDirectionListener(this);
        rightDirectionView.setDirectionListener(this);
        cloudControlButton.setOnClickListener(this);
        borderTipsView.setOnClickListener(this);
        // connectCamera only registers the pre-draw width listener.
        connectCamera();
    }

    private void connectCamera() {
        // The listener stays registered; nothing in this class removes it, so it runs before every
        // draw of the text's view tree.
        panoramicText.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }


    @Override
    protected void initMessageFragment(int messageTime) {
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is built once with the first uid and message time and reused later; on
        // later calls the messageTime argument does not reach it here, so setMessageTime is used
        // instead.
        if (bottomFragment == null) {
            bottomFragment = CameraPlayerBottomFragment.newInstance(uid, messageTime);
        }
        // commitAllowingStateLoss lets the replace happen even after the activity state has been
        // saved, at the cost of losing it if the state is restored.
        fm.beginTransaction().replace(R.id.message_content, bottomFragment).commitAllowingStateLoss();
    }

    @Override
    protected void disableControls() {
        // Direction-pad mode is turned off and both pads hidden, so enableControls starts from a
        // clean state.
        super.disableControls();
        cloudControlVisible = false;
        cloudControlButton.setEnabled(false);
        leftDirectionView.setVisibility(View.GONE);
        rightDirectionView.setVisibility(View.GONE);
        bottomMaskView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void enableControls() {
        super.enableControls();
        cloudControlButton.setEnabled(true);
        cloudControlButton.setSelected(false);
        bottomMaskView.setVisibility(View.GONE);
        // For PTZ cameras the button is usable only in live mode; other cameras keep it enabled.
        if (deviceInfo.isPtzCamera()) {
            if (liveMode) {
                cloudControlButton.setEnabled(true);
            } else {
                cloudControlButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the cases below only add the extra behaviour for
        // views owned by this class.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnCloudControl:
                if (cloudControlVisible) {
                    showBottomBars();
                    leftDirectionView.setVisibility(View.GONE);
                    rightDirectionView.setVisibility(View.GONE);
                    cloudControlButton.setSelected(false);
                } else {
                    // Entering direction-pad mode shows only the right pad; in landscape,
                    // onMotionClick later moves it to the side that was tapped.
                    hideBottomBars();
                    rightDirectionView.setVisibility(View.VISIBLE);
                    cloudControlButton.setSelected(true);
                }
                // The flag is flipped after the branch, so the branch above reads the old state.
                cloudControlVisible = !cloudControlVisible;
                break;
            case R.id.tvCameraBorderTips:
                resetControlsPosition();
                break;
        }
    }

    /**
     * Current pan mode from the device: 0 idle, 1 cruising, 2 motion trace, 3 panorama capture, as
     * set by receiveVideoFrameData.
     */
    private int moveMode;
    /**
     * Latches so that a border message is posted once per entry into a border state, not for every
     * frame that stays at the border.
     */
    private boolean xBorderHit, yBorderHit;
    /**
     * These codes are posted to uiHandler and handled in onHandleMessage after the base class has
     * handled the same message.
     */
    private static final int MSG_CODE_NETWORK_OK = 10006;
    private static final int MSG_CODE_MODE_CHANGED = 10005;
    /**
     * Set from the cloud alert switch in showCameraGuide; startTimer shows the settings dialog
     * instead of capturing when it is false.
     */
    private boolean panoramaEnabled;
    private static final int MSG_PANORAMA_END = 10007;

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            // Posted by receiveVideoFrameData when the camera reaches an X or Y border; in live
            // mode it shows the border tip for 1.5 s.
            case MSG_CODE_NETWORK_OK:
                removeNetworkNotice();
                break;
            case MSG_CODE_MODE_CHANGED:
                // arg1 carries the mode chosen in receiveVideoFrameData through handleErrorCode.
                moveMode = msg.arg1;
                AntsLog.w("CameraPlayerV2Activity", " currentMoveMode: " + moveMode + " mIsLive: " + liveMode);
                // In replay the mode views are hidden; during a capture the progress layout stays
                // shown and seeking stays off.
                if (!liveMode) {
                    panoramaLayout.setVisibility(View.GONE);
                    moveInfoText.setVisibility(View.GONE);
                } else if (panoramaCapturing) {
                    panoramaLayout.setVisibility(View.VISIBLE);
                    moveInfoText.setVisibility(View.GONE);
                    setSeekBarEnabled(false);
                }
                if (moveMode == 1 && liveMode) {
                    moveInfoText.setText(R.string.device_cruising);
                    moveInfoText.setBackgroundResource(R.drawable.shape_move_mode_background);
                } else if (moveMode == 2 && liveMode) {
                    moveInfoText.setText(R.string.device_moving_trace);
                    moveInfoText.setBackgroundResource(R.drawable.shape_move_mode_background);
                } else if (moveMode == 3 && !panoramaCapturing && liveMode) {
                    showInitialNotice();
                } else if (moveMode == 0) {
                    moveInfoText.setText("");
                    moveInfoText.setBackgroundDrawable(null);
                }
                // The mode text is shown only in portrait live view with no capture running. If
                // the panorama layout is still up, for example during the 3 s failure message, it
                // waits 5 s and checks panoramaCapturing again, since a new capture may have
                // begun.
                if (liveMode && !landscape && !panoramaCapturing && moveInfoText.getVisibility() != View.VISIBLE) {
                    if (panoramaLayout.getVisibility() == View.VISIBLE) {
                        AntsLog.w("CameraPlayerV2Activity", " show delay...");
                        moveInfoText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!panoramaCapturing) {
                                    moveInfoText.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 5000);
                    } else {
                        AntsLog.w("CameraPlayerV2Activity", " show now...");
                        moveInfoText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case MSG_PANORAMA_END:
                // The reset applies only to deviceType 0, the same type for which
                // showInitialNotice shows the capture UI; INVISIBLE keeps the layout's space.
                if (deviceInfo.deviceType == 0) {
                    panoramicProgress.setProgress(0);
                    panoramicProgress.setSecondaryProgress(0);
                    panoramaLayout.setVisibility(View.INVISIBLE);
                    bottomFragment.setDirectionEnabled(true);
                }
                break;
        }
    }

    /**
     * volatile makes each write visible to every thread that reads it; it is set in a UI runnable
     * and read from command callbacks and handler runnables.
     */
    private volatile boolean panoramaCapturing;

    public void startTimer() {
        // panoramaEnabled comes from the last showCameraGuide response; until one arrives it is
        // false and the dialog is shown.
        if (panoramaEnabled) {
            camera.getCommandHelper().startPanoramaCapture(new CameraCommandHelper.OnCommandResponse<Integer>() {
                @Override
                public void onResult(Integer result) {
                    AntsLog.w("CameraPlayerV2Activity", " startPanoramaCapture: " + result);
                    // A result of 0 means the device accepted the capture, so the local progress
                    // UI and polling start; any other value shows the too-short-period message.
                    if (result == 0) {
                        showInitialNotice();
                        StatisticHelper.sendPanoramaLaunchResult(CameraPlayerV2Activity.this, true);
                    } else {
                        getHelper().showMessage(getString(R.string.capture_peroid_too_short));
                        StatisticHelper.sendPanoramaLaunchResult(CameraPlayerV2Activity.this, false);
                    }
                }

                @Override
                public void onError(int error) {

                }
            });
        } else {
            showSuspendWindow();
        }
    }

    /**
     * runOnUiThread is used because this is reached from a command callback as well as from the
     * handler; the first poll is posted 500 ms after the UI is set up.
     */
    private void showInitialNotice() {
        if (deviceInfo.deviceType == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    panoramaCapturing = true;
                    setSeekBarEnabled(false);
                    bottomFragment.setDirectionEnabled(false);
                    moveInfoText.setVisibility(View.GONE);
                    panoramaLayout.setVisibility(View.VISIBLE);
                    panoramicText.setText(R.string.camera_panorama_capture_ready);
                    panoramicProgress.setProgress(0);
                    panoramicProgress.setSecondaryProgress(0);
                    // Starts the polling chain; pollingRunnable reschedules itself from its own
                    // callbacks.
                    uiHandler.postDelayed(pollingRunnable, 500);
                }
            });
        }
    }

    public void stopTimer() {
        // Only a running capture is ended, and it ends the same way as a failed one: failure text,
        // then the reset message 3 s later.
        if (panoramaCapturing) {
            setControlVisibility(false);
            AntsLog.d("CameraPlayerV2Activity", "stopPanoramaCapture");
        }
    }

    /**
     * Each run sends one poll. The chain continues every 2 s while the capture runs and the
     * percent is between 0 and 99, and stops on state 3, a negative percent, 100, or a cleared
     * capturing flag.
     */
    private Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            camera.getCommandHelper().pollingPanoramaCapture(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp result) {
                    handleScheduleResp(result);
                }

                @Override
                public void onError(int error) {
                    // A failed poll retries every 2 seconds with no limit while a capture is
                    // running; the loop ends once endPanoramaCapture clears the capturing flag.
                    if (panoramaCapturing) {
                        uiHandler.postDelayed(pollingRunnable, 2000);
                    }
                    AntsLog.d("CameraPlayerV2Activity", "pollingPanoramaRunnable onError : " + error);
                }

                // Checks run in this order: state 3 ends the capture, a negative percent fails it,
                // otherwise progress is shown. For example percent 40 with state 1 sets the bar to
                // 40 and polls again in 2 s, and percent 100 ends it as a success.
                public void handleScheduleResp(AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp result) {
                    // Stored in a field so endPanoramaCapture can report the last polled value in
                    // its statistics.
                    panoramaPercent = result.percent;
                    int state = result.state;
                    AntsLog.w("CameraPlayerV2Activity", "pollingPanoramaRunnable percent : " + panoramaPercent + ", state:" + state);
                    if (state == 3) {
                        stopTimer();
                    } else if (panoramaPercent < 0) { // error
                        setControlVisibility(false);
                    } else if (panoramaCapturing) {
                        panoramicProgress.setProgress(panoramaPercent);
                        if (panoramaPercent == 100) { //success
                            setControlVisibility(true);
                        } else {
                            panoramicText.setText(R.string.camera_panorama_capture_ing);
                            uiHandler.postDelayed(pollingRunnable, 2000);
                        }
                    }
                }
            });
        }
    };


    /**
     * Every end through this wrapper uses a 3000 ms delay, which only the failure path uses to
     * keep the failure text on screen.
     */
    private void setControlVisibility(boolean isSuccess) {
        endPanoramaCapture(isSuccess, 3000);
    }

    /**
     * Not reset when a capture starts, so it holds the value from the latest poll of any capture.
     */
    private int panoramaPercent;

    private void endPanoramaCapture(boolean isSuccess, long delay) {
        // The pending poll is removed before the flag is cleared, so no further poll is sent after
        // the capture ends.
        uiHandler.removeCallbacks(pollingRunnable);
        panoramaCapturing = false;
        setSeekBarEnabled(true);
        if (isSuccess) {
            // On success the panorama popup is shown and the progress layout is reset at once.
            updatePlayModeUi(false);
            uiHandler.sendEmptyMessageDelayed(MSG_PANORAMA_END, 0);
        } else {
            panoramicText.setText(R.string.camera_panorama_capture_fail);
            panoramicProgress.setProgress(0);
            // Primary progress 0 with secondary progress 100 fills the bar with the secondary
            // track next to the failure text until MSG_PANORAMA_END resets it.
            panoramicProgress.setSecondaryProgress(100);
            uiHandler.sendEmptyMessageDelayed(MSG_PANORAMA_END, delay);
        }
        // The last polled percent is reported for both success and failure.
        StatisticHelper.sendPanoramaShootingResult(CameraPlayerV2Activity.this, panoramaPercent);
    }

    @Override
    protected void showConnectError(String msg) {
        super.showConnectError(msg);
        if (panoramaCapturing) {
            // A connection error ends a running capture as a failure with no delay, so the reset
            // comes at once.
            endPanoramaCapture(false, 0);
            AntsLog.d("CameraPlayerV2Activity", "showErrorMessage msg : " + msg);
        }
    }

    /**
     * Sends the current directionCode and posts itself again every 500 ms; it runs until
     * onDirectionChanged or onDirectionReleased removes it.
     */
    Runnable directionRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            camera.getCommandHelper().sendPanDirection(directionCode, 0);
            AntsLog.d("DirectionCtrlFragment", "directionCode :" + directionCode);
            uiHandler.postDelayed(this, 500);
        }
    };


    /**
     * Shown when panorama capture is switched off in the cloud; the settings button opens the
     * camera settings unless an MP4 recording is running.
     */
    private void showSuspendWindow() {
        GuideVideoSwitchDialogFragment.newInstance(new GuideVideoSwitchDialogFragment.VideoSwitchListener() {
            @Override
            public void onCancelClick() {

            }

            @Override
            public void onSettingClick() {
                if (!Mp4V2Native.getInstance().isRecording()) {
                    Intent intent = getIntent();
                    // setClass changes this activity's own intent object, so the settings screen
                    // gets the same extras.
                    intent.setClass(CameraPlayerV2Activity.this, CameraSettingActivity.class);
                    startActivity(intent);
                } else {
                    showRecordingPrompt();
                }
            }
        }).showDialog(getSupportFragmentManager());
    }

    private void removeNetworkNotice() {
        // Outside live mode border hits show nothing; in live mode the tip is hidden again after
        // 1.5 s.
        if (liveMode) {
            borderTipsView.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetControlsPosition();
                }
            }, 1500);
        }
    }

    /**
     * Pan command code chosen by setPlaySpeed and read by directionRepeatRunnable.
     */
    private int directionCode;
    private AntsVideoPlayer3.OnPizJumpListener pizJumpListener = new AntsVideoPlayer3.OnPizJumpListener() {
        @Override
        public void jumpToPosition(int x, int y) {
            // Tap-to-move is sent only for PTZ cameras that have move control; x and y are passed
            // on as the player gives them.
            if (deviceInfo.isPtzCamera() && !deviceInfo.lacksMoveControl()) {
                AntsLog.d("CameraPlayerV2Activity", "jumpToPosition x : " + x + " --y : " + y);
                camera.getCommandHelper().moveToPoint(x, y);
            }
        }
    };

    private void resetControlsPosition() {
        borderTipsView.setVisibility(View.GONE);
    }


    @Override
    protected void showSeekTips() {
        // In landscape the guide is skipped without clearing SHOW_SEEK_TIPS, so it can still
        // appear later in portrait.
        if (landscape) {
            guideShowing = false;
            return;
        }
        if (!getHelper().getBoolean("SHOW_SEEK_TIPS", true)) return;
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.contentView);
        final View seekGuideView = View.inflate(this, R.layout.seek_guide, null);
        final View presetTipView = View.inflate(this, R.layout.camera_preset_tip, null);
        final View panoramaTipView = View.inflate(this, R.layout.camera_panorama_tip, null);
        final ImageView seekGuideImage = (ImageView) seekGuideView.findViewById(R.id.image);
        final ImageView presetRectImage = (ImageView) presetTipView.findViewById(R.id.tip_rect2);
        final ImageView panoramaTipImage = (ImageView) panoramaTipView.findViewById(R.id.ivTipsPanorama);
        // The preset tip text becomes the panorama tip for preset-panorama cameras, or for new PTZ
        // cameras with panorama photo and no preset.
        if (deviceInfo.isPresetPanoramaCamera() || (deviceInfo.isNewPtzCamera() && deviceInfo.isPanoramaPhoto() && !deviceInfo.isPreset())) {
            TextView panormaTipText = (TextView) presetTipView.findViewById(R.id.presetTeacherText);
            panormaTipText.setText(R.string.tip_add_panorama);
        }

        LinearLayout.LayoutParams alarmLayoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Places the animated seek hint 20 dp below the player; with playerHeight 764 and 3 px per
        // dp the margin is 824 px.
        alarmLayoutParams.topMargin = playerHeight + DensityUtil.dpToPx(20);
        alarmLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        seekGuideImage.setLayoutParams(alarmLayoutParams);
        // The preset and panorama tip images reach 75 dp and 125 dp past the player so their
        // pointers line up below it.
        presetRectImage.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight + DensityUtil.dpToPx(75))));
        panoramaTipImage.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight + DensityUtil.dpToPx(125))));

        layout.addView(seekGuideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The animation is started in a posted runnable so it runs after the view has been
        // attached and laid out.
        seekGuideImage.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animation = (AnimationDrawable) seekGuideImage.getDrawable();
                if (!animation.isRunning()) {
                    animation.start();
                }
            }
        });
        // Timed version of the tap handler below: removes the seek guide and, for deviceType 0,
        // moves on to the preset tip using the same device rules.
        final Runnable hideGuideRunnable = new Runnable() {
            @Override
            public void run() {
                pullSeekBar(false);
                layout.removeView(seekGuideView);
                if (deviceInfo.deviceType == 0) {
                    if (deviceInfo.isNewPtzCamera()) {
                        if (deviceInfo.isPreset() || (deviceInfo.isPanoramaPhoto() && !deviceInfo.isPreset())) {
                            layout.addView(presetTipView);
                        }
                    } else {
                        layout.addView(presetTipView);
                    }
                }
                guideShowing = false;
            }
        };

        seekGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent check skips the work if the timed runnable already removed the guide;
                // otherwise the pending timer is removed so the steps do not run twice.
                if (seekGuideView.getParent() != null) {
                    pullSeekBar(false);
                    layout.removeView(seekGuideView);
                    if (deviceInfo.deviceType == 0) {
                        if (deviceInfo.isNewPtzCamera()) {
                            if (deviceInfo.isPreset() || (deviceInfo.isPanoramaPhoto() && !deviceInfo.isPreset())) {
                                layout.addView(presetTipView);
                            }
                        } else {
                            layout.addView(presetTipView);
                        }
                    }
                    guideShowing = false;
                    uiHandler.removeCallbacks(hideGuideRunnable);
                }
            }
        });
        presetTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.removeView(presetTipView);
                // && binds tighter than ||, so this is a panorama camera, or a new PTZ camera with
                // both panorama photo and preset.
                if (deviceInfo.isPanoramaCamera() || (deviceInfo.isNewPtzCamera()) && (deviceInfo.isPanoramaPhoto() && deviceInfo.isPreset())) {
                    layout.addView(panoramaTipView);
                }
            }
        });
        panoramaTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.removeView(panoramaTipView);
            }
        });
        // The flag is saved as soon as the guide is shown, so it is not shown again even if the
        // user never dismisses it.
        getHelper().putBoolean("SHOW_SEEK_TIPS", false);
        // New PTZ cameras without panorama photo get no timer, so their seek guide stays until
        // tapped.
        if (!deviceInfo.isNewPtzCamera() || deviceInfo.isPanoramaPhoto() || deviceInfo.isPanoramaPhoto()) {
            uiHandler.postDelayed(hideGuideRunnable, 4000);
        }
    }

    private void updatePlayModeUi(final boolean isStart) {
        if (!landscape) {
            // The popup is built on the first call and reused, so the texts and the page type
            // chosen by that first isStart value stay for later calls.
            if (panoramaPopup == null) {
                View popupView = View.inflate(this, R.layout.pop_panorama_capture, null);
                Button btnEnterPanorama = (Button) popupView.findViewById(R.id.btnEnterPanorama);
                if (isStart) {
                    ImageView ivProcessing = (ImageView) popupView.findViewById(R.id.ivProcessing);
                    TextView tvSaveMsg = (TextView) popupView.findViewById(R.id.tvSaveMsg);
                    ivProcessing.setImageResource(R.drawable.ic_tab_timelapsed_nor);
                    tvSaveMsg.setText(R.string.camera_player_timelapsed_tips_finish);
                    btnEnterPanorama.setText(R.string.timelapsed_title);
                }
                btnEnterPanorama.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message screen opens on page type 2 for the timelapse variant and 1
                        // for panoramas.
                        int alertPageType = isStart ? 2 : 1;
                        Intent intent = new Intent(CameraPlayerV2Activity.this, UserMessageActivity.class);
                        intent.putExtra("alertPageType", alertPageType);
                        startActivity(intent);
                        StatisticHelper.sendShowPanoramaList(CameraPlayerV2Activity.this, StatisticHelper.EntryPanoramaEvent.FROM_PLAYER_ACTIVITY);
                    }
                });
                panoramaPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                panoramaPopup.setFocusable(true);
                panoramaPopup.setOutsideTouchable(true);
                // A background drawable is set so that touches outside the popup can dismiss it.
                panoramaPopup.setBackgroundDrawable(new BitmapDrawable());
            }
            if (panoramaPopup != null && !panoramaPopup.isShowing()) {
                int[] location = new int[2];
                seekBarLayout.getLocationOnScreen(location);
                // Shown at the screen's left edge, 60 dp above the top of the seek bar, and
                // dismissed by runDelayed after 5 s.
                panoramaPopup.showAtLocation(seekBarLayout, Gravity.NO_GRAVITY, 0, location[1] - DensityUtil.dpToPx(60));
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        panoramaPopup.dismiss();
                    }
                }, 5000);
            }
        }
    }

    // Shows the pan-tilt control guide once
    private void dismissPopups() {
        // Shown only for deviceType 0 and only when the camera can move: an older PTZ model not
        // lacking move control, or a new PTZ model with move control.
        if (getHelper().getBoolean("SHOW_YUNTAI_TIPS", true) && deviceInfo.deviceType == 0
                && (!deviceInfo.isNewPtzCamera() && !deviceInfo.lacksMoveControl() || deviceInfo.isNewPtzCamera() && deviceInfo.hasMoveControl())) {
            controlTipView = View.inflate(CameraPlayerV2Activity.this, R.layout.camera_player_control_tip, null);
            final RelativeLayout contentLayout = (RelativeLayout) findView(R.id.contentView);
            controlTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    contentLayout.removeView(controlTipView);
                }
            });
            contentLayout.addView(controlTipView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The flag is saved right after the guide is added, so it appears once even if not
            // tapped.
            getHelper().putBoolean("SHOW_YUNTAI_TIPS", false);
        }
    }

    /**
     * Removes the pan-tilt guide if it is still attached; setupPortraitLayout calls it so the
     * landscape guide goes away on rotation.
     */
    private void updateRecordTime() {
        if (controlTipView != null && controlTipView.getParent() != null) {
            ((ViewGroup) controlTipView.getParent()).removeView(controlTipView);
        }
    }

    private void showCameraGuide() {
        // Fetches the alert switch for this camera and user in the device's region;
        // panoramaEnabled becomes true only for the value "1", and an error leaves the old value.
        HttpClientFactory.getClient(deviceInfo.getRegion()).getAlertSwitch(deviceInfo.uid, UserManager.getInstance().getUser().getUserId(), new CloudCallback<AlertSwitchInfo>() {
            @Override
            public void onSuccess(int code, AlertSwitchInfo msg) {
                panoramaEnabled = msg.enabledValue.equals("1");
            }

            @Override
            public void onError(int errCode, Bundle exception) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume so a switch changed in the settings screen takes effect when
        // returning.
        if (deviceInfo.isPanoramaCamera() || deviceInfo.isPresetPanoramaCamera() || deviceInfo.isNewPtzCamera()) {
            showCameraGuide();
        }
        // In replay the fragment gets the current alert time again on resume.
        if (!liveMode) bottomFragment.setMessageTime(alertTime);
    }

    @Override
    public void refreshAbilities() {
        super.refreshAbilities();
        // Tabs are rebuilt after the base class has refreshed the device abilities.
        bottomFragment.refreshTabs();
    }

    @Override
    protected void onPause() {
        super.onPause();
        borderTipsView.setVisibility(View.GONE);
    }

    @Override
    public void setMessageTime(long time) {
        super.setMessageTime(time);
        bottomFragment.setMessageTime(time);
    }

    @Override
    protected void showCameraClosed(boolean closeVisible) {
        super.showCameraClosed(closeVisible);
        // New PTZ cameras hide the close prompt whatever closeVisible says.
        if (deviceInfo.isNewPtzCamera()) {
            findView(R.id.llClosePromptLayout).setVisibility(View.GONE);
        } else {
            findView(R.id.llClosePromptLayout).setVisibility(closeVisible ? View.VISIBLE : View.GONE);
        }
        // Unless a snapshot is kept on pause, the mask is removed and the fragment switches to
        // tab-switch mode.
        if (!saveSnapshotOnPause) {
            bottomMaskView.setVisibility(View.GONE);
            bottomFragment.setTabSwitchMode(true);
        }
    }

    @Override
    public void onDirectionChanged(int direction) {
        // Any running repeat is removed before the new one is posted, so only one chain exists and
        // the first command goes out on the next handler turn.
        directionCode = setPlaySpeed(direction);
        uiHandler.removeCallbacks(directionRepeatRunnable);
        uiHandler.post(directionRepeatRunnable);
    }

    @Override
    public void onDirectionReleased() {
        // Repeats are stopped first so no pan command is sent after the stop command.
        uiHandler.removeCallbacks(directionRepeatRunnable);
        camera.getCommandHelper().stopPtzCtrl();
    }

    public void onRecordFinished(String filePath) {
        // A dot showing the recorded file flies from the top-left corner toward the fragment's
        // video tab.
        TopView topView = TopView.attachTo(this);
        int[] viewOutLocation = new int[]{0, 0};
        int[] videoItemLocation = bottomFragment.getTabLocation();
        View videoItemView = bottomFragment.getTab2Radio();
        // recordH uses the plain 16:9 height without the 1.26 factor, e.g. 607 for a 1080 px wide
        // screen.
        int recordH = ((int) (DensityUtil.screenWidth * 9 / 16));
        TopView.FloatDot floatDot = new TopView.FloatDot.FloatDotBuilder()
                .setDismissListener(new TopView.OnDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                })
                .setImageUrl(filePath)
                .setStartPoint(new PointF(viewOutLocation[0], viewOutLocation[1]))
                .setEndPoint(new PointF((videoItemLocation[0] / 2),
                        viewOutLocation[1]))
                .setBounds(new PointF(videoItemLocation[0] - (DensityUtil.screenWidth / 2) + (videoItemView.getWidth() / 2),
                        videoItemLocation[1] - (recordH / 2)))
                .build();
        topView.addDot(floatDot);
    }

    /**
     * Returns the player as is.
     */
    public AntsVideoPlayer3 subscribeConnection() {
        return videoPlayer;
    }

    /**
     * Returns the last frame kept by the base class.
     */
    public AVFrame unsubscribeConnection() {
        return lastAvFrame;
    }

    /**
     * Remembers liveMode from the previous frame so that a switch between live and replay posts a
     * mode message even when the pan mode is unchanged.
     */
    private boolean lastIsLive = true;

    @Override
    public void receiveVideoFrameData(final AVFrame avFrame) {
        super.receiveVideoFrameData(avFrame);
        // Runs for every frame, so messages are posted only when a border latch or the mode
        // actually changes.
        if (avFrame.panState != null && !deviceInfo.lacksMoveControl()) {
            // Border hits are ignored while the camera is cruising or tracing motion.
            if (!avFrame.panState.isCuriseState() && !avFrame.panState.isMoveTrackState()) {
                if (avFrame.panState.isXBorderState()) {
                    if (!xBorderHit) {
                        xBorderHit = true;
                        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CODE_NETWORK_OK));
                    }
                } else {
                    xBorderHit = false;
                }
                if (avFrame.panState.isYBorderState()) {
                    if (!yBorderHit) {
                        yBorderHit = true;
                        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CODE_NETWORK_OK));
                    }
                } else {
                    yBorderHit = false;
                }
            }
            // Modes are checked in order cruise, trace, panorama, idle. For example a cruise frame
            // while moveMode is 0 posts arg1 1, and the next cruise frame with the same liveMode
            // posts nothing.
            if (avFrame.panState.isCuriseState() && (moveMode != 1 || lastIsLive != liveMode)) {
                handleErrorCode(MSG_CODE_MODE_CHANGED, 1);
            } else if (avFrame.panState.isMoveTrackState() && (moveMode != 2 || lastIsLive != liveMode)) {
                handleErrorCode(MSG_CODE_MODE_CHANGED, 2);
            } else if (avFrame.panState.isPanoramaCapturingState() && (moveMode != 3 || lastIsLive != liveMode)) {
                handleErrorCode(MSG_CODE_MODE_CHANGED, 3);
            } else if (!avFrame.panState.isMoveTrackState() && !avFrame.panState.isCuriseState()
                    && !avFrame.panState.isPanoramaCapturingState() && (moveMode != 0 || lastIsLive != liveMode)) {
                handleErrorCode(MSG_CODE_MODE_CHANGED, 0);
            }
            lastIsLive = liveMode;
        }
    }

    @Override
    public void receiveVideoInfoChanged(AVFrame avFrame) {
        super.receiveVideoInfoChanged(avFrame);
        // Tap-to-move is active only in live view; replay removes the listener.
        if (liveMode) {
            videoPlayer.setOnPizJumpListener(pizJumpListener);
        } else {
            videoPlayer.setOnPizJumpListener(null);
        }
        if (bottomFragment != null) {
            // The fragment switches to tab-switch mode in replay.
            bottomFragment.setTabSwitchMode(!liveMode);
        }
    }

    /**
     * Builds a handler message with the given what and arg1 and sends it to the UI thread.
     */
    private void handleErrorCode(int msgCode, int msgArg) {
        Message uiMsg = uiHandler.obtainMessage();
        uiMsg.what = msgCode;
        uiMsg.arg1 = msgArg;
        uiHandler.sendMessage(uiMsg);
    }

    public void checkPinCode() {
        // Shows the popup in its timelapse variant.
        updatePlayModeUi(true);
    }

    @Override
    protected void setupLandscapeLayout() {
        super.setupLandscapeLayout();
        moveInfoText.setVisibility(View.GONE);
        panoramaLayout.setVisibility(View.GONE);
        // Shows the one-time pan-tilt guide for landscape.
        dismissPopups();
        cloudControlVisible = false;
        cloudControlButton.setSelected(false);
        // The button is shown or hidden by move control; if neither flag is set, its visibility is
        // left as it was.
        if (deviceInfo.hasMoveControl()) {
            cloudControlButton.setVisibility(View.VISIBLE);
        } else if (deviceInfo.lacksMoveControl()) {
            cloudControlButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupPortraitLayout() {
        super.setupPortraitLayout();
        // The mode text comes back in portrait live view unless a capture is running, and the
        // progress layout returns only during a capture.
        if (liveMode && !panoramaCapturing) {
            moveInfoText.setVisibility(View.VISIBLE);
        }
        if (panoramaCapturing) {
            panoramaLayout.setVisibility(View.VISIBLE);
        }

        updateRecordTime();
        // Both pads are hidden in portrait while cloudControlVisible keeps its value.
        leftDirectionView.setVisibility(View.GONE);
        rightDirectionView.setVisibility(View.GONE);
    }

    /**
     * Maps pad directions 0 to 3 to left, right, up and down command codes; any other value gives
     * 0.
     */
    private int setPlaySpeed(int direction) {
        int code = 0;
        switch (direction) {
            case 0:
                code = PanDirection.PTZ_DIRECTION_LEFT.getDirectionCode();
                break;
            case 1:
                code = PanDirection.PTZ_DIRECTION_RIGHT.getDirectionCode();
                break;
            case 2:
                code = PanDirection.PTZ_DIRECTION_UP.getDirectionCode();
                break;
            case 3:
                code = PanDirection.PTZ_DIRECTION_DOWN.getDirectionCode();
                break;
        }
        return code;
    }

    @Override
    protected void onDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp infoResp) {
        // The fragment may not exist yet when device info arrives, so it is checked before use.
        if (bottomFragment != null) {
            bottomFragment.refreshChildFragments();
            bottomFragment.onDeviceInfoResp(infoResp);
        }
        // The remaining time-lapse value decides whether the time-lapse icon is shown.
        showNetworkNotice(infoResp.v1_lapse_left_time);
    }

    public void showNetworkNotice(int leftTime) {
        AnimationDrawable timeLapseDrawAnim = (AnimationDrawable) timelapseIcon.getDrawable();
        // Any non-zero value, negative included, shows and animates the icon; 0 hides it and stops
        // the animation.
        if (leftTime != 0) {
            timelapseIcon.setVisibility(View.VISIBLE);
            timeLapseDrawAnim.start();
        } else {
            timelapseIcon.setVisibility(View.GONE);
            timeLapseDrawAnim.stop();
        }
    }

    @Override
    public void onMotionClick(View view, MotionEvent e) {
        // In landscape direction-pad mode a tap on the video picks the pad side; all other taps go
        // to the base class.
        if (landscape && cloudControlVisible) {
            // Show the direction control on the side that was tapped
            if (e.getX() < DensityUtil.screenHeight / 2) {
                leftDirectionView.setVisibility(View.VISIBLE);
                rightDirectionView.setVisibility(View.GONE);
            } else {
                leftDirectionView.setVisibility(View.GONE);
                rightDirectionView.setVisibility(View.VISIBLE);
            }
        } else {
            super.onMotionClick(view, e);
        }
    }
}
