/*
 * Shows one camera's live or SD-card playback stream and runs its controls: listening,
 * push-to-talk and hands-free talk, snapshots, recording, resolution and speed, timeline seeking
 * and a floating window. onCreate looks the device up by the uid extra, then initCamera connects
 * and registers the activity as the camera listener, so frame, progress and error callbacks all
 * land in this class. Frames flow to the visible or floating player and, while recording, to
 * FFMuxing or Mp4V2Native chosen by codecId. The integer cameraState gates restarts in onResume,
 * error handling, seeking and traffic counting. A 5-second timer and delayed uiHandler tasks
 * handle timeouts, reconnects, seek debouncing and timeline refreshes.
 */
package com.dorvania.yicamera.activity.camera;

import android.Manifest;
import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraNetworkMonitoringActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraPincodeSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSharedSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraUpgradeActivity;
import com.dorvania.yicamera.activity.cloud.CloudMyActivity;
import com.dorvania.yicamera.activity.cloud.CloudVideoActivity;
import com.dorvania.yicamera.activity.user.FeedbackActivity;
import com.dorvania.yicamera.ads.DeviceDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.ads.TrafficDataManager;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.HdDeviceFilter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.SuspendWindowManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.StorageInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.P2pResolutionJson;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.dialog.ShakeDialogCallback;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.RefreshEvent;
import com.dorvania.yicamera.event.model.SyncEvent;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.dorvania.yicamera.fragment.PlayerMessageFragment;
import com.dorvania.yicamera.fragment.ShakeDialogFragment;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.BitmapUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.OverlayUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.CameraHistorySeekBar;
import com.dorvania.yicamera.view.ProgressView;
import com.dorvania.yicamera.view.SpeakPopup;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.EventInfo;
import com.xiaomi.fastvideo.DecodeOneVideoFrameCallback;
import com.xiaomi.fastvideo.HardDecodeExceptionCallback;
import com.xiaomi.fastvideo.PhotoView;
import com.xiaomi.fastvideo.VideoFrame;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.log.AntsLog;
import com.syvolin.yicamera.ffmuxer.FFMuxing;
import com.syvolin.yicamera.mp4recorder2.Mp4V2Native;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jni.AecAudioEngine;

import org.json.JSONObject;

import rx.Subscription;

/**
 * Serves as the single sink for the accelerometer, the history seek bar's progress and scale
 * callbacks, the camera SDK's AntsCameraListener callbacks and the player's data-rate and tap
 * callbacks; most of these read and write the same fields, so changing how one callback handles
 * state usually affects the others.
 */
public class CameraPlayerActivity extends BaseActivity implements SensorEventListener, View.OnClickListener,
        CameraHistorySeekBar.OnProgressChangeListener, CameraHistorySeekBar.ScaleStatsListener,
        AntsCameraListener, AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener {
    private final String tag = "CameraPlayerActivity";

    /**
     * Landscape column of quick buttons; made visible only by setupLandscapeLayout and slid off
     * screen by hideBottomBars.
     */
    protected View quickButtonsWrap;
    protected ImageButton listenButton2, listenButton3;
    /**
     * Each control exists as a portrait button and a '2' (for listening also a '3') landscape copy
     * using the ic_h_ drawables; enableControls, disableControls and the icon updates change the
     * copies together so both layouts stay in step.
     */
    private ImageButton listenButton, speakButton, speakButton2, snapshotButton, snapshotButton2, recordButton, recordButton2, goLiveButton, goLiveButton2, talkButton, talkButton2;
    private ImageButton fullScreenButton, quitFullScreenButton;
    private View portraitInfoLayout;
    private TextView kbpsText;
    /**
     * Landscape rate label; onDataRateChanged leaves it untouched while debugInfoShown is true,
     * that is while the landscape controls are hidden.
     */
    protected TextView kbpsText2;

    /**
     * Container sized to playerHeight in portrait and to the whole screen in landscape; notices,
     * guides and saved-media popups are placed relative to it.
     */
    protected RelativeLayout playerLayout;
    private RelativeLayout progressLayout;
    /**
     * Holds the history seek bar; in landscape it is hidden while recording, while talking or
     * without an SD card, and it slides away with the other bottom controls.
     */
    protected RelativeLayout seekBarLayout;
    private TextView progressTimeText2;
    /**
     * Inner layout 140dp tall placed with a -70dp top margin; pullSeekBar slides it down by 69.5dp
     * to reveal the timeline in portrait.
     */
    private View seekBarInnerLayout;
    private TextView recordingPromptText;
    private TextView talkingText;

    private CameraHistorySeekBar historySeekBar;
    /**
     * Main decoding view; frames go here unless the floating window is showing, in which case
     * suspendPlayer receives them instead.
     */
    protected AntsVideoPlayer3 videoPlayer;

    private RelativeLayout retryLayout;
    private TextView connectErrorText;
    /**
     * Loading overlay; showProgressBar and dismissProgressBar also start and clear the loading and
     * video-flow timeouts that checkConnectTimeout inspects.
     */
    private ProgressView progressView;

    /**
     * Session obtained from CameraManagerProxy in initCamera; most methods dereference it
     * directly, so it has to exist before setupViews runs.
     */
    protected AntsCamera camera;
    /**
     * Plays camera audio; it receives frames only while listening is true, and hands-free talk
     * switches its talk mode to 1 and back to 0.
     */
    private AntsAudioPlayer audioPlayer;
    /**
     * Echo-cancelling engine built only for Mstar devices when hands-free talk starts; handed to
     * audioPlayer and to the AntsCameraTnp session, and dropped by stopAudioProcessor.
     */
    private AecAudioEngine audioProcessor;
    private String bufferingText, connectingText, liveLabel, historyLabel;

    /**
     * Device record looked up by uid; when the lookup fails onCreate puts an empty DeviceInfo here
     * before finishing, so the field is non-null when onDestroy reads it.
     */
    protected DeviceInfo deviceInfo;
    protected String uid;
    /**
     * True while the stream is live. receiveVideoInfoChanged resets it from each session's
     * liveFlag, seekOrGoLive and onActivityResult set it directly, and it decides which talk,
     * go-live and speed controls show.
     */
    protected boolean liveMode = true;
    /**
     * Playback start in device time, converted from the alert_time extra with
     * TimeUtil.toDeviceTime; onResume also uses it to select the matching message entry.
     */
    protected long alertTime;
    /**
     * Newest video frame. It supplies the record-gap check, the landscape time label, the network
     * rate window and the resolution chosen when recording starts, and its presence decides
     * whether onPause saves a snapshot.
     */
    protected AVFrame lastAvFrame;
    /**
     * Set when the screen opened for an alert, or when a returned alert time could not be played
     * because no SD card was found.
     */
    private boolean alertPlayback = false;

    /**
     * Frame that last moved the seek bar; updateProgressByFrame moves the bar again only once the
     * stream has advanced 60 timestamp units past it. Cleared on each video info change so the
     * next frame repositions at once.
     */
    private AVFrame lastFrame;
    private PopupWindow resolutionPopup, speedPopup;
    private TextView resolutionLandscapeText, resolutionPortraitText;
    private View autoResolutionView, normalResolutionView, highResolutionView;
    private View speed1xView, speed4xView, speed8xView;
    private TextView speedPortraitText, speedLandscapeText;

    private View recLayout;
    private TextView recTimeText;
    private View recordPointView;
    /**
     * Wall-clock start of the current recording; feeds the elapsed-time label and the 2-second
     * too-short rule in stopRecord and in the FFMuxing listener.
     */
    private long recordStartTime;

    /**
     * Created lazily on the first push-to-talk press and reused afterwards.
     */
    private PopupWindow speakPopup;
    /**
     * Hands-free talk state, toggled by the talk buttons; while true the seek bar stays disabled
     * and landscape hides it.
     */
    private boolean talkingState = false;

    /**
     * User's listen choice. Camera audio may keep streaming while this is false because recording
     * needs it; only audioPlayer output follows this flag.
     */
    private boolean listening = false;

    /**
     * Push-to-talk state held while a speak button is pressed; full-screen toggling is ignored
     * while it is set.
     */
    private boolean speaking = false;
    /**
     * Lets only one reconnectCamera run per 1-second delay; while set, handleError also keeps its
     * error panel hidden.
     */
    private boolean reconnecting = false;

    /**
     * Session state, changed only through setCameraState: 1 after initCamera, 2 while starting or
     * resuming, 3 once video info arrives, 4 paused, 5 stopped, 6 after a connect error shown to
     * the user, 7 when the device reports its camera closed.
     */
    private int cameraState = 0;

    /**
     * Set by initCamera and cleared in onDestroy; startCamera and resumeCamera do nothing while it
     * is false.
     */
    private boolean cameraStarted = false;

    /**
     * Portrait player height computed once in setupViews and reused when returning from landscape.
     */
    protected int playerHeight;

    /**
     * Registered when the floating window opens, so turning the screen off can close that window.
     */
    private ScreenOffReceiver screenOffReceiver;
    private View networkNoticeView;
    /**
     * Active notice: 0 none, 1 set by checkMobileNetwork, 2 by a frame gap while recording, 3 by
     * checkNetworkRate, 4 by a covered frame, 5 by checkReduceResolution. It survives orientation
     * changes so the layout methods can redraw the notice with new margins.
     */
    private int noticeType;

    /**
     * True in landscape; set by the two layout methods and read by popup, notice and control
     * placement.
     */
    protected boolean landscape;

    protected ImageView timelapseIcon;
    private ImageView suspendIcon, alarmRingIcon, cloudIcon;

    /**
     * Whether the portrait timeline is currently slid down by pullSeekBar.
     */
    protected boolean seekBarPulled = false;
    /**
     * Set when a seek is scheduled and cleared when the next video info arrives; while set, frame
     * timestamps stop moving the seek bar so the chosen position is not overwritten.
     */
    private boolean seekingFlag = false;
    /**
     * True while the finger drags the seek bar; blocks frame-driven progress updates and makes
     * doSeek skip.
     */
    private boolean seeking = false;
    /**
     * Lens-cover latch: set on the first covered frame and cleared only after more than 100
     * uncovered frames, so the cover notice does not flicker on and off.
     */
    private boolean covered = false;
    private int coveredFrameCount = 0;

    private TextView horizontalTitleText;
    private View horizontalTitleBar;
    private RelativeLayout verticalTitleBar;

    private View guideView;
    private PopupWindow photoPopup, photoPopupH;
    private TextView halfTitleText, halfTimeText;
    private ImageView settingIcon;
    private View overlayInfoLayout;
    private TextView debugInfoText;

    /**
     * Playback speed multiplier, one of 1, 4 or 8; on fast-playback devices going live puts it
     * back to 1.
     */
    private int playSpeed = 1;
    /**
     * Resolution choice: 0 auto, 1 high, 2 normal, matching the labels setResolutionUI shows.
     * Loaded from deviceInfo.typeCode and written back in onDestroy when it changed.
     */
    private int resolutionMode = 0;

    /**
     * False when the device reports tfstat 5; then the landscape seek bar stays hidden and
     * portrait taps do not pull the timeline.
     */
    private boolean hasSdCard = false;
    private View noSdCardView;

    private View seekTipLayout;
    private ImageView seekLeftIcon;
    private ImageView seekRightIcon;
    private TextView seekTipText;

    /**
     * True between onResume and onPause; error dialogs, saved-media popups and hard-decode reports
     * only act while it is set.
     */
    private boolean resumed;
    private boolean pgcLive;
    /**
     * Toggled by landscape taps; true means the landscape controls have been hidden, and while
     * true the landscape rate and time labels are not refreshed.
     */
    private boolean debugInfoShown = false;
    /**
     * Keeps the connect outcome statistic to at most one per screen: success on first video info,
     * not-connected after 15 seconds, or bad-close in onDestroy.
     */
    private boolean connectReported;
    /**
     * Start of the connect attempt, used for the connect-time statistic and to ignore cover
     * detection during the first 5 seconds.
     */
    private long connectStartTime;
    /**
     * Stays -1 until the first video info arrives; onPause reports watch duration only when it is
     * set.
     */
    private long viewStartTime;
    /**
     * Marks that the next configuration change came from a full-screen button, for the statistic
     * sent in onConfigurationChanged.
     */
    private boolean fullScreenToggled;
    private long frameRate;
    private long decodePerformance;

    private boolean firmwareSupported;
    /**
     * Shared budget of 15 error statistics for the screen's lifetime, spent by both the password
     * and the P2P error callbacks.
     */
    private int errorReportsLeft = 15;
    /**
     * Firmware update details gathered from device commands and the update server, then passed
     * whole to the upgrade screen.
     */
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
    private final int percentMax = 100;

    /**
     * Megabytes received while playing, accumulated from flow in onDataRateChanged and added to
     * today's stored traffic in onDestroy.
     */
    private double totalUsageMb = 0.0;
    private double totalRate = 0.0;
    private int rateCount = 0;

    SensorManager sensorManager = null;
    Vibrator vibrator = null;
    /**
     * Time of the last accepted accelerometer sample; samples closer than 120 ms to it are
     * dropped.
     */
    private long mShakeTimeStamp;
    /**
     * Previous accelerometer reading, differenced against the new one to measure how sharply the
     * phone moved.
     */
    private float lastX, lastY, lastZ;
    /**
     * Consecutive connect errors on type-2 cameras; on the third, showConnectError shows the
     * network monitor link instead of the retry panel.
     */
    private int retryFailCount;
    /**
     * Threshold for the scaled movement speed computed in onSensorChanged.
     */
    private int shakeDelay = 3000;
    /**
     * Whether the device reports in UTC; decides how times convert between phone and device, and
     * is cached in deviceInfo.shareWithOthers.
     */
    private boolean deviceUtc = false;
    /**
     * Whether the time of day falls in a configured peak period; computed once in onCreate by
     * checkPeakHours.
     */
    boolean peakHours = false;
    /**
     * When true, setResolutionP2P and resumeCamera send normal (2) whatever resolution is
     * selected; recomputed by checkReduceResolution.
     */
    boolean reduceResolution = false;
    /**
     * Set once the session mode has been seen, so the drop to normal resolution for Relay or TCP
     * sessions happens at most once per screen.
     */
    private boolean relayChecked = false;
    private long talkStartTime = 0L;
    private long talkEndTime = 0L;
    /**
     * Codec of the latest video frame; 81 selects FFMuxing for recording and any other value
     * Mp4V2Native. Volatile so the value written by the frame callback is visible to readers on
     * other threads.
     */
    private volatile short codecId = 0;
    private boolean enableFlag = true;
    /**
     * Becomes false after the camera reports a stop-speaking result of 0; Mstar hands-free talk
     * does not start while it is false.
     */
    private boolean speakStatusOk = true;
    /**
     * True while the Mstar echo-cancellation check runs; blocks new talk taps and keeps stopTalk
     * from tearing the engine down mid-check.
     */
    private boolean aecVerifying = false;

    /**
     * Message list fragment, added only when the resolution is not fixed; null otherwise, so each
     * use checks it first.
     */
    protected PlayerMessageFragment messageFragment;
    /**
     * Peak periods and reduction rates, loaded by checkPeakHours; stays null for fixed-resolution
     * devices.
     */
    private P2pResolutionJson p2pConfig;
    /**
     * Fires checkTimeoutTask every 5 seconds between onResume and onPause.
     */
    private Timer checkTimer;
    private Subscription connectionSubscription;
    /**
     * Player inside the floating window, taken from SuspendWindowManager when that window opens.
     */
    private AntsVideoPlayer3 suspendPlayer;

    /**
     * Cleared while the device reports its camera closed, so onPause keeps the previously stored
     * snapshot.
     */
    protected boolean saveSnapshotOnPause = true;
    protected boolean guideShowing = false;

    private PermissionHelper permissionHelper = PermissionHelper.create(this);
    /**
     * Requested with code 108 when a talk control is used without microphone permission.
     */
    private String[] audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Checked before recording or taking a snapshot; when missing only a toast is shown and
     * nothing is requested.
     */
    private String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Millisecond stream time of the last label update from the decoder callback, used to limit
     * updates to one per second of stream time.
     */
    private long lastProgressRtc = 0L;

    /**
     * Frames received since the last rate check; counted only while rateChecking is on.
     */
    private int decodedFrames = 0;
    /**
     * Frame that opened the current rate window; its frame number is the baseline for how many
     * frames were expected.
     */
    private AVFrame rateStartFrame = null;
    private boolean rateChecking = false;
    /**
     * Sliding window of the last 8 frame-delivery ratios from checkNetworkRate.
     */
    private LinkedList<Float> rates = new LinkedList<>();
    /**
     * One-shot flags so the poor-network notice, the buffer-full toast and the scale threshold
     * each fire once per screen.
     */
    private boolean flowWarned = false;
    private boolean bufferFullWarned = false;
    private boolean scaleWarned = false;
    /**
     * Whether the last window-change event came from a finger; lets one trailing non-finger event
     * still queue a full-frame region.
     */
    private boolean fingerTouching = false;
    /**
     * Latest visible-region values, consumed by roiTask one second after the last change.
     */
    private Bundle roiBundle = null;

    /**
     * Events received so far for the current getEvents request, compared with the reported total
     * to know when the timeline is complete.
     */
    private int eventCount = 0;
    private ArrayList<CameraHistorySeekBar.Event> events = new ArrayList<>();
    /**
     * Stream time of the last per-second recording tick, also overwritten with wall-clock time
     * when the seek bar is repositioned; the two uses share this one field.
     */
    private long lastProgressTime = new Date().getTime();
    private final long thirtyDayMs = 2592000000L;
    /**
     * Target of the pending debounced seek that seekTask runs.
     */
    private long seekTime;
    private long lastChangingProgress = -1L;

    /**
     * Wall-clock start of the current loading overlay, -1 when none; more than 30 seconds triggers
     * an automatic reconnect.
     */
    private long loadingStartMs = -1L;
    private int connectTimeoutCount = 0;
    /**
     * Wall-clock time of the newest video frame since the overlay was last shown, -1 when reset;
     * more than 60 seconds without frames triggers a reconnect.
     */
    private long videoStartMs = -1L;
    private int videoFlowTimeoutCount = 0;

    /**
     * Reused intent for the feedback screen opened after a shake.
     */
    private final Intent feedbackIntent = new Intent();
    /**
     * True while the shake dialog is open, so further shakes are ignored.
     */
    private boolean shaking = false;

    /**
     * Main-thread handler: 10000 shows the saved-video popup, 10001 the saved-snapshot popup,
     * 10002 a toast from an Integer string resource, 10010 opens the floating window. Every
     * message reaches onHandleMessage for subclasses before the built-in cases.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
            switch (msg.what) {
                case 10000: {
                    showSavedPopup((String) msg.obj, true);
                    dismissLoading();
                    break;
                }
                case 10001: {
                    showSavedPopup((String) msg.obj, false);
                    dismissLoading();
                    break;
                }
                case 10002: {
                    // obj has to be an Integer string resource id; any other type would fail the
                    // cast here.
                    getHelper().showToast((Integer) msg.obj);
                    dismissLoading();
                    break;
                }
                case 10010: {
                    showSuspendWindow();
                    break;
                }
            }
        }
    };

    /**
     * Runs once 15 seconds after onCreate and reports a not-connected view only if no outcome was
     * reported before.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!connectReported && camera != null) {
                StatisticHelper.sendCameraView(CameraPlayerActivity.this, StatisticHelper.CameraViewEvent.ERROR_NOTCONNECT,
                        deviceInfo.model, camera.getCameraTypeDes(), camera.getUID());
                connectReported = true;
            }
        }
    };

    /**
     * Called by the decoder as each frame finishes, so the time label follows what is on screen
     * rather than when frames arrived.
     */
    private DecodeOneVideoFrameCallback decodeCallback = new DecodeOneVideoFrameCallback() {
        @Override
        public void onDecodeOneVideoFrameFinish(VideoFrame videoFrame) {
            // Frame timestamp scaled by 1000 into the millisecond scale onProgressChanging
            // formats.
            final long time = videoFrame.timeStamp * 1000;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Throttles to one update per second of stream time and pauses during drags or
                    // pending seeks: with lastProgressRtc at 10000, a time of 10500 is skipped and
                    // 11000 updates.
                    if (Math.abs(time - lastProgressRtc) >= 1000 && !seeking && !seekingFlag) {
                        onProgressChanging(time, false);
                        lastProgressRtc = time;
                    }
                }
            });
        }
    };

    /**
     * On a hardware decode failure the player is rebuilt with the hardware flag false, keeping the
     * same callbacks, so playback continues with software decoding.
     */
    private HardDecodeExceptionCallback hardDecodeCallback = new HardDecodeExceptionCallback() {
        @Override
        public void onHardDecodeException(Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread through post; the view is cleared and paused before
                    // init swaps the decoder, and resume restarts it.
                    videoPlayer.clearView();
                    videoPlayer.pause();
                    videoPlayer.init(CameraPlayerActivity.this, false, deviceInfo.model, hardDecodeCallback, decodeCallback);
                    videoPlayer.resume();
                }
            });
        }

        @Override
        public void onOtherException(final Throwable paramThrowable) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Only reported while the screen is in the foreground.
                    if (resumed) {
                        StatisticHelper.sendHardDecodeException(CameraPlayerActivity.this, Build.MODEL, paramThrowable.toString());
                    }
                }
            });
        }

        @Override
        public void onDecodePerformance(long vts) {
            decodePerformance = vts;
        }
    };

    private Runnable checkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            checkConnectTimeout();
        }
    };

    // Sends the visible region of the video to the camera after the user stops zooming or moving
    private Runnable roiTask = new Runnable() {
        @Override
        public void run() {
            // Nothing is sent until onScreenWindowChanged has stored at least one region.
            if (roiBundle != null) {
                boolean isFinger = roiBundle.getBoolean("isFinger");
                int width = roiBundle.getInt("width");
                int height = roiBundle.getInt("height");
                int x1 = roiBundle.getInt("x1");
                int y1 = roiBundle.getInt("y1");
                int x2 = roiBundle.getInt("x2");
                int y2 = roiBundle.getInt("y2");
                int resolution;
                // Maps the decoded frame size to the resolution code the ROI command takes, e.g.
                // 1280x720 gives 5 and 1920x1080 gives 6; any other size yields -1 and nothing is
                // sent.
                if (width == 720 && height == 480) {
                    resolution = 1;
                } else if (width == 720 && height == 576) {
                    resolution = 2;
                } else if (width == 320 && height == 240) {
                    resolution = 3;
                } else if (width == 640 && height == 360) {
                    resolution = 4;
                } else if (width == 1280 && height == 720) {
                    resolution = 5;
                } else if (width == 1920 && height == 1080) {
                    resolution = 6;
                } else {
                    resolution = -1;
                }
                // A non-finger event replaces the region with the whole frame, (0,0) to
                // (width,-height), e.g. (0,0)-(1280,-720) for a 1280x720 stream, so the camera
                // receives the full-frame rectangle.
                if (!isFinger) {
                    y2 = 0 - height;
                    x2 = width;
                    y1 = 0;
                    x1 = 0;
                }
                if (resolution != -1) {
                    AntsLog.d("CameraPlayerActivity", "mScreenWindowChangedRunnable:" + width + "," + height + ", ("
                            + x1 + "," + y1 + "," + x2 + "," + y2 + "), resolution:" + resolution);
                    camera.getCommandHelper().setROIRect(resolution, 0, x1, y1, x2, y2);
                }
            }
        }
    };

    /**
     * Refreshes the event timeline; loadEvents reposts it every 60 seconds until onCameraClosed
     * removes it.
     */
    private Runnable eventsTask = new Runnable() {
        @Override
        public void run() {
            loadEvents();
        }
    };

    /**
     * Runs the pending seek; requestSeek and onProgressChanged reschedule it so only the latest
     * target is used.
     */
    private Runnable seekTask = new Runnable() {
        @Override
        public void run() {
            doSeek(seekTime);
        }
    };

    /**
     * Speed choices set the label first, then send the play mode with a buffering prompt; 8x is
     * refused on ability-limited devices lacking FAST_VIDEO, and that early return leaves the
     * popup open.
     */
    private View.OnClickListener speedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv1X: {
                    setSpeedUI(1);
                    setPlaySpeedP2P(1, true);
                    break;
                }
                case R.id.tv4X: {
                    setSpeedUI(4);
                    setPlaySpeedP2P(4, true);
                    break;
                }
                case R.id.tv8X: {
                    if (deviceInfo.abilityLimited && !getHelper().hasAbility(PlatformConst.Abilities.FAST_VIDEO, deviceInfo)) {
                        return;
                    }
                    setSpeedUI(8);
                    setPlaySpeedP2P(8, true);
                    break;
                }
            }
            dismissPopups();
        }
    };

    /**
     * Resolution choices set the label (with a statistic), then checkReduceResolution re-rolls the
     * random reduction, then setResolutionP2P sends the command; the order matters because
     * checkReduceResolution reads the new resolutionMode and setResolutionP2P reads
     * reduceResolution.
     */
    private View.OnClickListener resolutionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tvAuto: {
                    setResolutionUI(0, true);
                    checkReduceResolution(peakHours, p2pConfig, true);
                    setResolutionP2P(0, true);
                    dismissPopups();
                    break;
                }
                case R.id.tvHigh: {
                    setResolutionUI(1, true);
                    checkReduceResolution(peakHours, p2pConfig, true);
                    setResolutionP2P(1, true);
                    dismissPopups();
                    break;
                }
                case R.id.tvNormal: {
                    setResolutionUI(2, true);
                    checkReduceResolution(peakHours, p2pConfig, true);
                    setResolutionP2P(2, true);
                    dismissPopups();
                    break;
                }
            }
        }
    };

    /**
     * Push-to-talk on the speak buttons: pressing starts speaking and disables the message
     * fragment's control; releasing stops speaking and turns listening back on, because
     * startSpeaking switched it off.
     */
    private View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    AntsLog.d("touch", "down");
                    try {
                        if (!speaking) {
                            if (permissionHelper.hasPermissions(audioPermissions)) {
                                startSpeaking();
                                if (messageFragment != null) {
                                    messageFragment.getClassName().setEnabled(false);
                                }
                                StatisticHelper.sendWatchCallMode(CameraPlayerActivity.this, StatisticHelper.CallMode.TALKBACK);
                            } else {
                                // Without microphone permission the press only requests it with
                                // code 108; the user has to press again after granting.
                                permissionHelper.requestPermissions(this, 108, null, audioPermissions);
                            }
                        }
                    } catch (Exception e) {
                        AntsLog.d(tag, "speak down error:" + e.toString());
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    AntsLog.d("touch", "speak up");
                    try {
                        if (speaking) {
                            if (messageFragment != null) {
                                messageFragment.getClassName().setEnabled(true);
                            }
                            stopSpeaking();
                            startListening();
                        }
                    } catch (Exception e) {
                        if (messageFragment != null) {
                            messageFragment.getClassName().setEnabled(true);
                        }
                        AntsLog.d(tag, "speak up error:" + e.toString());
                    }
                    break;
                }
            }
            // Consumes every event so the button keeps receiving the matching ACTION_UP.
            return true;
        }
    };

    public CameraPlayerActivity() {
    }

    /**
     * Replaces any previous timer with a new one because a cancelled Timer cannot be scheduled
     * again; the task runs at once and then every 5 seconds, posting checkTimeoutTask to the main
     * thread since TimerTask runs on the timer's own thread.
     */
    private void startCheckTimer() {
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(checkTimeoutTask);
            }
        }, 0, 5 * 1000);
    }

    /**
     * Cancels the timer but keeps the reference; startCheckTimer replaces it on the next resume.
     */
    private void stopCheckTimer() {
        if (checkTimer != null) {
            checkTimer.cancel();
        }
    }

    /**
     * Order matters here: the device must be resolved before initCamera, and initCamera must
     * create camera before setupViews reads its type and the later checks read its session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_player);

        // Keeps the screen on for the whole viewing session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().getDevice(uid);
        // Unknown uid: an empty DeviceInfo keeps the field non-null for onDestroy, which runs
        // after finish and reads it.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            finish();
            return;
        }
        resolutionMode = deviceInfo.typeCode;
        // Seeds the UTC flag from the cached value so alert times convert before handleDeviceInfo
        // refreshes it from the device.
        deviceUtc = deviceInfo.shareWithOthers;
        // An alert_time extra opens the screen straight into playback at that moment, converted to
        // device time; initCamera then hands it to the camera as the start time.
        long extraAlertTime = getIntent().getLongExtra("alert_time", -1);
        if (extraAlertTime != -1) {
            long deviceAlertTime = TimeUtil.toDeviceTime(extraAlertTime, deviceUtc);
            alertPlayback = true;
            alertTime = deviceAlertTime;
            liveMode = false;
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        videoPlayer = (AntsVideoPlayer3) findViewById(R.id.videoPlayer);
        initCamera();
        setupViews();
        checkMobileNetwork();
        checkPinCode();
        checkShareAuthorization();
        initMessageFragment(getIntent().getIntExtra("bottom_tab_show_index", 0));
        checkPeakHours();
        // Resets viewing and connect statistics and schedules the 15-second not-connected report.
        viewStartTime = -1;
        connectReported = false;
        connectStartTime = System.currentTimeMillis();
        uiHandler.postDelayed(connectTimeoutTask, 15 * 1000);
        muted = false;
        // Report the visit record of a shared device
        if (deviceInfo.shareType != 0) {
            DeviceShareManager.getInstance().uploadVisitRecordByInvitee(uid, new DeviceShareManager.ResultCallback<Boolean>() {
                @Override
                public void onResult(boolean isSuccess, int errCode, Boolean result) {
                    if (isSuccess) {
                        AntsLog.d("CameraPlayerActivity", " upload visit record success");
                    }
                }
            });
        }

        // FFMuxing reports finished files through this listener rather than from stopRecord, so
        // the 2-second too-short rule is applied here: a file that finishes less than 2000 ms
        // after recordStartTime is deleted with a toast.
        FFMuxing.getInstance().setRecordListener(new FFMuxing.RecordListener() {
            @Override
            public void onInfo(int state, final String path) {
                if (System.currentTimeMillis() - recordStartTime < 2000) {
                    FFMuxing.getInstance().deleteTrashFile(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getHelper().showToast(R.string.camera_record_too_short);
                        }
                    });
                } else if (!TextUtils.isEmpty(path)) {
                    onVideoSaved(path);
                } else {
                    uiHandler.sendMessage(uiHandler.obtainMessage(10002, R.string.camera_record_fail));
                }
            }

            @Override
            public void onError(int state, final String path) {
                // Errors act only while the screen is in the foreground; the UI reset mirrors the
                // FFMuxing branch of stopRecord, restoring auto resolution and the record icons.
                if (isForeground) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uiHandler.sendMessage(uiHandler.obtainMessage(10002, R.string.camera_record_fail));
                            // Stops the camera audio that recording turned on, unless the user is
                            // listening.
                            if (!listening) {
                                camera.stopListening();
                            }

                            if (resolutionMode == 0 && !deviceInfo.isResolutionFixed()) {
                                setResolutionP2P(0, false);
                            }

                            setSeekBarEnabled(true);
                            recordButton.setBackgroundResource(R.drawable.ic_record_start);
                            recordButton2.setBackgroundResource(R.drawable.ic_h_record_start);
                            recLayout.setVisibility(View.INVISIBLE);
                            if (hasSdCard && landscape && !talkingState && deviceInfo.isStorageStatus() && deviceInfo.isStorageStatus()) {
                                seekBarLayout.setVisibility(View.VISIBLE);
                            }

                        }
                    });
                }
            }
        });

        subscribeConnectionEvents();
    }

    /**
     * Any SyncEvent on the RxBus forces a disconnect and reconnect; the subscription lasts until
     * onDestroy.
     */
    private void subscribeConnectionEvents() {
        connectionSubscription = RxBus.getInstance().observe(SyncEvent.class)
                .subscribe(new rx.functions.Action1<SyncEvent>() {
                    @Override
                    public void call(SyncEvent event) {
                        AntsLog.E("receive connection changed event");
                        reconnectCamera(true);
                    }
                });
    }

    private void unsubscribeConnectionEvents() {
        if (connectionSubscription != null) {
            connectionSubscription.unsubscribe();
        }
    }

    /**
     * Adds the message list only for devices without a fixed resolution; commitAllowingStateLoss
     * lets the add go through even if state was already saved.
     */
    protected void initMessageFragment(int showIndex) {
        if (!deviceInfo.isResolutionFixed()) {
            messageFragment = new PlayerMessageFragment();
            Bundle data = new Bundle();
            data.putString("uid", deviceInfo.uid);
            messageFragment.setArguments(data);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.message_content, messageFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds the player, timeline, buttons and popups; needs camera already created because the
     * frame flow pattern depends on its type.
     */
    protected void setupViews() {
        networkNoticeView = View.inflate(this, R.layout.network, null);

        // Hardware decoding comes from a per-phone-model rule combined with the isHardDecode
        // preference, whose default follows that rule.
        int forceDecoderType = HdDeviceFilter.getInstance().checkPhoneModel();
        boolean prefHardDecode = PreferenceHelper.getInstance().getBoolean("isHardDecode", forceDecoderType == 1);
        boolean forceSwitchHardware = HdDeviceFilter.getInstance().shouldUse(forceDecoderType, prefHardDecode);
        videoPlayer.init(this, forceSwitchHardware, deviceInfo.model, hardDecodeCallback, decodeCallback);
        // Type-2 cameras get frame flow pattern 5, all others 1.
        if (camera.getCameraType() == 2) {
            videoPlayer.setFrameFlowPattern(5);
        } else {
            videoPlayer.setFrameFlowPattern(1);
        }
        videoPlayer.setOnMotionClickListener(this);
        videoPlayer.setOnDataRateChangedListener(this);

        playerLayout = (RelativeLayout) findViewById(R.id.rlPlayer);
        progressLayout = (RelativeLayout) findViewById(R.id.rlCameraProgressLayout);
        // Portrait player height is 9/16 of the screen width scaled by 1.5638, with integer
        // division first: a width of 1080 gives 1080*9/16 = 607, then 607*1.5638 = 949 px.
        playerHeight = (int) (DensityUtil.screenWidth * 9 / 16 * 1.5638f);

        playerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, playerHeight));
        AntsLog.d(tag, "setupViews mPlayerHeight : " + playerHeight + ", ScreenUtil.screenWidth : " + DensityUtil.screenWidth);
        seekBarLayout = (RelativeLayout) findViewById(R.id.seekBarLayout);
        historySeekBar = (CameraHistorySeekBar) findViewById(R.id.horizontalVideoSeekBar);
        // Starts the timeline at the current time before any frame arrives.
        updateProgress(new GregorianCalendar().getTimeInMillis());
        historySeekBar.setOnProgressChangeListener(this);
        historySeekBar.setScaleStatsListener(this);
        horizontalTitleText = (TextView) findViewById(R.id.horizontalTitle);
        horizontalTitleText.setText(deviceInfo.nickName);
        noSdCardView = findViewById(R.id.tvNoSDCardInfo);
        noSdCardView.setOnClickListener(this);
        initStrings();
        progressView = new ProgressView(this, progressLayout);
        retryLayout = (RelativeLayout) findViewById(R.id.rlRetry);
        connectErrorText = (TextView) findViewById(R.id.tvConnectError);
        findViewById(R.id.ivConnectRetry).setOnClickListener(this);

        networkMonitorLayout = findView(R.id.networkMonitorLayout);
        TextView textView = (TextView) findView(R.id.networkMonitorText);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);
        textView.setOnClickListener(this);
        progressTimeText2 = (TextView) findViewById(R.id.tvProgressTime2);
        recLayout = findViewById(R.id.recLayout);
        recordPointView = findViewById(R.id.ivRecordPoint);
        recTimeText = (TextView) findViewById(R.id.tvRecTime);

        suspendIcon = (ImageView) findView(R.id.imageSuspend);
        cloudIcon = (ImageView) findView(R.id.ivCameraCloud);
        // The cloud icon appears only when cloud is enabled for the app and supported by the
        // device; its selected state shows whether the device already has cloud service.
        if (AppConfig.cloudEnabled && deviceInfo.supportsCloud()) {
            cloudIcon.setVisibility(View.VISIBLE);
            cloudIcon.setOnClickListener(this);
            cloudIcon.setSelected(deviceInfo.hasCloud);
        }
        seekTipLayout = findViewById(R.id.llseekTip);
        seekLeftIcon = (ImageView) findViewById(R.id.ivSeekLeft);
        seekRightIcon = (ImageView) findViewById(R.id.ivSeekRight);
        seekTipText = (TextView) findViewById(R.id.tvSeek);

        talkButton = (ImageButton) findViewById(R.id.btnTalk);
        talkButton2 = (ImageButton) findViewById(R.id.btnTalk2);
        speakButton = (ImageButton) findViewById(R.id.btnSpeak);
        listenButton = (ImageButton) findViewById(R.id.btnListen);
        snapshotButton = (ImageButton) findViewById(R.id.btnSnapshot);
        recordButton = (ImageButton) findViewById(R.id.btnRecord);
        goLiveButton = (ImageButton) findViewById(R.id.btnGoLive);
        fullScreenButton = (ImageButton) findViewById(R.id.btnFullScreen);
        quitFullScreenButton = (ImageButton) findViewById(R.id.btnQuitFullScreen);
        portraitInfoLayout = findViewById(R.id.llPortraitInfo);
        kbpsText = (TextView) findViewById(R.id.tvKbps);
        alarmRingIcon = (ImageView) findView(R.id.ivAlarmRing);

        listenButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        goLiveButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        quitFullScreenButton.setOnClickListener(this);
        speakButton.setOnTouchListener(talkTouchListener);
        talkButton.setOnClickListener(this);
        talkButton2.setOnClickListener(this);
        suspendIcon.setOnClickListener(this);

        quickButtonsWrap = findViewById(R.id.hllButtonsWrap);
        listenButton2 = (ImageButton) findViewById(R.id.btnListen2);
        listenButton3 = (ImageButton) findViewById(R.id.btnListen3);
        speakButton2 = (ImageButton) findViewById(R.id.btnSpeak2);
        snapshotButton2 = (ImageButton) findViewById(R.id.btnSnapshot2);
        recordButton2 = (ImageButton) findViewById(R.id.btnRecord2);
        goLiveButton2 = (ImageButton) findViewById(R.id.btnGoLive2);
        kbpsText2 = (TextView) findViewById(R.id.tvKbps2);
        resolutionLandscapeText = (TextView) findView(R.id.rlResolutionLandscape);
        resolutionPortraitText = (TextView) findView(R.id.rlResolutionPortrait);
        overlayInfoLayout = findViewById(R.id.llOverlayInfo);
        debugInfoText = (TextView) findViewById(R.id.tvDebugInfo);
        listenButton2.setOnClickListener(this);
        listenButton3.setOnClickListener(this);
        snapshotButton2.setOnClickListener(this);
        recordButton2.setOnClickListener(this);
        goLiveButton2.setOnClickListener(this);
        speakButton2.setOnTouchListener(talkTouchListener);
        // Fixed-resolution devices get a locked selector and are treated as high (1).
        if (deviceInfo.isResolutionFixed()) {
            resolutionLandscapeText.setEnabled(false);
            resolutionLandscapeText.setClickable(false);
            resolutionPortraitText.setEnabled(false);
            resolutionPortraitText.setClickable(false);
            resolutionMode = 1;
        } else {
            resolutionLandscapeText.setOnClickListener(this);
            resolutionPortraitText.setOnClickListener(this);
        }
        horizontalTitleBar = findViewById(R.id.horizontalTitleBar);
        findViewById(R.id.btnQuitHalf).setOnClickListener(this);
        settingIcon = (ImageView) findViewById(R.id.ivCameraSetting);
        settingIcon.setOnClickListener(this);
        halfTitleText = (TextView) findViewById(R.id.tvTitleHalf);
        halfTimeText = (TextView) findViewById(R.id.tvTimeHalf);
        verticalTitleBar = (RelativeLayout) findViewById(R.id.verticalTitleBar);
        seekBarInnerLayout = findViewById(R.id.seekBarInnerLayout);
        recordingPromptText = (TextView) findViewById(R.id.tvIsRecordingPrompt);
        recordingPromptText.setOnClickListener(this);
        talkingText = (TextView) findViewById(R.id.tvTalking);

        // Resolution and speed popups are built once and reused; focusable and outside-touchable
        // with a transparent background, so a tap outside dismisses them.
        View resolutionView = View.inflate(this, R.layout.widget_resolution_select, null);
        normalResolutionView = resolutionView.findViewById(R.id.tvNormal);
        highResolutionView = resolutionView.findViewById(R.id.tvHigh);
        autoResolutionView = resolutionView.findViewById(R.id.tvAuto);
        normalResolutionView.setOnClickListener(resolutionClickListener);
        highResolutionView.setOnClickListener(resolutionClickListener);
        autoResolutionView.setOnClickListener(resolutionClickListener);
        resolutionPopup = new PopupWindow(resolutionView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resolutionPopup.setFocusable(true);
        resolutionPopup.setOutsideTouchable(true);
        resolutionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View speedView = View.inflate(this, R.layout.widget_speed_select, null);
        this.speed1xView = speedView.findViewById(R.id.tv1X);
        this.speed4xView = speedView.findViewById(R.id.tv4X);
        this.speed8xView = speedView.findViewById(R.id.tv8X);
        this.speed1xView.setOnClickListener(speedClickListener);
        this.speed4xView.setOnClickListener(speedClickListener);
        this.speed8xView.setOnClickListener(speedClickListener);
        speedPopup = new PopupWindow(speedView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        speedPopup.setFocusable(true);
        speedPopup.setOutsideTouchable(true);
        speedPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.speedPortraitText = (TextView) findView(R.id.rlSpeedPortrait);
        this.speedPortraitText.setOnClickListener(this);
        this.speedLandscapeText = (TextView) findView(R.id.rlSpeedLandscape);
        this.speedLandscapeText.setOnClickListener(this);
        this.timelapseIcon = (ImageView) findView(R.id.ivTimelapsing);

        // Inner layout is 140dp tall and shifted up by 70dp, so only its lower half shows until
        // pullSeekBar moves it.
        RelativeLayout.LayoutParams seekBarInnerLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(140.0f));
        seekBarInnerLayoutLp.setMargins(0, DensityUtil.dpToPx(-70.0f), 0, 0);
        seekBarInnerLayout.setLayoutParams(seekBarInnerLayoutLp);

        // Starts locked to portrait; enterFullScreen and exitFullScreen later switch the locked
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Posted so it runs after onCreate finishes. When deviceInfo.resolution is 1 the pin screen
     * opens with request 1001, and onActivityResult closes this screen unless it returns OK;
     * otherwise this uid's stored freeze state is cleared.
     */
    private void checkPinCode() {
        post(new Runnable() {
            @Override
            public void run() {
                if (deviceInfo.resolution == 1) {
                    Intent checkPinCodeintent = new Intent(CameraPlayerActivity.this, CameraPincodeSettingActivity.class);
                    checkPinCodeintent.putExtra("uid", deviceInfo.uid);
                    checkPinCodeintent.putExtra("pincodeType", "checkPincode");
                    startActivityForResult(checkPinCodeintent, 1001);
                } else {
                    AntsLog.d("CameraPlayerActivity", "checkPinCode uid=" + uid);
                    // Resets the freeze start and try count only when they differ from their
                    // defaults of -1 and 1, avoiding needless writes.
                    int time = PreferenceHelper.getInstance().getInt("freeze_try_times" + uid, 1);
                    if (PreferenceHelper.getInstance().getLong("freeze_time_start" + uid, -1L) >= 0 || time > 1) {
                        PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, -1L);
                        PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
                    }
                }
            }
        });
    }

    /**
     * For shared devices, asks the platform whether the share is still valid; code 41407 while
     * resumed stops the camera and shows a dialog whose confirm closes the screen.
     */
    private void checkShareAuthorization() {
        if (deviceInfo.shareType != 0) {
            UserInfo userInfo = UserManager.getInstance().getUser();
            new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret()).getSharePassword(userInfo.getUserName(), deviceInfo.uid, new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int code, JSONObject json) {
                    if (json.optInt("code", -1) == 41407 && resumed) {
                        stopCamera();
                        getHelper().showMessageDialog(R.string.devshare_not_authorized, new SimpleDialogCallback() {
                            @Override
                            public void onCancel(SimpleDialogFragment dialog) {
                            }

                            @Override
                            public void onConfirm(SimpleDialogFragment dialog) {
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void handleStringResult(int code, String result) {
                }
            });
        }
    }

    /**
     * Opens the session in a fixed order: connect, reset, disable listening, and for playback set
     * the start time before startCamera begins play. Ends in state 1.
     */
    private void initCamera() {
        P2PDevice p2PDevice = deviceInfo.toP2PDevice();
        audioPlayer = new AntsAudioPlayer(p2PDevice.model);
        audioPlayer.startPlay();
        camera = CameraManagerProxy.getCamera(p2PDevice);
        camera.setAntsCameraListener(this);
        // For AntsCameraTnp sessions, asks the proxy to close its earliest-connected TNP camera,
        // passing this uid, before this one connects.
        if (camera instanceof AntsCameraTnp) {
            CameraManagerProxy.closeEarliestConnectTnpCamera(camera.getUID());
        }
        // Logged once with ids cut to 10 characters and once in full.
        AntsLog.D("AntsCamera connect, uid:" + shortenId(p2PDevice.uid) + ", p2pid:"
                + shortenId(p2PDevice.p2pid) + ", type:" + p2PDevice.getTypeDes());
        AntsLog.d("CameraPlayerActivity", "AntsCamera connect, uid:" + p2PDevice.uid + ", p2pid:"
                + p2PDevice.p2pid + ", type:" + p2PDevice.getTypeDes() + ", model:"
                + p2PDevice.model + ", tnpSeverString:" + p2PDevice.tnpServerString);
        cameraStarted = true;
        camera.connect();
        camera.reset();
        camera.setEnableListening(false);
        if (!liveMode) {
            AntsLog.d("CameraPlayerActivity", "AntsCamera set seek time:" + alertTime);
            camera.setStartPlayTime(alertTime);
        }
        AntsLog.D("innerInitCamera");
        setCameraState(1);
    }

    /**
     * Shows notice 1 when the phone is on a mobile network.
     */
    private void checkMobileNetwork() {
        if (getHelper().isMobileNetwork()) {
            noticeType = 1;
            showNotice(noticeType);
        }
    }

    /**
     * Opens the floating player unless it already shows: registers the screen-off receiver, wires
     * the close button, starts a second player at 214x121dp with no decode callbacks, and sends
     * the user to the home screen. While it shows, receiveVideoFrameData sends frames to this
     * player.
     */
    private void showSuspendWindow() {
        if (!SuspendWindowManager.isShowing()) {
            registerScreenOffReceiver();
            SuspendWindowManager.show(getApplicationContext(), uid);
            suspendPlayer = SuspendWindowManager.getPlayer();

            SuspendWindowManager.getView().findViewById(R.id.imageCloseSuspend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    stopListening();
                    SuspendWindowManager.hide(getApplicationContext());
                }
            });

            int forceDecoderType = HdDeviceFilter.getInstance().checkPhoneModel();
            boolean prefHardDecode = PreferenceHelper.getInstance().getBoolean("isHardDecode", forceDecoderType == 1);
            boolean forceSwitchHardware = HdDeviceFilter.getInstance().shouldUse(forceDecoderType, prefHardDecode);
            suspendPlayer.init(this, forceSwitchHardware, deviceInfo.model, null, null);
            suspendPlayer.layOutPortrait(DensityUtil.dpToPx(214.0f), DensityUtil.dpToPx(121.0f));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * Places the notice bar at the bottom of the player (inset 100dp at the sides and 80dp from
     * the bottom in landscape) and removes it after 5 seconds, or 10 seconds for the cover notice;
     * closing or timing out resets noticeType to 0. Type 0 does nothing.
     */
    private void showNotice(int noticeType) {
        if (noticeType != 0) {
            dismissPopups();
            // Added only when not attached yet, so repeated notices reuse the same view and just
            // change the text.
            if (networkNoticeView.getParent() == null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                        , RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (landscape) {
                    layoutParams.setMargins(DensityUtil.dpToPx(100.0f), 0, DensityUtil.dpToPx(100.0f), DensityUtil.dpToPx(80.0f));
                }
                playerLayout.addView(networkNoticeView, layoutParams);
            }
            int duration = 5000;
            TextView networkNoticeText = (TextView) networkNoticeView.findViewById(R.id.net_text);
            if (noticeType == 1) {
                networkNoticeText.setText(R.string.camera_3g_network);
            } else if (noticeType == 2) {
                networkNoticeText.setText(R.string.net_bad_tip);
            } else if (noticeType == 3) {
                networkNoticeText.setText(R.string.camera_alarm_notify_bad_network);
            } else if (noticeType == 4) {
                duration = 10000;
                networkNoticeText.setText(R.string.camera_cover_tips);
            } else if (noticeType == 5) {
                networkNoticeText.setText(R.string.camera_network_busy_tips);
            }
            ((ImageView) networkNoticeView.findViewById(R.id.noNetworkDeleteImage)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    playerLayout.removeView(networkNoticeView);
                    CameraPlayerActivity.this.noticeType = 0;
                }
            });
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (networkNoticeView.getParent() != null) {
                        playerLayout.removeView(networkNoticeView);
                        CameraPlayerActivity.this.noticeType = 0;
                    }
                }
            }, duration);
        }
    }

    /**
     * Detaches the notice without resetting noticeType, so the layout methods can add it back with
     * the new orientation's margins.
     */
    private void removeNotice() {
        if (networkNoticeView.getParent() != null) {
            ViewGroup parentViewGroup = (ViewGroup) networkNoticeView.getParent();
            parentViewGroup.removeView(networkNoticeView);
        }
    }

    /**
     * Slides the timeline down 69.5dp to reveal it or back to 0, and records the new state.
     */
    protected void pullSeekBar(boolean pull) {
        if (pull) {
            animateView(seekBarInnerLayout, false, DensityUtil.dpToPx(69.5f));
        } else {
            animateView(seekBarInnerLayout, false, 0);
        }
        seekBarPulled = pull;
    }

    protected void showLandscapeControls() {
        showTitleBar();
        showBottomBars();
    }

    /**
     * Slides the landscape title bar back in; when the animation ends it refreshes the time label
     * from the last frame, because label updates were skipped while the controls were hidden.
     */
    protected void showTitleBar() {
        horizontalTitleBar.animate()
                .translationY(0)
                .setStartDelay(0)
                .setInterpolator(new DecelerateInterpolator(3f))
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (lastAvFrame != null) {
                            onProgressChanging(lastAvFrame.getTimeStamp() * 1000L, false);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
    }

    protected void showBottomBars() {
        if (deviceInfo.isStorageStatus()) {
            animateView(seekBarLayout, false, 0);
        }
        animateView(quickButtonsWrap, true, 0);
    }

    protected void hideLandscapeControls() {
        hideTitleBar();
        hideBottomBars();
    }

    /**
     * Moves each bar out by its own size: the title bar up by its height, the seek bar down by its
     * height, the quick buttons right by twice their width.
     */
    protected void hideTitleBar() {
        animateView(horizontalTitleBar, false, -horizontalTitleBar.getHeight());
    }

    protected void hideBottomBars() {
        animateView(seekBarLayout, false, seekBarLayout.getHeight());
        animateView(quickButtonsWrap, true, quickButtonsWrap.getWidth() * 2);
    }

    /**
     * Returns all landscape bars to their resting positions when switching back to portrait.
     */
    private void resetControlPositions() {
        animateView(horizontalTitleBar, false, 0);
        animateView(seekBarLayout, false, 0);
        animateView(quickButtonsWrap, true, 0);
    }

    /**
     * 500 ms decelerating translation along X or Y to an absolute position, not an offset.
     */
    private void animateView(View view, boolean horizontal, float position) {
        ViewPropertyAnimator animator = view.animate()
                .setStartDelay(0);
        if (horizontal) {
            animator.translationX(position);
        } else {
            animator.translationY(position);
        }
        animator.setInterpolator(new DecelerateInterpolator(3f))
                .setDuration(500)
                .start();
    }

    /**
     * Leaving the screen ends any recording as a normal stop and saves a snapshot for the device
     * list. With the floating window open, playback continues there and listening is kept;
     * otherwise talk and listening stop and the camera pauses in state 4.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        resumed = false;
        stopRecord(true);
        dismissPhotoPopups();
        if (lastAvFrame != null && saveSnapshotOnPause) {
            // Requested before the player pause is posted below.
            saveLastSnapshot();
        }
        if (SuspendWindowManager.isShowing()) {
            stopTalk(false);
            suspendPlayer.resume();
            loadLastSnapshot();
        } else {
            stopTalk(true);
            pauseCamera();
        }
        noSdCardView.setVisibility(View.GONE);
        hideRecordingPrompt();
        // Pause is posted so it runs after the current callbacks finish, matching the posted
        // resume in onResume.
        post(new Runnable() {
            @Override
            public void run() {
                videoPlayer.pause();
            }
        });
        stopCheckTimer();

        // Reports watch time only if video ever appeared, plus whether the user scrolled the view
        // with the sensor.
        if (viewStartTime != -1) {
            long duration = System.currentTimeMillis() - viewStartTime;
            StatisticHelper.sendCameraWatchDuration(this, deviceInfo.model, duration);
            if (videoPlayer != null && videoPlayer.getHasSensorScrolled()) {
                StatisticHelper.sendSensorScrolled(this, (int) duration);
            }
        }
        if (camera != null) {
            camera.stopSpeaking();
        }
    }

    /**
     * Registers the accelerometer for shake-to-feedback, refreshes the names, shows the stored
     * snapshot as a placeholder and restarts the timeout timer before deciding how to restart
     * playback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        resumed = true;

        setTitle(deviceInfo.nickName);
        halfTitleText.setText(deviceInfo.nickName);
        horizontalTitleText.setText(deviceInfo.nickName);
        post(new Runnable() {
            @Override
            public void run() {
                videoPlayer.resume();
            }
        });
        loadLastSnapshot();
        startCheckTimer();
        // Restart by state: not yet playing (0 or 1) starts with a reconnect, paused (4) resumes,
        // playing (3) only re-reads device info; states 2, 5, 6 and 7 are left as they are.
        if (cameraStarted) {
            if (cameraState == 0 || cameraState == 1) {
                startCamera(true);
            } else if (cameraState == 4) {
                resumeCamera();
            } else if (cameraState == 3) {
                requestDeviceInfo();
            }
        }
        if (AppConfig.cloudEnabled && deviceInfo.supportsCloud()) {
            cloudIcon.setSelected(deviceInfo.hasCloud);
        }
        // In playback, selects the message matching the alert time.
        if (!liveMode && messageFragment != null) {
            messageFragment.setSelectionByTime(alertTime);
        }
        updateTalkButtons(liveMode);
    }

    /**
     * Live mode shows talk buttons when the device uses talk mode and speak buttons otherwise, and
     * hides go-live; playback hides both talk controls and shows go-live.
     */
    private void updateTalkButtons(boolean liveMode) {
        if (liveMode) {
            if (deviceInfo.talkMode) {//证明是对讲模式
                talkButton.setVisibility(View.VISIBLE);
                talkButton2.setVisibility(View.VISIBLE);
                speakButton.setVisibility(View.GONE);
                speakButton2.setVisibility(View.GONE);
            } else {
                talkButton.setVisibility(View.GONE);
                talkButton2.setVisibility(View.GONE);
                speakButton.setVisibility(View.VISIBLE);
                speakButton2.setVisibility(View.VISIBLE);
            }

            goLiveButton.setVisibility(View.GONE);
            goLiveButton2.setVisibility(View.GONE);
        } else {
            talkButton.setVisibility(View.GONE);
            talkButton2.setVisibility(View.GONE);
            speakButton.setVisibility(View.GONE);
            speakButton2.setVisibility(View.GONE);
            goLiveButton.setVisibility(View.VISIBLE);
            goLiveButton2.setVisibility(View.VISIBLE);
        }
    }

    private void dismissPhotoPopups() {
        if (photoPopup != null && photoPopup.isShowing()) {
            photoPopup.dismiss();
        }
        if (photoPopupH != null && photoPopupH.isShowing()) {
            photoPopupH.dismiss();
        }
    }

    /**
     * 界面请求Activity使用
     */
    public void startActivityFromPlayer(Intent intent, int requestCode) {
        intent.putExtra("fromPlayer", true);
        // Results always return under request 1002, whatever requestCode is passed, so
        // onActivityResult's 1002 branch handles them.
        startActivityForResult(intent, 1002);
    }

    /**
     * 1001 is the pin check (any result but OK closes the screen), 1002 returns an alert time to
     * jump to, and 2021 returns from the overlay permission settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // After a successful pin check the session password is updated when deviceInfo now
                // holds a different one.
                if (!camera.isSamePasswrod(deviceInfo.password)) {
                    AntsLog.d("CameraPlayerActivity", "updatePassword");
                    camera.updatePassword(deviceInfo.password);
                }
            } else {
                finish();
            }
        } else if (requestCode == 1002) {

            if (data != null) {
                long resultAlertTime = data.getLongExtra("alert_time", -1);
                // A returned alert time starts playback there only when an SD card exists; without
                // one only alertPlayback is set.
                if (resultAlertTime != -1) {
                    resultAlertTime = TimeUtil.toDeviceTime(resultAlertTime, deviceUtc);
                    if (hasSdCard) {
                        liveMode = false;
                        camera.setStartPlayTime(resultAlertTime);
                    } else {
                        alertPlayback = true;
                    }
                }
            }
        } else if (requestCode == 2021) {
            // Permission granted: the floating window opens through message 10010.
            if (OverlayUtil.canDrawOverlays(getApplicationContext())) {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(10010);
                }
            } else {
                getHelper().showToast(R.string.permission_suspend);
            }
        }
    }

    /**
     * Called per video frame: updates codec and flow time, runs lens-cover detection, routes the
     * frame to the visible player and the active recorder, then clamps the loss values and moves
     * the timeline.
     */
    @Override
    public void receiveVideoFrameData(final AVFrame avFrame) {
        AntsLog.d("CameraPlayerActivity", " receiveVideoFrameData getFrmNo=" + (int) avFrame.getFrmNo() + " avFrame.isIFrame=" + avFrame.isIFrame());
        codecId = avFrame.getCodecId();
        // Marks video as flowing; checkConnectTimeout reconnects once this is more than 60 seconds
        // old.
        videoStartMs = System.currentTimeMillis();
        // Cover detection waits 5 seconds after connecting. The first covered frame shows notice
        // 4; afterwards more than 100 uncovered frames, counted while the latch is set, must pass
        // before a new cover can alert again.
        if (!deviceInfo.ignoresCover() && System.currentTimeMillis() - connectStartTime > 5 * 1000) {
            if (avFrame.isCovered()) {
                if (!covered) {
                    noticeType = 4;
                    showNotice(noticeType);
                    coveredFrameCount = 0;
                    covered = true;
                }
            } else {
                if (covered) {
                    coveredFrameCount++;
                    if (coveredFrameCount > 100) {
                        coveredFrameCount = 0;
                        covered = false;
                    }
                }
            }
        }

        // Counts frames for checkNetworkRate's current window.
        if (rateChecking) {
            decodedFrames++;
        }

        if (SuspendWindowManager.isShowing()) {
            suspendPlayer.addAvFrame(avFrame);
        } else if (videoPlayer != null) {
            videoPlayer.addAvFrame(avFrame);
        }
        // Records with the engine matching the codec; a jump of more than 3 timestamp units
        // between frames while recording shows notice 2.
        if (codecId == 81) {
            if (FFMuxing.getInstance().isRecording()) {
                FFMuxing.getInstance().recordVideoFrame(avFrame, deviceInfo);
                if (lastAvFrame != null && (avFrame.getTimeStamp() - lastAvFrame.getTimeStamp() > 3)) {
                    noticeType = 2;
                    showNotice(noticeType);
                }

            }
        } else {
            if (Mp4V2Native.getInstance().isRecording()) {
                Mp4V2Native.getInstance().recordVideoFrame(avFrame, deviceInfo, playSpeed);
                if (lastAvFrame != null && (avFrame.getTimeStamp() - lastAvFrame.getTimeStamp() > 3)) {
                    noticeType = 2;
                    showNotice(noticeType);
                }
            }
        }
        lastAvFrame = avFrame;
        // Loss bytes are clamped to 0..100, e.g. -5 becomes 0 and 120 becomes 100, before being
        // stored in the two DeviceInfo fields.
        byte inLoss = avFrame.getInloss();
        byte outLoss = avFrame.getOutloss();
        if (inLoss < 0) {
            inLoss = 0;
        } else if (inLoss > 100) {
            inLoss = 100;
        }
        if (outLoss < 0) {
            outLoss = 0;
        } else if (outLoss > 100) {
            outLoss = 100;
        }
        deviceInfo.routerConnectPercent = inLoss;
        deviceInfo.alarmStatus = outLoss;
        updateProgressByFrame(avFrame);

    }

    /**
     * Two separate throttles: a per-second step drives the recording timer, and the seek bar moves
     * only after 60 stream units since lastFrame. Both pause while seeking or dragging.
     */
    private void updateProgressByFrame(AVFrame avFrame) {
        final long frameTimestamp = avFrame.getTimeStamp() * 1000;//毫秒
        // E.g. with lastProgressTime 50000, a frame at 50400 ms is skipped and one at 51000 ms
        // advances the recording clock.
        if (Math.abs(frameTimestamp - lastProgressTime) >= 1000 && !seeking && !seekingFlag) {
            lastProgressTime = frameTimestamp;
            if (Mp4V2Native.getInstance().isRecording() || FFMuxing.getInstance().isRecording()) {
                updateRecordTime();
            }
        }

        // Frames more than 30 days (2592000000 ms) behind the wall clock put the seek bar at now
        // instead of at their own time, and lastFrame is then left unchanged so the next frame
        // tries again.
        if (!seeking && !seekingFlag && (lastFrame == null || (avFrame.getTimeStamp() - lastFrame.getTimeStamp() >= 60))) {
            lastProgressTime = new Date().getTime();
            if ((lastProgressTime - frameTimestamp) < 2592000000L) {
                updateProgress(frameTimestamp);
                lastFrame = avFrame;
            } else {
                updateProgress(lastProgressTime);
            }
        }
    }

    /**
     * Shows elapsed recording time and toggles the red dot 400 ms later; called about once per
     * second of stream time, which makes the dot blink.
     */
    private void updateRecordTime() {
        long rec_duration = System.currentTimeMillis() - recordStartTime;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recordPointView.getVisibility() == View.INVISIBLE) {
                    recordPointView.setVisibility(View.VISIBLE);
                } else {
                    recordPointView.setVisibility(View.INVISIBLE);
                }
            }
        }, 400);
        recTimeText.setText(TimeUtil.formatDuration(rec_duration));
    }

    /**
     * First-run tour in portrait, shown once through the SHOW_CMERA_TIPS flag: the guide, then the
     * setting tip, then with storage the pulled-down timeline tip, whose tap leads to
     * showSeekTips.
     */
    private void showGuide() {
        if (!landscape && getHelper().getBoolean("SHOW_CMERA_TIPS", true)) {
            guideShowing = true;
            guideView = View.inflate(this, R.layout.camera_guide, null);
            final View tipView = View.inflate(this, R.layout.camera_player_tip, null);
            final View settingTipView = View.inflate(this, R.layout.camera_player_setting_tip, null);
            final RelativeLayout content = (RelativeLayout) findViewById(R.id.contentView);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.removeView(tipView);
                    showSeekTips();
                }
            });
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    content.removeView(guideView);
                    content.addView(settingTipView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            });
            settingTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    content.removeView(settingTipView);
                    if (deviceInfo.isStorageStatus()) {
                        pullSeekBar(true);
                        content.addView(tipView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }

                }
            });
            content.addView(guideView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getHelper().putBoolean("SHOW_CMERA_TIPS", false);
        }
    }

    private void removeGuide() {
        if (playerLayout != null && guideView != null) {
            playerLayout.removeView(guideView);
        }
    }

    /**
     * Shows the animated seek hint once (SHOW_SEEK_TIPS) below the player; it closes on tap or
     * after 4 seconds, sliding the timeline back and clearing guideShowing. In landscape it only
     * clears guideShowing.
     */
    protected void showSeekTips() {
        if (landscape) {
            guideShowing = false;
        } else {
            if (getHelper().getBoolean("SHOW_SEEK_TIPS", true)) {
                final RelativeLayout content = (RelativeLayout) findViewById(R.id.contentView);
                final View tipView = View.inflate(this, R.layout.seek_guide, null);
                final ImageView image = (ImageView) tipView.findViewById(R.id.image);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
                lp.topMargin = playerHeight + DensityUtil.dpToPx(20.0f);
                image.setLayoutParams(lp);
                content.addView(tipView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The animation is started in a post so the image is attached and laid out first.
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
                        if (!animationDrawable.isRunning()) {
                            animationDrawable.start();
                        }
                    }
                });
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        pullSeekBar(false);
                        content.removeView(tipView);
                        guideShowing = false;
                    }
                };
                tipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (tipView.getParent() != null) {
                            pullSeekBar(false);
                            content.removeView(tipView);
                            guideShowing = false;
                            // Cancels the 4-second auto close so it cannot run again after a
                            // manual close.
                            uiHandler.removeCallbacks(r);
                        }
                    }
                });
                uiHandler.postDelayed(r, 4000);
                getHelper().putBoolean("SHOW_SEEK_TIPS", false);
            }
        }
    }

    /**
     * Audio is played only while listening but is fed to the active recorder regardless, which is
     * why recording keeps the camera's audio stream on.
     */
    @Override
    public void receiveAudioFrameData(AVFrame avFrame) {
        if (audioPlayer != null && listening) {
            audioPlayer.addAvFrame(avFrame);
        }
        if (codecId == 81) {
            if (FFMuxing.getInstance().isRecording()) {
                FFMuxing.getInstance().recordAudioFrame(avFrame, deviceInfo);
            }
        } else {
            if (Mp4V2Native.getInstance().isRecording()) {
                Mp4V2Native.getInstance().recordAudioFrame(avFrame, deviceInfo.model);
            }
        }
    }

    /**
     * Marks a new video session after connect, seek or go-live: clears loading, resets retry and
     * seek state, derives liveMode from liveFlag 0, enables controls, enters state 3, reports the
     * connect outcome once and starts the watch-time clock.
     */
    @Override
    public void receiveVideoInfoChanged(AVFrame avFrame) {

        AntsLog.d("CameraPlayerActivity", "receiveVideoInfoChanged"
                + " isFromAlertVideoPlay=" + alertPlayback
                + " mIsHaveSD=" + hasSdCard);

        dismissProgressBar();
        showGuide();
        retryFailCount = 0;
        lastFrame = null;
        seekingFlag = false;
        liveMode = avFrame.liveFlag == 0;
        updateTalkButtons(liveMode);
        updateSpeedControls(liveMode);
        enableControls();
        setCameraState(3);
        if (!connectReported && camera != null) {
            StatisticHelper.sendCameraViewConnectTime(this, System.currentTimeMillis() - connectStartTime, deviceInfo.model, camera.getCameraTypeDes());
            StatisticHelper.sendCameraView(this, StatisticHelper.CameraViewEvent.SUCCESS, deviceInfo.model, camera.getCameraTypeDes(), camera.getUID());
            AntsCamera.SessionInfo sessionInfo = camera.getSessionInfo();
            if (sessionInfo != null) {
                StatisticHelper.sendConnectMode(this, sessionInfo.modeDes, deviceInfo.model,
                        sessionInfo.typeDes);
            }
            connectReported = true;
        }
        viewStartTime = System.currentTimeMillis();
    }


    /**
     * Only on fast-playback devices. In playback it shows the speed labels and asks the device its
     * current play mode; a mismatch re-sends the app's playSpeed, e.g. the device at 4x while
     * playSpeed is 1 gets 1x. Going live resets speed to 1x.
     */
    private void updateSpeedControls(boolean liveMode) {
        if (deviceInfo.isFastVideoPlayback()) {
            if (!liveMode) {
                speedPortraitText.setVisibility(View.VISIBLE);
                speedLandscapeText.setVisibility(View.VISIBLE);
                camera.getCommandHelper().getVideoPlayMode(new CameraCommandHelper.OnCommandResponse() {
                    @Override
                    public void onResult(Object obj) {
                        handlePlayModeResult((AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp) obj);
                    }

                    public void handlePlayModeResult(AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp rsp) {
                        int speed = rsp.getSpeed();
                        if (speed != playSpeed) {
                            setPlaySpeedP2P(playSpeed, false);
                            setSpeedUI(playSpeed);
                        }
                    }

                    @Override
                    public void onError(int error) {

                    }
                });
            } else {
                speedPortraitText.setVisibility(View.GONE);
                speedLandscapeText.setVisibility(View.GONE);
                if (playSpeed != 1) {
                    setSpeedUI(1);
                    setPlaySpeedP2P(1, false);
                }
            }
        }
    }

    @Override
    public void receiveSpeakEnableInfo(boolean enable) {
    }

    /**
     * Connecting text differs by region; receiveConnectingProgress appends the percentage to it.
     */
    private void initStrings() {
        bufferingText = getString(R.string.camera_buffing);
        if (RegionHelper.isChina()) {
            connectingText = getString(R.string.camera_initing_channel);
        } else {
            connectingText = getString(R.string.camera_initing);
        }
        liveLabel = getString(R.string.live_video);
        historyLabel = getString(R.string.history_video);
    }

    /**
     * Shows the connecting text plus percent until 100, then the buffering text. Once progress
     * reaches 25 the session mode is checked once; Relay or TCP drops the resolution to normal (2)
     * unless it is fixed.
     */
    @Override
    public void receiveConnectingProgress(int progress) {
        AntsLog.D("receiveConnectProgress:" + progress);
        if (progress != 100) {
            progressView.setMessage(connectingText + progress + "%");
            if (!relayChecked && progress >= 25) {
                relayChecked = true;
                AntsCamera.SessionInfo sessionInfo = camera.getSessionInfo();
                if (!deviceInfo.isResolutionFixed()) {
                    if ("Relay".equals(sessionInfo.modeDes) || "TCP".equals(sessionInfo.modeDes)) {
                        resolutionMode = 2;
                        setResolutionUI(resolutionMode, false);
                        setResolutionP2P(resolutionMode, false);
                    }
                }
            }
        } else {
            progressView.setMessage(bufferingText);
        }
    }

    @Override
    public void receiveConnectSuccess() {
    }

    @Override
    public void receiveP2pTypeInfo(String p2pType, int relayServerId) {
        CameraManagerProxy.recordP2pInfo(getApplicationContext(), uid, p2pType, relayServerId);
    }

    /**
     * 0 sets speakStatusOk false and any other value true; only Mstar hands-free talk checks it.
     */
    @Override
    public void receiveStopSpeakingStatus(int result) {
        AntsLog.d("CameraPlayerActivity", "receiveStopSpeakingStatus=" + result);
        if (result == 0) {
            speakStatusOk = false;
        } else {
            speakStatusOk = true;
        }
    }

    /**
     * Reports while the shared budget lasts, disables controls on every call, and hands off to
     * handleError only when resumed and not already in error (6) or closed (7).
     */
    @Override
    public void receivePasswordError(int startTime, int errCode) {
        if (errorReportsLeft > 0) {
            StatisticHelper.sendReceivePasswordError(this, deviceInfo.model, "" + startTime, "" + errCode);
            errorReportsLeft--;
        }
        disableControls();
        if (resumed && cameraState != 6 && cameraState != 7) {
            handleError(startTime, errCode);
        }
    }

    @Override
    public void receiveSendIOError(int startTime, int errCode) {
    }

    /**
     * Shows the retry panel and enters state 6, which makes later error callbacks skip handleError
     * until a restart. Type-2 cameras show retry twice: counts 0 and 1 show it, and at 2 the
     * network monitor link appears instead.
     */
    protected void showConnectError(String message) {
        AntsLog.d("CameraPlayerActivity", "fail to connect camera:" + message);
        dismissPopups();
        dismissProgressBar();
        setCameraState(6);
        if (camera != null && camera.getCameraType() == 2) {
            if (retryFailCount == 2) {
                networkMonitorLayout.setVisibility(View.VISIBLE);
                return;
            } else {
                retryFailCount++;
            }
        }
        connectErrorText.setText(message);
        retryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same gating as receivePasswordError; checkConnectTimeout also calls this with its own codes.
     */
    @Override
    public void receiveErrorState(String methodName, int startTime, int errCode) {

        AntsLog.D("receiveErrorState, step:" + methodName + ", state:" + startTime + ", reason:" + errCode);

        if (errorReportsLeft > 0) {
            StatisticHelper.sendP2PConnectError(this, deviceInfo.model, methodName, "" + startTime, camera.getUID());
            errorReportsLeft--;
        }
        disableControls();
        if (resumed && cameraState != 6 && cameraState != 7) {
            handleError(startTime, errCode);
        }
    }

    /**
     * Maps an error code to an action: -1007 closes the earliest TNP session and reconnects, -1005
     * and -1002 reconnect, and -1006, -1003, -1001, -1000 and -998 set a message with startTime
     * appended. Then recording, speaking and talk stop, and the message shows unless a reconnect
     * is pending.
     */
    private void handleError(int startTime, int errCode) {
        String message = "";
        switch (errCode) {
            case -1007: {
                CameraManagerProxy.closeEarliestConnectTnpCamera(camera.getUID());
                reconnectCamera(true);
                break;
            }
            case -1006: {
                message = getString(R.string.camera_connect_max) + "(" + startTime + ")";
                break;
            }
            case -1005: {
                reconnectCamera(true);
                break;
            }
            case -1003: {
                message = getString(R.string.phone_network_unreachable) + "(" + startTime + ")";
                break;
            }
            case -1002: {
                reconnectCamera(true);
                break;
            }
            case -1001: {
                message = getString(R.string.camera_is_offline) + "(" + startTime + ")";
                break;
            }
            case -1000: {
                message = getString(R.string.phone_network_unreachable) + "(" + startTime + ")";
                break;
            }
            case -998: {
                message = getString(R.string.phone_network_unreachable) + "(" + startTime + ")";
                break;
            }
        }
        if (Mp4V2Native.getInstance().isRecording() || FFMuxing.getInstance().isRecording()) {
            stopRecord(true);
        }
        stopSpeaking();
        stopTalk(true);
        if (!TextUtils.isEmpty(message) && !reconnecting) {
            showConnectError(message);
        }
        // For type-2 cameras, startTime -3001 marks the login invalid, while -3007 or -3023
        // refreshes TNP connect info from preferences or, when those are empty, from the platform
        // API.
        if (camera != null && camera.getCameraType() == 2) {
            if (startTime == -3001) {
                DevicesManager.setLoginInvalid(true);
            } else if (startTime == -3007 || startTime == -3023) {
                String tnpSeverString = PreferenceHelper.getInstance().getString("TNP_SEV_PREFIX_" + uid);
                String tnpDeviceKey = PreferenceHelper.getInstance().getString("TNP_KEY_PREFIX_" + uid);
                if (!TextUtils.isEmpty(tnpSeverString) && !TextUtils.isEmpty(tnpDeviceKey)) {
                    camera.updateTnpConnectInfo(tnpSeverString, tnpDeviceKey);
                } else {
                    UserInfo userInfo = UserManager.getInstance().getUser();
                    PlatformApi api = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
                    api.getTnpDeviceInfo(userInfo.getUserName(), uid, new ApiResponseHandler() {
                        @Override
                        public void handleJsonResult(int code, JSONObject json) {
                            if (json != null) {
                                int subCode = json.optInt("code");
                                JSONObject data = json.optJSONObject("data");
                                if (subCode == 20000 && data != null) {
                                    String tnpDid = data.optString("DID", "");
                                    String tnpSevString = data.optString("InitString", "");
                                    // Only the text before the first ':' of License is kept as the
                                    // key.
                                    String tnpDevKey = data.optString("License", "").split(":")[0];
                                    PreferenceHelper.getInstance().putString("TNP_DID_PREFIX_" + uid, tnpDid);
                                    PreferenceHelper.getInstance().putString("TNP_SEV_PREFIX_" + uid, tnpSevString);
                                    PreferenceHelper.getInstance().putString("TNP_KEY_PREFIX_" + uid, tnpDevKey);
                                    if (!TextUtils.isEmpty(tnpSevString) && !TextUtils.isEmpty(tnpDevKey) && camera != null) {
                                        camera.updateTnpConnectInfo(tnpSevString, tnpDevKey);
                                    }
                                }
                            }
                        }

                        @Override
                        public void handleStringResult(int code, String response) {

                        }
                    });
                }

            }
        }
    }

    /**
     * Starts play on the session, connecting first when reconnect is set; applies the stored or
     * relay-lowered resolution, re-reads abilities and device info, shows loading and enters state
     * 2 until receiveVideoInfoChanged moves it to 3.
     */
    private void startCamera(boolean reconnect) {
        if (!cameraStarted) {
            return;
        }
        if (reconnect) {
            camera.connect();
        }
        AntsCamera.SessionInfo sessionInfo = camera.getSessionInfo();
        if (!deviceInfo.isResolutionFixed() && !relayChecked
                && ("Relay".equals(sessionInfo.modeDes) || "TCP".equals(sessionInfo.modeDes))) {
            resolutionMode = 2;
            relayChecked = true;
        }
        setResolutionP2P(resolutionMode, true);
        setResolutionUI(resolutionMode, false);
        camera.startPlay();
        if (!deviceInfo.abilities.isEmpty()) {
            refreshAbilities();
        }
        requestDeviceInfo();
        if (camera.isConnected()) {
            progressView.setMessage(bufferingText);
        } else {
            progressView.setMessage(connectingText + camera.getConnectingProgress() + "%");
        }
        dismissPopups();
        showProgressBar();
        disableControls();
        retryLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);
        AntsLog.D("innerStartCamera");
        setCameraState(2);
    }

    /**
     * Resumes after onPause. Type-2 cameras take the resolution through setResolutionType, lowered
     * to 2 when reduceResolution is set; other cameras receive the resolution command.
     */
    private void resumeCamera() {
        if (!cameraStarted) {
            return;
        }
        camera.connect();
        setResolutionUI(resolutionMode, false);
        if (camera.getCameraType() == 2) {
            if (reduceResolution) {
                camera.setResolutionType(2);
            } else {
                camera.setResolutionType(resolutionMode);
            }
        } else {
            setResolutionP2P(resolutionMode, true);
        }
        camera.resumePlay();
        if (!deviceInfo.abilities.isEmpty()) {
            refreshAbilities();
        }
        requestDeviceInfo();
        dismissPopups();
        showProgressBar();
        disableControls();
        retryLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);
        showCameraClosed(false);
        AntsLog.D("innerResumeCamera");
        setCameraState(2);
    }

    /**
     * Pauses the stream and any push-to-talk and enters state 4, so onResume resumes instead of
     * restarting.
     */
    private void pauseCamera() {
        camera.pausePlay();
        stopSpeaking();
        AntsLog.D("innerPauseCamera");
        setCameraState(4);
    }

    /**
     * Stops play and resets the session, entering state 5; onResume does not restart from this
     * state.
     */
    private void stopCamera() {
        camera.stopPlay();
        camera.reset();
        AntsLog.D("innerStopCamera");
        setCameraState(5);
    }

    /**
     * Shows loading, optionally disconnects, then after one second calls startCamera, reconnecting
     * when disconnect was requested; calls made while one is pending are ignored.
     */
    private void reconnectCamera(final boolean disconnect) {
        if (!reconnecting) {
            reconnecting = true;
            dismissPopups();
            showProgressBar();
            disableControls();
            retryLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            if (disconnect) {
                camera.disconnect();
            }
            AntsLog.d("CameraPlayerActivity", "innerReconnectCamera");
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnecting = false;
                    startCamera(disconnect);
                }
            }, 1000);
        }
    }

    private void setCameraState(int state) {
        AntsLog.D("mCurrentAntsCameraState change to:" + state);
        cameraState = state;
    }

    public boolean isConnectFailed() {
        return cameraState == 6;
    }

    private void updateProgress(long timestamp) {
        if (historySeekBar != null) {
            historySeekBar.setProgress(timestamp);
        }
    }

    protected void setSeekBarEnabled(boolean enabled) {
        if (historySeekBar != null) {
            historySeekBar.setEnabled(enabled);
        }
    }

    /**********************Network Monitor**************************************************/
    private View networkMonitorLayout;

    // Rates the share of frames received since the last check and warns when the recent average is poor
    private void checkNetworkRate() {
        // Each call closes the window opened by the previous call: the rate is frames received
        // divided by frame numbers advanced, capped at 1. Frame numbers 100 to 200 with 75
        // received give 0.75; no advance or no frames gives 0.
        float rate = 1f;
        // After one warning, counting stops for the rest of the screen.
        if (flowWarned) {
            rateChecking = false;
        } else if (cameraState == 3) {
            if (rateChecking) {
                if (rateStartFrame != null && lastAvFrame != null && rateStartFrame.getFrmNo() < lastAvFrame.getFrmNo()) {
                    float frameRate = (float) decodedFrames / (lastAvFrame.getFrmNo() - rateStartFrame.getFrmNo());
                    if (!(frameRate > 1f)) {
                        rate = frameRate;
                    }
                } else {
                    rate = 0;
                }
                AntsLog.d("CameraPlayerActivity", "network check rate:" + String.format("%.3f", rate));
                // Keeps only the latest 8 rates; the average is taken only once the window is
                // full.
                if (rates.size() >= 8) {
                    rates.remove(0);
                }
                rates.add(rate);
            }
            AntsLog.d("CameraPlayerActivity", "network check rate_rates:" + rates.toString());
            if (rates.size() >= 8) {
                float rate_average = averageRate(rates, true);
                AntsLog.d("CameraPlayerActivity", "network check rate_average:" + String.format("%.3f", rate_average));
                // An average below 0.5, with the lowest sample dropped, shows notice 3 once.
                if (rate_average < 0.5f && !flowWarned) {
                    noticeType = 3;
                    showNotice(noticeType);
                    flowWarned = true;
                }
            }
            // Opens the next window from the newest frame.
            rateChecking = true;
            decodedFrames = 0;
            rateStartFrame = lastAvFrame;
        } else {
            rateChecking = false;
            decodedFrames = 0;
            rateStartFrame = null;
            rates.clear();
        }
    }

    /**
     * Mean of the list, optionally without its smallest value. Example: 0.1, 0.4, 0.5, 0.6, 0.3,
     * 0.2, 0.6, 0.5 sums to 3.2; dropping 0.1 gives 3.1/7 = 0.44, below the warning line. A null
     * or empty list gives 0.
     */
    private float averageRate(LinkedList<Float> rates, boolean removeSmallFirst) {
        if (rates == null || rates.size() == 0) {
            return 0f;
        }
        float min = rates.get(0);
        float total = 0;
        int itemCount = rates.size();
        for (float rate : rates) {
            total += rate;
            min = min > rate ? rate : min;
        }
        if (removeSmallFirst) {
            total -= min;
            itemCount--;
        }

        return total / itemCount;
    }

    /**
     * Each rate report also drives the network rate check. While playing, flow is added to the
     * traffic total in megabytes (524288 adds 0.5) and rate/8 is shown as KB/s, e.g. 4000 shows
     * 500KB/s.
     */
    @Override
    public void onDataRateChanged(int rate, int flow) {
        checkNetworkRate();

        if (cameraState == 3) {
            totalUsageMb += flow * 1.0 / (1024 * 1024);
            int kbRate = (int) (rate / 8d);
            String rateString = kbRate + "KB/s";
            kbpsText.setText(rateString);
            if (!debugInfoShown) {
                kbpsText2.setText(rateString);
            }
            totalRate = kbRate + totalRate;
            rateCount++;
        }
    }

    @Override
    public void onLongTimeNoDataHappened() {
        AntsLog.d("CameraPlayerActivity", "onLongTimeNoDataHappened");
    }

    @Override
    public void onLongTimeDecodeErrorHappened() {
        AntsLog.d("CameraPlayerActivity", "onLongTimeDecodeErrorHappened");
    }

    /**
     * 经常满缓存，性能可能不足
     */
    @Override
    public void onFrameBufferIsFull() {
        AntsLog.d("CameraPlayerActivity", "onFrameBufferIsFull");
        // ROI-capable devices get one long toast per screen when the frame buffer fills.
        if (!bufferFullWarned && deviceInfo.supportsRoi()) {
            getHelper().showLongToast(R.string.camera_performance_not_enough);
            bufferFullWarned = true;
        }
    }

    /**
     * Truncates the factor to one decimal before comparing: 0.68 becomes 0.6 and reaches the 0.65
     * threshold, while 0.75 becomes 0.7 and does not.
     */
    @Override
    public void onScreenScaleChanged(float factor) {
        factor = (int) (factor * 10);
        factor = (float) (factor * 1.0 / 10);
        AntsLog.d("CameraPlayerActivity", "onScreenScaleChanged factor:" + factor);
        if (factor <= 0.65 && !scaleWarned) {

            scaleWarned = true;
        }
    }

    /**
     * For ROI-capable devices while live and playing, stores the visible region and restarts a
     * 1-second timer, so roiTask sends only the region where movement stopped; a non-finger event
     * is queued only right after a finger event.
     */
    @Override
    public void onScreenWindowChanged(boolean valid, int videoWidth, int videoHeight,
                                      int screenWidth, int screenHeight, int imageWidth, int imageHeight) {
        AntsLog.d("CameraPlayerActivity", "onScreenWindowChanged:" + videoWidth + "," + videoHeight + ", ("
                + screenWidth + "," + screenHeight + "," + imageWidth + "," + imageHeight + ")" + ", isFinger:" + valid + ", isLive:" + liveMode + ", state:" + cameraState);
        if (deviceInfo.supportsRoi() && liveMode && cameraState == 3) {
            if (valid || fingerTouching) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFinger", valid);
                bundle.putInt("width", videoWidth);
                bundle.putInt("height", videoHeight);
                bundle.putInt("x1", screenWidth);
                bundle.putInt("y1", screenHeight);
                bundle.putInt("x2", imageWidth);
                bundle.putInt("y2", imageHeight);
                roiBundle = bundle;
                fingerTouching = valid;
                uiHandler.removeCallbacks(roiTask);
                uiHandler.postDelayed(roiTask, 1000);
            }
        }
    }

    @Override
    public void onFrameRateCalculate(int rate) {
        frameRate = rate;
    }

    /**
     * Adds this session's traffic to today's stored total, keyed by today's start time, user name
     * and whether Wi-Fi is connected (1) or not (0), so Wi-Fi and mobile usage are kept apart.
     */
    private void saveTrafficUsage() {
        StorageInfo storageInfo = new StorageInfo();
        storageInfo.path = UserManager.getInstance().getUser().getUserName();
        storageInfo.type = deviceInfo.uid;
        storageInfo.totalSize = TimeUtil.getTodayStartMillis();
        if (getHelper().isWifiConnected()) {
            storageInfo.status = 1;
        } else {
            storageInfo.status = 0;
        }
        storageInfo.name = storageInfo.totalSize + storageInfo.path + storageInfo.status;
        storageInfo.usage = TrafficDataManager.getInstance().getCurrentTraffic(storageInfo) + totalUsageMb;
        TrafficDataManager.getInstance().saveUsage(storageInfo);
    }

    /**
     * Tears down in order: event subscription, listening, Mstar audio, traffic, a bad-close
     * statistic if nothing was reported, the session, the resolution choice, players, receiver,
     * pending handler work, the success counter and the timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeConnectionEvents();
        stopListening();
        if (deviceInfo.isMstar()) {
            audioPlayer.stopMstarAudioWrite();
            stopAudioProcessor();
        }
        if (suspendPlayer != null) {
            suspendPlayer = null;
        }
        cameraStarted = false;
        if (totalUsageMb > 0) {
            saveTrafficUsage();
        }
        if (!connectReported && camera != null) {
            StatisticHelper.sendCameraView(this, StatisticHelper.CameraViewEvent.BAD_CLOSEWINDOE, deviceInfo.model, camera.getCameraTypeDes(), camera.getUID());
            connectReported = true;
        }
        // stopCamera runs only if this activity was still registered as the camera's listener.
        if (camera != null && camera.removeAntsCameraListener(this)) {
            stopCamera();
        }
        if (resolutionPopup != null && resolutionPopup.isShowing()) {
            resolutionPopup.dismiss();
        }
        // Persists a changed resolution choice so the next viewing starts with it.
        if (deviceInfo != null && resolutionMode != deviceInfo.typeCode) {
            AntsLog.d("CameraPlayerActivity", "save resolution:" + resolutionMode);
            deviceInfo.typeCode = resolutionMode;
            DeviceDbManager.getInstance().insertOrUpdate(deviceInfo);
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        unregisterScreenOffReceiver();
        uiHandler.removeCallbacksAndMessages(null);
        getHandler().removeCallbacksAndMessages(null);

        // Any received frame counts this viewing as a successful connect in preferences.
        if (lastAvFrame != null) {
            int countOfSuccessConnect = PreferenceHelper.getInstance().getInt("COUNT_OF_SUCCESS_CONNECT", 0);
            PreferenceHelper.getInstance().putInt("COUNT_OF_SUCCESS_CONNECT", ++countOfSuccessConnect);
            AntsLog.d(tag, "receiveConnectSuccess-->countOfSuccessConnect:" + countOfSuccessConnect);
        }
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }

        UserInfo user = UserManager.getInstance().getUser();
        if (user != null && user.isLoggedIn()) {
            CameraManagerProxy.saveP2pInfo(this);
        }
    }

    /**
     * Hook for subclasses, called with each device-info response after talk mode is updated.
     */
    protected void onDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp rsp) {

    }

    /**
     * Hook for subclasses; sees every uiHandler message before the built-in cases.
     */
    protected void onHandleMessage(Message msg) {

    }

    /**
     * Hook for subclasses to refresh ability-dependent controls; called when abilities are known
     * and after device info loads.
     */
    public void refreshAbilities() {

    }

    /**
     * Models with isModelCommon load info through DevicesManager, which also updates resolution
     * switching and cloud state before the shared handling; other models ask the camera directly.
     */
    private void requestDeviceInfo() {
        if (!deviceInfo.isModelCommon()) {
            getDeviceInfoByCommand();
        } else {
            DevicesManager.getInstance().loadDeviceInfo(camera, new DevicesManager.DeviceInfoCallback() {
                @Override
                public void onLoaded(DeviceInfo info) {
                    resolutionLandscapeText.setEnabled(info.isResolutionSwitch());
                    resolutionLandscapeText.setClickable(info.isResolutionSwitch());
                    resolutionPortraitText.setEnabled(info.isResolutionSwitch());
                    resolutionPortraitText.setClickable(info.isResolutionSwitch());
                    if (AppConfig.cloudEnabled && deviceInfo.supportsCloud()) {
                        cloudIcon.setSelected(info.hasCloud);
                    }
                    refreshAbilities();
                    handleDeviceInfo(camera.getCameraInfo().deviceInfo);
                }

                @Override
                public void onFailed(int code, String msg) {
                }
            });
        }
    }

    private void getDeviceInfoByCommand() {
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse() {
            @Override
            public void onResult(Object obj) {
                handleDeviceInfo((AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) obj);
            }

            public void handleDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp rsp) {
                CameraPlayerActivity.this.handleDeviceInfo(rsp);
            }

            @Override
            public void onError(int error) {
                AntsLog.d("CameraPlayerActivity", "getDeviceInfo onError!");
            }
        });
    }

    /**
     * The parameter shadows the field: the device response is deviceInfo and the stored record is
     * this.deviceInfo. speak_mode 2 sets talkMode, any other positive value clears it and 0 leaves
     * it; a change is written to the database.
     */
    private void handleDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {
        AntsLog.d("CameraPlayerActivity", "getDeviceInfo onResult!");
        if (deviceInfo.speak_mode > 0) {
            boolean talkMode;
            if (deviceInfo.speak_mode == 2) {
                talkMode = true;
            } else {
                talkMode = false;
            }
            if (this.deviceInfo.talkMode != talkMode) {
                this.deviceInfo.talkMode = talkMode;
                updateTalkButtons(liveMode);
                DeviceDbManager.getInstance().insertOrUpdate(this.deviceInfo);
            }
        }
        onDeviceInfo(deviceInfo);
        // A positive rollback flag fetches the previous firmware version and marks rollback as
        // available to the upgrade screen.
        if (deviceInfo.v2_extend_version_rollback > 0) {
            getPreVersion();
            updateInfo.supportRecover = true;
        }
        if (deviceInfo.v2_extend_pgc_live > 0 && this.deviceInfo.shareType == 0) {
            pgcLive = true;
        } else {
            pgcLive = false;
        }
        // UTC applies when is_utc_time is 1 and either hardware_version is nonzero or
        // interface_version is at least 4; hardware 0 with interface 3 stays false. A changed flag
        // is persisted.
        if (deviceInfo.is_utc_time == 1 && (deviceInfo.hardware_version != 0 || deviceInfo.interface_version >= 4)) {
            deviceUtc = true;
            camera.setDevice2UtcOffsetHour(TimeUtil.getUtcOffsetHour(deviceUtc));
        } else {
            deviceUtc = false;
        }
        if (this.deviceInfo.shareWithOthers != deviceUtc) {
            AntsLog.d("CameraPlayerActivity", "save isDeviceUtc:" + deviceUtc);
            this.deviceInfo.shareWithOthers = deviceUtc;
            DeviceDbManager.getInstance().insertOrUpdate(this.deviceInfo);
        }
        AntsLog.d("CameraPlayerActivity", "getDeviceInfo isDeviceUtc:" + deviceUtc);
        // Firmware checks run only for the owner's own devices (shareType 0).
        if (this.deviceInfo.shareType == 0) {
            checkFirmwareVersion();
        }

        AntsLog.d("CameraPlayerActivity", "getDeviceInfo deviceInfo.tfstat=" + (int) deviceInfo.tfstat);
        // tfstat 5 clears hasSdCard and slides a pulled timeline back; any other value sets it.
        if (deviceInfo.tfstat == 5) {
            hasSdCard = false;
            if (seekBarPulled) {
                pullSeekBar(false);
            }
        } else {
            hasSdCard = true;
        }

        // close_camera 1 switches to the closed-camera view; any other value loads events.
        if (deviceInfo.close_camera == 1) {
            onCameraClosed();
        } else {
            onCameraOpened();
        }
        this.deviceInfo.orderIndex = deviceInfo.frame_rate;

        // The SD state statistic is sent once per camera uid.
        if (!getHelper().getBoolean("SDCARD_STATE_CHECKED_" + camera.getUID(), false)) {
            StatisticHelper.sendCheckSdcardState(this, deviceInfo.tfstat, deviceInfo.total);
            getHelper().putBoolean("SDCARD_STATE_CHECKED_" + camera.getUID(), true);
        }
    }

    /**
     * Loading events also starts the 60-second refresh.
     */
    private void onCameraOpened() {
        loadEvents();
        saveSnapshotOnPause = true;
    }

    /**
     * Closed camera: resets the timeline, pauses play, shows the closed panel, stops event
     * refreshes and enters state 7, which makes error callbacks skip handleError.
     */
    private void onCameraClosed() {
        saveSnapshotOnPause = false;
        historySeekBar.reset();
        disableControls();
        camera.pausePlay();
        dismissProgressBar();
        showCameraClosed(true);
        uiHandler.removeCallbacks(eventsTask);
        setCameraState(7);
    }

    /**
     * The portrait info row comes back only when the requested orientation is portrait.
     */
    protected void showCameraClosed(boolean on) {
        if (on) {
            findView(R.id.llClose).setVisibility(View.VISIBLE);
            halfTimeText.setVisibility(View.GONE);
            portraitInfoLayout.setVisibility(View.GONE);
        } else {
            findView(R.id.llClose).setVisibility(View.GONE);
            halfTimeText.setVisibility(View.VISIBLE);
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                portraitInfoLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Queries the firmware version only when the session does not already know it; model name and
     * region code are filled in first for the update request.
     */
    private void checkFirmwareVersion() {
        if (TextUtils.isEmpty(camera.getCameraInfo().firmwareVersion)) {
            updateInfo.sname = DeviceUtil.getDeviceModelName(deviceInfo, camera.getCameraInfo().deviceInfo);
            updateInfo.protocol = DeviceUtil.getRegionCode();
            camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse() {
                @Override
                public void onResult(Object obj) {
                    handleVersion((String) obj);
                }

                public void handleVersion(String version) {
                    AntsLog.d("firmware", version);
                    updateInfo.currentVersion = version;
                    checkFirmwareUpdate();
                }

                @Override
                public void onError(int error) {
                }
            });
        }
    }

    /**
     * Asks the update server about this firmware. Unless the current version sorts after the
     * server's, it marks the settings icon and prompts when forced, never prompted before, more
     * than 7 days since the last prompt, or once within 24 hours of cloud start when the firmware
     * lacks cloud support.
     */
    private void checkFirmwareUpdate() {
        if (!RegionHelper.isDogfood) {
            HttpClientFactory.getClient(deviceInfo.getRegion()).setPushProp(deviceInfo.model, deviceInfo.did, deviceInfo.hardwareVersion, updateInfo.sname, updateInfo.protocol,
                    deviceInfo.uid, updateInfo.currentVersion, new CloudCallback<DeviceUpdateInfo>() {
                        @Override
                        public void onSuccess(int code, DeviceUpdateInfo info) {
                            if (code == 20000) {
                                if (info != null) {
                                    updateInfo.needUpdate = info.needUpdate;
                                    updateInfo.forceUpdate = info.forceUpdate;
                                    updateInfo.newVersion = info.newVersion;
                                    updateInfo.newMessage = info.newMessage;
                                    updateInfo.downloadPath = info.downloadPath;
                                    updateInfo.multiMessage = info.multiMessage;
                                }
                                AntsLog.d(tag, " nCurrentVersion " + updateInfo.currentVersion);
                                firmwareSupported = FirmwareChecker.isFirmwareSupported(updateInfo.currentVersion, deviceInfo);
                                if (updateInfo.needUpdate) {
                                    String[] current_split = updateInfo.currentVersion.split("_");
                                    String[] server_split = updateInfo.newVersion.split("_");
                                    // Plain string comparison of the segment after the first '_':
                                    // current 'a_2.1' against server 'b_2.0' gives a positive
                                    // result and stops here.
                                    int ret = current_split[1].compareTo(server_split[1]);
                                    if (ret > 0) {
                                        AntsLog.E("current version is larger than server version, return");
                                        return;
                                    }
                                    settingIcon.setImageResource(R.drawable.ic_setting_point);
                                    getHelper().putBoolean("NEED_UPDATE" + deviceInfo.uid, true);
                                    boolean promptUser = false;
                                    long currentTime = System.currentTimeMillis();
                                    long lastShowUpdate = getHelper().getLong("UPDATE_UPGRADE_PROMPT_TIME" + deviceInfo.uid, 0L);
                                    // E.g. a last prompt 10 days ago gives daysBetween 10 > 7 and
                                    // prompts again; 7 days does not.
                                    if (updateInfo.forceUpdate || lastShowUpdate == 0 || TimeUtil.daysBetween(lastShowUpdate, currentTime) > 7) {
                                        promptUser = true;
                                    }
                                    if (deviceInfo.hasCloud && !firmwareSupported && getHelper().getBoolean("UPDATE_UPGRADE_DEVICE_NOT_SUPPORT_CLOUD" + deviceInfo.uid, true) && System.currentTimeMillis() - deviceInfo.cloudStartTime <= 24 * 60 * 60 * 1000L) {
                                        getHelper().putBoolean("UPDATE_UPGRADE_DEVICE_NOT_SUPPORT_CLOUD" + deviceInfo.uid, false);
                                        promptUser = true;
                                    }
                                    if (promptUser) {
                                        getHelper().putLong("UPDATE_UPGRADE_PROMPT_TIME" + deviceInfo.uid, currentTime);
                                        SimpleDialogCallback listener = new SimpleDialogCallback() {
                                            @Override
                                            public void onCancel(SimpleDialogFragment dialog) {
                                                if (updateInfo.forceUpdate) {
                                                    finish();
                                                }
                                            }

                                            @Override
                                            public void onConfirm(SimpleDialogFragment dialog) {
                                                if (camera != null && camera.getCameraInfo().deviceInfo != null) {
                                                    updateInfo.silentUpgrade = camera.getCameraInfo().deviceInfo.v2_silent_upgrade;
                                                }
                                                Intent intent = new Intent(CameraPlayerActivity.this, CameraUpgradeActivity.class);
                                                intent.putExtra("uid", deviceInfo.uid);
                                                intent.putExtra("CAMERA_UPDATE_INFO_PARCELABLE", updateInfo);
                                                startActivity(intent);
                                                if (updateInfo.forceUpdate) {
                                                    finish();
                                                }
                                            }
                                        };
                                        int message = R.string.camera_update;
                                        if (deviceInfo.hasCloud && !firmwareSupported) {
                                            message = R.string.camera_update_not_support_cloud;
                                        }
                                        // A forced update stops the camera and shows a one-button
                                        // dialog; cancelling or confirming closes this screen.
                                        if (updateInfo.forceUpdate) {
                                            stopCamera();
                                            getHelper().showSingleButtonDialog(message, R.string.camera_version_update, false, listener);
                                        } else {
                                            getHelper().showTwoButtonDialog(message, R.string.cancel, R.string.camera_version_update,
                                                    listener);
                                        }
                                    }
                                } else {
                                    getHelper().putBoolean("NEED_UPDATE" + deviceInfo.uid, false);
                                }
                            }
                        }

                        @Override
                        public void onError(int code, Bundle errorBundle) {
                        }
                    });
        }

    }

    /**
     * Requests events for the last 720 hours (30 days). Results may arrive in parts; the timeline
     * is set only when the running count equals totalHours, e.g. parts of 40 and 35 with
     * totalHours 75 set it after the second. An error clears the timeline.
     */
    private void loadEvents() {
        events.clear();
        eventCount = 0;

        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        instance.add(Calendar.HOUR, -720);
        long startTime = instance.getTimeInMillis();
        long endTime = System.currentTimeMillis();
        camera.getCommandHelper().getEvents(startTime, endTime, new CameraCommandHelper.OnGetEventsCommandResponse() {
            @Override
            public void onEvents(List<EventInfo> eventInfoList, int totalHours) {
                AntsLog.d(tag, "getEvents onEvents, part:" + (eventInfoList != null ? eventInfoList.size() : 0)
                        + ", total:" + totalHours);
                if (eventInfoList != null) {
                    for (EventInfo event : eventInfoList) {
                        eventCount++;
                        CameraHistorySeekBar.Event myEvent = new CameraHistorySeekBar.Event();
                        myEvent.startTime = TimeUtil.fromDeviceTime(event.sTimeDay.getTimeInMillis(), deviceUtc);
                        // length counts seconds: 60 gives an end 60000 ms after the start, which
                        // was converted from device time.
                        myEvent.endTime = myEvent.startTime + event.length * 1000;
                        events.add(myEvent);
                    }
                }
                if (eventCount == totalHours) {
                    historySeekBar.setEvents(events);
                }
            }

            @Override
            public void onError(int error) {
                AntsLog.d(tag, "getEvents onError");
                historySeekBar.setEvents(null);
            }
        });
        // Replaces any pending refresh so only one 60-second cycle runs.
        uiHandler.removeCallbacks(eventsTask);
        uiHandler.postDelayed(eventsTask, 60 * 1000);
    }

    /**
     * Decodes the stored snapshot off the main thread and shows it as a placeholder in whichever
     * player is visible; a missing file or decode error shows nothing.
     */
    private void loadLastSnapshot() {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {
                File file = new File(deviceInfo.getSnapshotPath());

                try {
                    if (file.exists()) {
                        return BitmapUtil.decodeFile(deviceInfo.getSnapshotPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                applyBitmap(result);
            }

            protected void applyBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    if (SuspendWindowManager.isShowing()) {
                        if (suspendPlayer != null) {
                            suspendPlayer.addBitmap(bitmap);
                        }
                    } else {
                        if (videoPlayer != null) {
                            videoPlayer.addBitmap(bitmap);
                        }
                    }
                }
            }

        }.execute();
    }

    /**
     * Only with storage ready: captures the current picture, then on a background thread scales it
     * to 640x360, writes it as a quality-100 JPEG to the snapshot path and, when
     * deviceInfo.resolution is 1, also a blurred copy with radius 40. A RefreshEvent is posted
     * even if writing failed.
     */
    private void saveLastSnapshot() {
        if (getHelper().isStorageReady()) {
            File files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/device_last_snapshot/");
            if (!files.exists()) {
                files.mkdirs();
            }
            if (videoPlayer != null) {
                try {
                    AntsLog.d("CameraPlayerActivity", "saveLastSnapshot()");
                    videoPlayer.snap(new PhotoView.PhotoSnapCallback() {

                        @Override
                        public void onSnap(final Bitmap bitmap) {
                            AntsLog.d("CameraPlayerActivity", "start save bitmap !");
                            if (bitmap != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileOutputStream fileOutputStream = null;
                                        FileOutputStream litteFileStream = null;
                                        try {
                                            AntsLog.d("CameraPlayerActivity", "start save bitmap !");
                                            Bitmap scaleBitmap = BitmapUtil.scaleBitmap(bitmap, 640, 360);
                                            // The full-size capture is recycled as soon as the
                                            // scaled copy exists, freeing its memory early.
                                            bitmap.recycle();
                                            File file = new File(deviceInfo.getSnapshotPath());
                                            fileOutputStream = new FileOutputStream(file);
                                            scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                            fileOutputStream.flush();
                                            if (deviceInfo.resolution == 1) {
                                                File lefile = new File(deviceInfo.getBlurSnapshotPath());
                                                litteFileStream = new FileOutputStream(lefile);
                                                Bitmap argbBitmap = FileUtils.blur(scaleBitmap, 40);
                                                argbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, litteFileStream);
                                                litteFileStream.flush();
                                                argbBitmap.recycle();
                                            }
                                            scaleBitmap.recycle();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                if (fileOutputStream != null) {
                                                    fileOutputStream.close();
                                                }
                                                if (litteFileStream != null) {
                                                    litteFileStream.close();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            RxBus.getInstance().post(new RefreshEvent());
                                        }
                                    }
                                }).start();
                            }
                        }
                    });
                } catch (Error error) {
                    // Errors thrown by snap are caught here so onPause continues.
                    error.printStackTrace();
                }

            }
        }
    }

    /**
     * External seek entry: -1 when not playing, -2 when device info is missing or tfstat is 5,
     * otherwise the seek is posted at once and 1 is returned.
     */
    public int requestSeek(long time) {
        if (cameraState != 3) {
            return -1;
        } else if (camera.getCameraInfo().deviceInfo == null
                || camera.getCameraInfo().deviceInfo.tfstat == 5) {
            return -2;
        } else {
            seekTime = time;
            seekingFlag = true;
            uiHandler.removeCallbacks(seekTask);
            uiHandler.post(seekTask);
            return 1;
        }
    }

    /**
     * Does nothing while the finger still drags. Going live re-enables the seek bar at once unless
     * recording; a history seek keeps it disabled for 10 seconds, and then only re-enables if the
     * camera is not reported closed and nothing records.
     */
    private void doSeek(long startTime) {
        if (!seeking) {
            boolean noData = !seekOrGoLive(startTime);
            if (noData) {
                if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()) {
                    setSeekBarEnabled(true);
                }
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (camera == null || camera.getCameraInfo().deviceInfo == null
                                || camera.getCameraInfo().deviceInfo.close_camera != 1) {
                            if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()) {
                                setSeekBarEnabled(true);
                            }
                        }
                    }
                }, 10000);
            }
        }
    }

    /**
     * Returns false for go-live and true for a history seek. A target within 10 seconds of now
     * counts as live: now minus 5000 ms goes live, now minus 20000 ms seeks after conversion to
     * device time.
     */
    private boolean seekOrGoLive(long startTime) {
        boolean needSeek;
        dismissPopups();
        progressView.setMessage(bufferingText);
        showProgressBar();
        disableControls();
        retryLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);
        if (startTime > (new Date().getTime() - 10 * 1000)) {//切到直播
            AntsLog.d("CameraPlayerActivity", "go live");
            needSeek = false;
            if (camera != null) {
                liveMode = true;
                camera.stopRecordPlay();
                camera.goLive();
            }
        } else {
            AntsLog.d("CameraPlayerActivity", "seek to:" + TimeUtil.formatToNormalStyle(startTime));
            if (camera != null) {
                liveMode = false;
                startTime = TimeUtil.toDeviceTime(startTime, deviceUtc);
                camera.seekTo(startTime);
            }
            needSeek = true;
        }

        return needSeek;
    }

    private void hideNoSdCardInfo() {
        noSdCardView.setVisibility(View.GONE);
        setSeekBarEnabled(true);
    }

    /**
     * On release: targets older than 30 days, or any target when no events are loaded, snap back
     * to now, with a 1.5-second no-SD notice when tfstat is 5. Otherwise the seek is debounced by
     * 1 second and the message list follows the new time.
     */
    @Override
    public void onProgressChanged(long newProgress) {
        AntsLog.d("CameraPlayerActivity", "onProgressChanged");
        lastProgressTime = new Date().getTime();
        seekTipLayout.setVisibility(View.GONE);
        if ((lastProgressTime - newProgress) > 2592000000L || events.size() == 0) {
            updateProgress(lastProgressTime);
            if (camera.getCameraInfo().deviceInfo != null
                    && camera.getCameraInfo().deviceInfo.tfstat == 5) {
                noSdCardView.setVisibility(View.VISIBLE);
                historySeekBar.setEnabled(false);
                if (resolutionPopup != null) {
                    resolutionPopup.dismiss();
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideNoSdCardInfo();
                    }
                }, 1500);
            }
        } else {
            seekTime = newProgress;
            seekingFlag = true;
            // Re-posting cancels the earlier target, so two quick releases seek only to the second
            // one.
            uiHandler.removeCallbacks(seekTask);
            uiHandler.postDelayed(seekTask, 1000);
            setMessageTime(newProgress);

        }
    }

    public void setMessageTime(long time) {
        if (messageFragment != null) {
            messageFragment.setSelectionByTime(time);
        }
    }

    /**
     * Writes the live or history label plus the formatted time to the portrait label and, unless
     * landscape controls are hidden, to the landscape one; low24 also shows the drag tip with that
     * time.
     */
    @Override
    public void onProgressChanging(long newProgress, boolean low24) {
        AntsLog.d("CameraPlayerActivity", "onProgressChanging");
        String displayLabel;
        if (liveMode) {
            displayLabel = liveLabel;
        } else {
            displayLabel = historyLabel;
        }
        String newTimeString = TimeUtil.formatTime(newProgress);
        halfTimeText.setText(displayLabel + " | " + newTimeString);
        if (!debugInfoShown) {
            progressTimeText2.setText(displayLabel + " | " + newTimeString);
        }
        if (low24) {
            lastChangingProgress = newProgress;
            if (lastChangingProgress != -1) {
                seekTipLayout.setVisibility(View.VISIBLE);
                seekTipText.setText(newTimeString);
                if (lastChangingProgress < newProgress) {
                    seekLeftIcon.setImageResource(R.drawable.ic_hf_zuo_nor);
                } else if (lastChangingProgress > newProgress) {
                    seekRightIcon.setImageResource(R.drawable.ic_hf_you_nor);
                }
            }
        }
    }

    @Override
    public void onProgressTouched() {

    }

    /**
     * Tracked so frame-driven progress and doSeek wait until the finger lifts.
     */
    @Override
    public void onDragging(boolean dragging) {
        seeking = dragging;
    }

    /**
     * Disables every playback control, the seek bar included, while loading or after an error.
     */
    protected void disableControls() {
        listenButton.setEnabled(false);
        snapshotButton.setEnabled(false);
        recordButton.setEnabled(false);
        goLiveButton.setEnabled(false);
        speakButton.setEnabled(false);
        talkButton.setEnabled(false);
        talkButton2.setEnabled(false);
        fullScreenButton.setEnabled(false);
        listenButton2.setEnabled(false);
        listenButton3.setEnabled(false);
        snapshotButton2.setEnabled(false);
        recordButton2.setEnabled(false);
        goLiveButton2.setEnabled(false);
        speakButton2.setEnabled(false);
        resolutionLandscapeText.setEnabled(false);
        resolutionPortraitText.setEnabled(false);

        suspendIcon.setEnabled(false);
        setSeekBarEnabled(false);
    }

    /**
     * Re-enables all controls, except that the seek bar stays disabled while recording or in
     * hands-free talk.
     */
    protected void enableControls() {
        listenButton.setEnabled(true);
        snapshotButton.setEnabled(true);
        recordButton.setEnabled(true);
        goLiveButton.setEnabled(true);
        speakButton.setEnabled(true);
        talkButton.setEnabled(true);
        talkButton2.setEnabled(true);
        fullScreenButton.setEnabled(true);
        listenButton2.setEnabled(true);
        listenButton3.setEnabled(true);
        snapshotButton2.setEnabled(true);
        recordButton2.setEnabled(true);
        goLiveButton2.setEnabled(true);
        speakButton2.setEnabled(true);
        resolutionLandscapeText.setEnabled(true);
        resolutionPortraitText.setEnabled(true);
        suspendIcon.setEnabled(true);
        if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording() && !talkingState) {
            setSeekBarEnabled(true);
        } else {
            setSeekBarEnabled(false);
        }
    }

    /**
     * Shows the recording hint for 1 second when an action is blocked by recording; taps while it
     * is visible do not add timers.
     */
    public void showRecordingPrompt() {
        if (recordingPromptText.getVisibility() != View.VISIBLE) {
            recordingPromptText.setVisibility(View.VISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideRecordingPrompt();
                }
            }, 1000);
        }
    }

    private void hideRecordingPrompt() {
        recordingPromptText.setVisibility(View.GONE);
    }

    /**
     * Navigation, resolution, speed and go-live actions are refused while either recorder runs and
     * show the recording hint instead.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFullScreen:
                enterFullScreen();
                fullScreenToggled = true;
                break;
            case R.id.btnGoLive:
            case R.id.btnGoLive2:
                if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()) {
                    goLive();
                } else {
                    showRecordingPrompt();
                }
                break;
            case R.id.btnListen:
            case R.id.btnListen2:
            case R.id.btnListen3:
                if (!listening) {
                    startListening();
                } else {
                    stopListening();
                }
                break;
            case R.id.btnQuitFullScreen:
                exitFullScreen();
                fullScreenToggled = true;
                break;
            case R.id.btnQuitHalf:
                onBackPressed();
                break;
            case R.id.btnRecord:
            case R.id.btnRecord2:
                // Storage permission is only checked, not requested; the recorder is picked by
                // codec and the same button starts or stops it.
                if (PermissionHelper.checkPermissions(this, storagePermissions)) {
                    if (codecId == 81) {
                        if (!FFMuxing.getInstance().isRecording()) {
                            startRecord();
                        } else {
                            stopRecord(true);
                        }
                    } else {
                        if (!Mp4V2Native.getInstance().isRecording()) {
                            startRecord();
                        } else {
                            stopRecord(true);
                        }
                    }

                } else {
                    getHelper().showToast(R.string.permission_set_storage);
                }

                break;
            case R.id.btnSnapshot:
            case R.id.btnSnapshot2:
                if (PermissionHelper.checkPermissions(this, storagePermissions)) {
                    takeSnapshot();
                    StatisticHelper.onClick(CameraPlayerActivity.this, StatisticHelper.ClickEvent.PRINT_SCREEN);
                } else {
                    getHelper().showToast(R.string.permission_set_storage);
                }

                break;
            case R.id.btnTalk:
            case R.id.btnTalk2:
                if (permissionHelper.hasPermissions(audioPermissions)) {
                    StatisticHelper.sendWatchCallMode(CameraPlayerActivity.this, StatisticHelper.CallMode.PHONE);
                    // Taps during the Mstar check only show a toast.
                    if (aecVerifying) {
                        getHelper().showToast(R.string.talk_mode_phone_mstar_aec_veriting);
                    } else {
                        if (!talkingState) {
                            // Mstar hands-free talk first builds the echo-cancelling engine with
                            // fixed parameters, attaches it to the player and the TNP session, and
                            // verifies it on the device; talk starts only in the result callback,
                            // and an error tears the engine down. If a precondition fails, no talk
                            // starts.
                            if (deviceInfo.isMstar() && audioPlayer != null && camera != null && speakStatusOk) {
                                audioProcessor = new AecAudioEngine();
                                audioProcessor.initialize(8000, 1, 0, 2000, 15);
                                audioProcessor.start3();
                                audioPlayer.setAudioProcess(audioProcessor);
                                ((AntsCameraTnp) camera).setAudioProcess(audioProcessor);
                                aecVerifying = true;
                                camera.getCommandHelper().doVerityMstarAec(audioProcessor, new CameraCommandHelper.OnCommandResponse() {
                                    @Override
                                    public void onResult(Object obj) {
                                        handleAecResult((Integer) obj);
                                    }

                                    public void handleAecResult(Integer errorCode) {

                                        // Starts talk whatever error code the verification
                                        // returned.
                                        startTalk();
                                        aecVerifying = false;
                                        audioPlayer.startMstarAudioWrite(new AntsAudioPlayer.OnCommandResponse() {
                                            @Override
                                            public void onResult(Object obj) {
                                                handleAudioResult((Integer) obj);
                                            }

                                            public void handleAudioResult(Integer errorCode) {
                                            }

                                            @Override
                                            public void onError(int error) {
                                                aecVerifying = false;
                                            }
                                        });
                                        talkStartTime = System.currentTimeMillis();
                                    }

                                    @Override
                                    public void onError(int error) {
                                        aecVerifying = false;
                                        stopAudioProcessor();
                                        getHelper().showToast(R.string.talk_mode_phone_mstar_aec_verity_fail);
                                    }
                                });
                            }
                            // Other devices start talking immediately.
                            if (!deviceInfo.isMstar()) {
                                startTalk();
                                talkStartTime = System.currentTimeMillis();
                            }
                        } else {
                            // Stopping reports the hands-free session length as a statistic.
                            stopTalk(true);
                            talkEndTime = System.currentTimeMillis();
                            StatisticHelper.sendHandFreeModeTime(this, talkEndTime - talkStartTime);
                        }
                    }
                } else {
                    permissionHelper.requestPermissions(this, 108, null, audioPermissions);
                }
                break;
            case R.id.imageCloseSuspend:
                SuspendWindowManager.hide(getApplicationContext());
                break;
            case R.id.imageSuspend:
                StatisticHelper.sendSuspendClick(this);
                // Needs overlay permission: on API 23 and up the system settings screen opens with
                // request 2021, whose result reopens this path through message 10010; older
                // systems only get a toast.
                if (OverlayUtil.canDrawOverlays(getApplicationContext())) {
                    showSuspendWindow();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            Intent intent2 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent2, 2021);
                            getHelper().showToast(R.string.permission_suspend_open);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            getHelper().showToast(R.string.permission_suspend);
                        }
                    } else {
                        getHelper().showToast(R.string.permission_suspend);
                    }
                }
                break;
            case R.id.ivCameraCloud:
                if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()) {
                    // Reuses this screen's own intent so its extras such as uid carry over; with
                    // cloud service the cloud video list opens, otherwise CloudMyActivity with
                    // clear-top and single-top flags added to that same intent.
                    Intent settings = getIntent();
                    if (deviceInfo.hasCloud) {
                        StatisticHelper.sendStringResult(this, "EnterCloud", "VideoCloud");
                        settings.setClass(this, CloudVideoActivity.class);
                        settings.putExtra("chooseDeviceNickname", deviceInfo.nickName);
                    } else {
                        settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        settings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        settings.setClass(this, CloudMyActivity.class);
                    }
                    startActivity(settings);
                } else {
                    showRecordingPrompt();
                }
                break;
            case R.id.ivCameraSetting:
                if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()) {
                    Intent settings = getIntent();
                    // shareType 1 opens the shared-device settings, other devices the owner
                    // settings.
                    if (deviceInfo.shareType == 1) {
                        settings.setClass(this, CameraSharedSettingActivity.class);
                    } else {
                        settings.setClass(this, CameraSettingActivity.class);
                    }
                    startActivity(settings);
                    dismissPopups();
                } else {
                    showRecordingPrompt();
                }
                break;
            case R.id.ivConnectRetry:
                reconnectCamera(true);
                break;
            case R.id.networkMonitorText: {
                // Opening the monitor resets the failure count so the retry panel is used again.
                retryFailCount = 0;
                networkMonitorLayout.setVisibility(View.GONE);
                Intent settings = getIntent();
                settings.setClass(this, CameraNetworkMonitoringActivity.class);
                startActivity(settings);
            }
            break;
            case R.id.rlResolutionLandscape:
            case R.id.rlResolutionPortrait:
                if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()) {
                    // The second argument places the popup above the portrait anchor (1) or below
                    // the landscape one (0).
                    toggleResolutionPopup(view, view == resolutionPortraitText ? 1 : 0);
                } else {
                    showRecordingPrompt();
                }
                break;
            case R.id.rlSpeedLandscape:
            case R.id.rlSpeedPortrait:
                if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()) {
                    toggleSpeedPopup(view, view == speedPortraitText ? 1 : 0);
                } else {
                    showRecordingPrompt();
                }
                break;
            case R.id.tvIsRecordingPrompt:
                hideRecordingPrompt();
                break;
            case R.id.tvNoSDCardInfo:
                hideNoSdCardInfo();
                break;
        }
    }

    private void openAlbum(boolean isVideo) {
        Intent intentToAlbum = new Intent(CameraPlayerActivity.this, AlbumActivity.class);
        intentToAlbum.putExtra("IS_VIDEO", isVideo);
        startActivity(intentToAlbum);
    }

    /**
     * Lists only the speeds other than the current one, then places the popup at the anchor's left
     * edge.
     */
    private void toggleSpeedPopup(View view, int myY) {
        if (this.speedPopup.isShowing()) {
            this.speedPopup.dismiss();
        } else {
            if (playSpeed == 1) {
                speed1xView.setVisibility(View.GONE);
                speed4xView.setVisibility(View.VISIBLE);
                speed8xView.setVisibility(View.VISIBLE);
            } else if (playSpeed == 4) {
                speed4xView.setVisibility(View.GONE);
                speed1xView.setVisibility(View.VISIBLE);
                speed8xView.setVisibility(View.VISIBLE);
            } else if (playSpeed == 8) {
                speed8xView.setVisibility(View.GONE);
                speed4xView.setVisibility(View.VISIBLE);
                speed1xView.setVisibility(View.VISIBLE);
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            View popupView = this.speedPopup.getContentView();
            popupView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));

            int popupX = location[0];
            // Above the anchor in portrait, below it in landscape
            int popupY = myY == 1 ? location[1] - popupView.getMeasuredHeight() : location[1] + view.getHeight();

            this.speedPopup.showAtLocation(view, Gravity.NO_GRAVITY, popupX, popupY);
        }
    }

    /**
     * Lists only the resolutions other than the current one, e.g. normal (2) offers auto and high;
     * placed above the anchor in portrait and below it in landscape.
     */
    private void toggleResolutionPopup(View view, int myY) {
        if (resolutionPopup.isShowing()) {
            resolutionPopup.dismiss();
        } else {
            if (resolutionMode == 0) {
                autoResolutionView.setVisibility(View.GONE);
                normalResolutionView.setVisibility(View.VISIBLE);
                highResolutionView.setVisibility(View.VISIBLE);
            } else if (resolutionMode == 2) {
                autoResolutionView.setVisibility(View.VISIBLE);
                normalResolutionView.setVisibility(View.GONE);
                highResolutionView.setVisibility(View.VISIBLE);
            } else if (resolutionMode == 1) {
                autoResolutionView.setVisibility(View.VISIBLE);
                normalResolutionView.setVisibility(View.VISIBLE);
                highResolutionView.setVisibility(View.GONE);
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            View popupView = resolutionPopup.getContentView();
            popupView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));

            int popupX = location[0];
            int popupY = myY == 1 ? location[1] - popupView.getMeasuredHeight() : location[1] + view.getHeight();

            resolutionPopup.showAtLocation(view, Gravity.NO_GRAVITY, popupX, popupY);
        }
    }

    private void dismissPopups() {
        if (resolutionPopup != null && resolutionPopup.isShowing()) {
            resolutionPopup.dismiss();
        }
        if (speedPopup != null && speedPopup.isShowing()) {
            speedPopup.dismiss();
        }
    }

    /**
     * Starts the 30-second loading timeout and suspends the 60-second video timeout until the next
     * frame.
     */
    private void showProgressBar() {
        AntsLog.d("CameraPlayerActivity", "showProgressBar");
        progressView.show();
        loadingStartMs = System.currentTimeMillis();
        videoStartMs = -1;
    }

    /**
     * Clears both timeouts.
     */
    private void dismissProgressBar() {
        AntsLog.d("CameraPlayerActivity", "dismissProgressBar");
        progressView.dismiss();
        loadingStartMs = -1;
        videoStartMs = -1;
    }

    /**
     * Runs every 5 seconds from the timer. Loading longer than 30 seconds, or no frame for over 60
     * seconds after frames began, is reported as error -1005 with startTime -9999 or -9998, which
     * handleError turns into a reconnect.
     */
    private void checkConnectTimeout() {
        AntsLog.d("CameraPlayerActivity", "checkConnectTimeout, loadingStartMilliSeconds:" + loadingStartMs + ", videoStartMilliSeconds:" + videoStartMs);
        if (loadingStartMs != -1 && (System.currentTimeMillis() - loadingStartMs) > 30 * 1000) {
            // The counter climbs from 0 to 3 and then resets to 0; both branches send the same
            // error.
            if (connectTimeoutCount <= 2) {
                AntsLog.d("CameraPlayerActivity", "checkConnectTimeout UI auto reconnect after 30 seconds");
                connectTimeoutCount++;
                receiveErrorState("ui_connect_timeout", -9999, -1005);
            } else {
                AntsLog.d("CameraPlayerActivity", "checkConnectTimeout UI show error after 30 seconds");
                connectTimeoutCount = 0;
                receiveErrorState("ui_connect_timeout", -9999, -1005);
            }
        }
        if (videoStartMs != -1 && (System.currentTimeMillis() - videoStartMs) > 60 * 1000) {
            if (videoFlowTimeoutCount <= 3) {
                AntsLog.d("CameraPlayerActivity", "checkVideoFlowTimeout UI auto reconnect after 60 seconds");
                videoFlowTimeoutCount++;
                receiveErrorState("ui_connect_timeout", -9998, -1005);
            } else {
                AntsLog.d("CameraPlayerActivity", "checkVideoFlowTimeout UI show error after 60 seconds");
                videoFlowTimeoutCount = 0;
                receiveErrorState("ui_connect_timeout", -9998, -1005);
            }
        }
    }

    /**
     * Sets the label and resolutionMode; with savePrefs a quality-change statistic gets the old
     * and new mode, so it has to run before the assignment. On Mstar devices, high resolution
     * forces speed back to 1x.
     */
    private void setResolutionUI(int type, boolean savePrefs) {
        AntsLog.d("CameraPlayerActivity", "p2pResolution setCameraResolutionUI:" + type + ", isManual:" + savePrefs);
        switch (type) {
            case 0:
                resolutionLandscapeText.setText(R.string.resolution_auto);
                resolutionPortraitText.setText(R.string.resolution_auto);
                break;
            case 1:
                resolutionLandscapeText.setText(R.string.resolution_high);
                resolutionPortraitText.setText(R.string.resolution_high);
                break;
            case 2:
                resolutionLandscapeText.setText(R.string.resolution_normal);
                resolutionPortraitText.setText(R.string.resolution_normal);
                break;
        }
        if (savePrefs) {
            StatisticHelper.sendChangeQuality(this, resolutionMode, type);
        }
        resolutionMode = type;
        if (deviceInfo != null && deviceInfo.isMstar() && type == 1 && playSpeed != 1) {
            setSpeedUI(1);
            setPlaySpeedP2P(1, false);
        }

    }

    /**
     * Sends the resolution command, replaced by normal (2) while reduceResolution is set. Controls
     * are disabled and loading optionally shown; they come back with the next video info.
     */
    private void setResolutionP2P(int type, boolean showBuffingPrompt) {
        AntsLog.d("CameraPlayerActivity", "p2pResolution setCameraResolutionP2P, type:" + type + " isReduceResolution:" + reduceResolution);
        int mType = type;
        if (reduceResolution) {
            mType = 2;
        }
        if (camera != null) {
            if (showBuffingPrompt) {
                dismissPopups();
                progressView.setMessage(bufferingText);
                showProgressBar();
            }
            disableControls();
            retryLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            final boolean validatePictureQuality = (mType == 1) && liveMode
                    && camera.getCameraInfo() != null && camera.getCameraInfo().deviceInfo != null
                    && camera.getCameraInfo().deviceInfo.v1_encode_type == 1;
            camera.getCommandHelper().setResolution(mType, new CameraCommandHelper.OnCommandResponse() {
                @Override
                public void onResult(Object obj) {
                    handleResolutionResult((Integer) obj);
                }

                public void handleResolutionResult(Integer errorCode) {
                    if (validatePictureQuality) {
                    }
                }

                @Override
                public void onError(int error) {
                }
            });
        }
    }

    /**
     * Sets the label and playSpeed; choosing a speed above 1x while on high resolution lowers it
     * to normal.
     */
    private void setSpeedUI(int speed) {
        switch (speed) {
            case 1:
                speedPortraitText.setText(R.string.cloud_video_speed_1x);
                speedLandscapeText.setText(R.string.cloud_video_speed_1x);
                break;
            case 4:
                speedPortraitText.setText(R.string.cloud_video_speed_4x);
                speedLandscapeText.setText(R.string.cloud_video_speed_4x);
                break;
            case 8:
                speedPortraitText.setText(R.string.cloud_video_speed_8x);
                speedLandscapeText.setText(R.string.cloud_video_speed_8x);
                break;
        }
        playSpeed = speed;
        if (resolutionMode == 1 && playSpeed != 1) {
            setResolutionUI(2, false);
            setResolutionP2P(2, false);
        }
    }

    /**
     * Sends the speed as the video play mode; like setResolutionP2P it disables controls until the
     * next video info.
     */
    private void setPlaySpeedP2P(final int type, boolean showBuffingPrompt) {
        AntsLog.d("CameraPlayerActivity", "p2pResolution setCameraResolutionP2P, type:" + type + " isReduceResolution:" + reduceResolution);
        if (camera != null) {
            if (showBuffingPrompt) {
                dismissPopups();
                progressView.setMessage(bufferingText);
                showProgressBar();
            }
            disableControls();
            retryLayout.setVisibility(View.GONE);
            networkMonitorLayout.setVisibility(View.GONE);
            camera.getCommandHelper().setVideoPlayMode(type, new CameraCommandHelper.OnCommandResponse() {
                @Override
                public void onResult(Object obj) {
                    handleSetPlayModeResult((AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp) obj);
                }

                public void handleSetPlayModeResult(AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp rsp) {
                    AntsLog.d(tag, " obj: speed " + rsp.getSpeed());
                }

                @Override
                public void onError(int code) {
                }
            });
        }
    }

    /**
     * Leaves history playback: stops record play and asks for live, showing buffering until video
     * info arrives.
     */
    private void goLive() {
        AntsLog.d("CameraPlayerActivity", "doGolive");
        dismissPopups();
        progressView.setMessage(bufferingText);
        showProgressBar();
        disableControls();
        retryLayout.setVisibility(View.GONE);
        networkMonitorLayout.setVisibility(View.GONE);
        if (camera != null) {
            camera.stopRecordPlay();
            camera.goLive();
        }
        StatisticHelper.sendBackLive(this, landscape);
    }

    /**
     * Ends push-to-talk only if it is active, closing its popup.
     */
    private void stopSpeaking() {
        if (speaking) {
            AntsLog.d("CameraPlayerActivity", "stop speaking");
            speaking = false;
            if (speakPopup != null) {
                speakPopup.dismiss();
            }
            if (camera != null) {
                camera.stopSpeaking();
            }
        }
    }

    /**
     * Push-to-talk: takes audio focus, shows the speak popup centered in landscape or offset 50dp
     * up and left from the player's center in portrait, starts sending audio and stops listening.
     */
    private void startSpeaking() {
        if (!speaking) {
            AntsLog.d("CameraPlayerActivity", "start speaking");
            speaking = true;
            getHelper().requestAudioFocus(this, true);
            if (speakPopup == null) {
                speakPopup = createSpeakPopup();
            }
            if (landscape) {
                speakPopup.showAtLocation(videoPlayer, Gravity.CENTER, 0, 0);
            } else {
                int[] location = new int[2];
                videoPlayer.getLocationOnScreen(location);
                int x = videoPlayer.getWidth() / 2 - DensityUtil.dpToPx(50.0f);
                int y = location[1] + videoPlayer.getHeight() / 2 - DensityUtil.dpToPx(50.0f);
                speakPopup.showAtLocation(videoPlayer, Gravity.NO_GRAVITY, x, y);
            }
            if (camera != null) {
                camera.startSpeaking();
                stopListening();
            }
        }
    }

    /**
     * Hands-free talk listens and speaks at once: listening starts first, then speaking in mode 1
     * and the player's talk mode; the seek bar is disabled and hidden in landscape.
     */
    private void startTalk() {
        startListening();
        if (!talkingState) {
            talkingState = true;
            if (camera != null) {
                camera.startSpeaking(1);
            }
            audioPlayer.setTalkMode(1);
            talkButton.setBackgroundResource(R.drawable.ic_talk_on);
            talkButton2.setBackgroundResource(R.drawable.ic_h_talk_on);
            talkingText.setVisibility(View.VISIBLE);
            setSeekBarEnabled(false);

            if (landscape && deviceInfo.isStorageStatus()) {
                seekBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Stops the echo-cancelling audio engine, if one runs, and drops it. */
    private void stopAudioProcessor() {
        if (audioProcessor != null) {
            audioProcessor.stop();
        }
        audioProcessor = null;
    }

    /**
     * Mstar engine teardown runs on each call unless verification is in progress, even when not
     * talking. Passing false keeps listening, as onPause does while the floating window plays.
     */
    private void stopTalk(boolean needStopListening) {
        if (deviceInfo.isMstar() && !aecVerifying) {
            audioPlayer.stopMstarAudioWrite();
            stopAudioProcessor();
        }

        if (needStopListening) {
            stopListening();
        }

        if (talkingState) {
            talkingState = false;
            if (camera != null) {
                camera.stopSpeaking();
            }

            audioPlayer.setTalkMode(0);
            talkButton.setBackgroundResource(R.drawable.ic_talk);
            talkButton2.setBackgroundResource(R.drawable.ic_h_talk);
            talkingText.setVisibility(View.INVISIBLE);
            setSeekBarEnabled(!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording());
            if (hasSdCard && landscape && !Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()
                    && deviceInfo.isStorageStatus()) {
                seekBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears stale audio before playing and asks the camera for audio.
     */
    private void startListening() {
        if (!listening) {
            AntsLog.d("CameraPlayerActivity", "start listening");
            listening = true;
            getHelper().requestAudioFocus(this, true);
            if (audioPlayer != null) {
                audioPlayer.clearBuffer();
                audioPlayer.startPlay();
            }
            camera.startListening();
            listenButton.setBackgroundResource(R.drawable.ic_voice_on);
            listenButton2.setBackgroundResource(R.drawable.ic_h_voice_on);
            listenButton3.setBackgroundResource(R.drawable.ic_h_voice_on);
        }
    }

    /**
     * Camera audio keeps streaming while recording so the recording keeps its sound; only playback
     * stops.
     */
    private void stopListening() {
        if (listening) {
            AntsLog.d("CameraPlayerActivity", "stop listening");
            listening = false;
            audioPlayer.clearBuffer();
            if (!Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()) {
                camera.stopListening();
            }
            listenButton.setBackgroundResource(R.drawable.ic_voice_off);
            listenButton2.setBackgroundResource(R.drawable.ic_h_voice_off);
            listenButton3.setBackgroundResource(R.drawable.ic_h_voice_off);
        }
    }

    /**
     * Turns camera audio on for the recording if not listening. In auto mode the resolution is
     * pinned to the current frame: width 1920 or 1280 picks high (1), 640 picks normal (2), and
     * stopRecord restores auto. A recorder that fails to start only adds a failure toast.
     */
    private void startRecord() {
        if (codecId == 81 ? !FFMuxing.getInstance().isRecording() : !Mp4V2Native.getInstance().isRecording()) {
            if (!listening) {
                camera.startListening();
            }
            if (lastAvFrame != null && resolutionMode == 0 && !deviceInfo.isResolutionFixed()) {
                setResolutionP2P(lastAvFrame.getVideoWidth() >= 1280 ? 1 : 2, false);
            }
            String fileName = FileUtils.createFilePath(".mp4");
            if (codecId == 81) {
                FFMuxing.getInstance().startRecord(fileName);
            } else {
                Mp4V2Native.getInstance().startRecord(fileName);
            }
            recordStartTime = System.currentTimeMillis();
            setSeekBarEnabled(false);
            recTimeText.setText(TimeUtil.formatDuration(0));
            recordButton.setBackgroundResource(R.drawable.ic_record_stop);
            recordButton2.setBackgroundResource(R.drawable.ic_h_record_stop);
            recLayout.setVisibility(View.VISIBLE);

            StatisticHelper.onClick(CameraPlayerActivity.this, StatisticHelper.ClickEvent.RECORD);
            if (landscape && deviceInfo.isStorageStatus()) {
                seekBarLayout.setVisibility(View.INVISIBLE);
            }
            if (codecId == 81) {
                if (!FFMuxing.getInstance().isRecording()) {
                    getHelper().showToast(R.string.camera_record_fail);
                }
            } else {
                if (!Mp4V2Native.getInstance().isRecording()) {
                    getHelper().showToast(R.string.camera_record_fail);
                }
            }
        }
    }


    /**
     * Stops whichever recorder the codec selects. Mp4V2Native returns the path here: with
     * doneRecConnect true, under 2000 ms is too short (1500 ms deletes the file), longer saves it;
     * false deletes and reports failure. FFMuxing's outcome arrives through the listener set in
     * onCreate.
     */
    private void stopRecord(boolean doneRecConnect) {
        boolean rec_longer_one_sec = doneRecConnect;
        if (codecId == 81) {
            if (FFMuxing.getInstance().isRecording()) {
                if (!listening) {
                    camera.stopListening();
                }
                if (resolutionMode == 0 && !deviceInfo.isResolutionFixed()) {
                    setResolutionP2P(0, false);
                }

                FFMuxing.getInstance().stopRecord();

                setSeekBarEnabled(true);
                recordButton.setBackgroundResource(R.drawable.ic_record_start);
                recordButton2.setBackgroundResource(R.drawable.ic_h_record_start);
                recLayout.setVisibility(View.INVISIBLE);
                if (hasSdCard && landscape && !talkingState && deviceInfo.isStorageStatus() && deviceInfo.isStorageStatus()) {
                    seekBarLayout.setVisibility(View.VISIBLE);
                }
            }

        } else {
            if (Mp4V2Native.getInstance().isRecording()) {
                if (!listening) {
                    camera.stopListening();
                }
                if (resolutionMode == 0 && !deviceInfo.isResolutionFixed()) {
                    setResolutionP2P(0, false);
                }
                String recFilePath = Mp4V2Native.getInstance().stopRecord();
                if (doneRecConnect) {
                    long rec_duration = System.currentTimeMillis() - recordStartTime;
                    if (rec_duration < 2 * 1000) {
                        rec_longer_one_sec = false;
                    }

                    if (rec_longer_one_sec) {
                        if (!TextUtils.isEmpty(recFilePath)) {
                            onVideoSaved(recFilePath);
                        } else {
                            uiHandler.sendMessage(uiHandler.obtainMessage(10002, R.string.camera_record_fail));
                        }
                    } else {
                        Mp4V2Native.getInstance().deleteTrashFile();
                        getHelper().showToast(R.string.camera_record_too_short);
                    }
                } else {
                    Mp4V2Native.getInstance().deleteTrashFile();
                    getHelper().showToast(R.string.camera_record_fail);
                }
                setSeekBarEnabled(true);

                recordButton.setBackgroundResource(R.drawable.ic_record_start);
                recordButton2.setBackgroundResource(R.drawable.ic_h_record_start);
                recLayout.setVisibility(View.INVISIBLE);
                if (hasSdCard && landscape && !talkingState && deviceInfo.isStorageStatus() && deviceInfo.isStorageStatus()) {
                    seekBarLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Captures the current frame and saves it through FileUtils; the path callback leads to the
     * saved popup.
     */
    private void takeSnapshot() {
        try {
            videoPlayer.snap(new PhotoView.PhotoSnapCallback() {
                @Override
                public void onSnap(Bitmap bitmap) {
                    if (bitmap != null) {
                        FileUtils.saveBitmap(bitmap, Boolean.valueOf(false), CameraPlayerActivity.this, new FileUtils.PathCallback() {
                            @Override
                            public void onPathReady(String path) {
                                onSnapshotSaved(path);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The landscape popup sits 110dp left of the tapped button and 25dp above its vertical center;
     * the portrait popup sits 60dp above the seek bar. Both close after 2 seconds.
     */
    private void showSavedPopup(String path, boolean isVideo) {
        int[] location = new int[2];
        if (landscape) {
            photoPopupH = getPhotoPopupH(path, isVideo);
            if (isVideo) {
                recordButton2.getLocationOnScreen(location);
            } else {
                snapshotButton2.getLocationOnScreen(location);
            }
            photoPopupH.showAtLocation(playerLayout, Gravity.NO_GRAVITY, location[0] - DensityUtil.dpToPx(110.0f), location[1] + recordButton2.getHeight() / 2 - DensityUtil.dpToPx(25.0f));
        } else {
            photoPopup = getPhotoPopup(path, isVideo);
            seekBarLayout.getLocationOnScreen(location);
            photoPopup.showAtLocation(seekBarLayout, Gravity.NO_GRAVITY, 0, location[1] - DensityUtil.dpToPx(60.0f));
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissPhotoPopups();
            }
        }, 2000);
    }

    /**
     * Adds the file to the media store, then shows its thumbnail, or the file itself if none, only
     * while resumed; the album count grows either way.
     */
    protected void onSnapshotSaved(final String newPath) {
        scanFile(this, newPath, false);
        AlbumUtil.getInstance().fetchThumbnail(newPath, false, new AlbumUtil.ThumbnailCallback() {
            @Override
            public void onResult(String thumbnailPath) {
                String displayPath = TextUtils.isEmpty(thumbnailPath) ? newPath : thumbnailPath;
                if (resumed) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(10001, displayPath));
                }
                AlbumUtil.getInstance().incrementPhotoSize();
            }
        });
    }

    private PopupWindow createSpeakPopup() {
        View view = View.inflate(this, R.layout.widget_speak_popup, null);
        return new SpeakPopup(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Scan file to update gallery
     */
    private void scanFile(Context context, String file, boolean video) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(file));
        intent.setData(uri);
        context.sendBroadcast(intent);
        // Videos are also added to the app's gallery list.
        if (video) {
            AlbumUtil.getInstance().addToGallery(getApplicationContext(), file);
        }
    }

    /**
     * Re-lays out for the new orientation, reports whether a full-screen button caused the change,
     * then clears that flag.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
        if (null != resolutionPopup && resolutionPopup.isShowing()) {
            resolutionPopup.dismiss();
        }
        StatisticHelper.sendCameraViewConfigChanged(this, fullScreenToggled);
        fullScreenToggled = false;
    }

    private void applyOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLandscapeLayout();
        } else {
            setupPortraitLayout();
        }
    }

    /**
     * Landscape fills the screen; the video gets height screenHeight*9/16, centered with a top
     * margin of (screenWidth - height)/2: 1080x1920 gives 1080 and margin 0, 1080x2160 gives 1215
     * and margin -67. The seek bar stays hidden without SD, while recording or while talking.
     */
    protected void setupLandscapeLayout() {
        landscape = true;
        removeNotice();
        showNotice(noticeType);
        quickButtonsWrap.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        playerLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        verticalTitleBar.setVisibility(View.GONE);
        int mPlayerHeight = DensityUtil.screenHeight * 9 / 16;
        int videoPlayerMarginTop = (DensityUtil.screenWidth - mPlayerHeight) / 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPlayerHeight);
        layoutParams.topMargin = videoPlayerMarginTop;
        videoPlayer.setLayoutParams(layoutParams);
        videoPlayer.layOutLandscape();
        AntsLog.d("CameraPlayerActivity", "setUpLandLandscapeLayout height : " + mPlayerHeight + ", ScreenUtil.screenWidth : " + DensityUtil.screenWidth);
        horizontalTitleBar.setVisibility(View.VISIBLE);
        portraitInfoLayout.setVisibility(View.GONE);
        resolutionPortraitText.setVisibility(View.GONE);
        historySeekBar.setMode(1);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(60.0f));
        historySeekBar.setLayoutParams(param);
        RelativeLayout.LayoutParams prop = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(60.0f));
        prop.addRule(RelativeLayout.ABOVE, R.id.rlPlayer);
        prop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        seekBarLayout.setLayoutParams(prop);
        if (!hasSdCard || FFMuxing.getInstance().isRecording() || Mp4V2Native.getInstance().isRecording()
                || talkingState || !deviceInfo.isStorageStatus() || !deviceInfo.isStorageStatus()) {
            seekBarLayout.setVisibility(View.INVISIBLE);
        }
        ((RelativeLayout.LayoutParams) seekBarInnerLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
        seekBarInnerLayout.setTranslationY(0);
        removeGuide();
    }

    /**
     * Restores portrait: player height, title bar, a 70dp timeline below the player, the 140dp
     * inner layout with its -70dp margin, bars reset and the timeline not pulled.
     */
    protected void setupPortraitLayout() {
        landscape = false;
        removeNotice();
        showNotice(noticeType);
        quickButtonsWrap.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        playerLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, playerHeight));
        verticalTitleBar.setVisibility(View.VISIBLE);
        videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoPlayer.layOutPortrait();
        AntsLog.d("CameraPlayerActivity", "setupPortraitLayout mPlayerHeight : " + playerHeight + ", ScreenUtil.screenWidth : " + DensityUtil.screenWidth);
        horizontalTitleBar.setVisibility(View.GONE);
        portraitInfoLayout.setVisibility(View.VISIBLE);
        resolutionPortraitText.setVisibility(View.VISIBLE);
        historySeekBar.setVisibility(View.VISIBLE);
        historySeekBar.setTranslationY(0);
        historySeekBar.setMode(0);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(70.0f));
        historySeekBar.setLayoutParams(param);
        RelativeLayout.LayoutParams prop = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(70.0f));
        prop.addRule(RelativeLayout.BELOW, R.id.rlPlayer);
        prop.setMargins(0, 0, 0, 0);
        seekBarLayout.setLayoutParams(prop);
        seekBarLayout.setVisibility(View.VISIBLE);
        resetControlPositions();
        RelativeLayout.LayoutParams seekBarInnerLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(140.0f));
        seekBarInnerLayoutLp.setMargins(0, DensityUtil.dpToPx(-70.0f), 0, 0);
        seekBarInnerLayout.setLayoutParams(seekBarInnerLayoutLp);
        seekBarPulled = false;
    }

    /**
     * Ignored while push-to-talk is held.
     */
    private void enterFullScreen() {
        if (!speaking) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void exitFullScreen() {
        if (!speaking) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Reuses one popup; each call reloads the image with Glide and rebinds taps to open the album
     * for photos or videos.
     */
    private PopupWindow getPhotoPopup(String name, final boolean isVideo) {
        if (photoPopup == null) {
            View contentView = View.inflate(this, R.layout.photo_snap_popup, null);
            photoPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            photoPopup.setFocusable(true);
            photoPopup.setOutsideTouchable(true);
            photoPopup.setBackgroundDrawable(new BitmapDrawable());
            photoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
        View contentView = photoPopup.getContentView();
        ImageView levelIv = (ImageView) contentView.findViewById(R.id.ivPhoto);
        com.bumptech.glide.Glide.with(this).load(name).asBitmap().placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(levelIv);
        TextView saveMsg = (TextView) contentView.findViewById(R.id.tvSaveMsg);
        if (isVideo) {
            saveMsg.setText(R.string.save_video_msg);
        } else {
            saveMsg.setText(R.string.save_photo_msg);
        }
        levelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        contentView.findViewById(R.id.btnEnterAlbum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        return photoPopup;
    }

    private PopupWindow getPhotoPopupH(String name, final boolean isVideo) {
        if (photoPopupH == null) {
            View contentView = View.inflate(this, R.layout.photo_snap_popup_h, null);
            photoPopupH = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            photoPopupH.setFocusable(true);
            photoPopupH.setOutsideTouchable(true);
            photoPopupH.setBackgroundDrawable(new BitmapDrawable());
        }
        ImageView levelIv = (ImageView) photoPopupH.getContentView().findViewById(R.id.ivPhoto);
        com.bumptech.glide.Glide.with(this).load(name).asBitmap().placeholder(R.drawable.img_camera_pic_def).into(levelIv);
        levelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        return photoPopupH;
    }

    /**
     * In landscape, back leaves full screen; in portrait it tells the device to play at 1x during
     * playback and returns OK with this screen's intent.
     */
    @Override
    public void onBackPressed() {
        if (landscape) {
            exitFullScreen();
        } else {
            if (!liveMode && playSpeed != 1) {
                setPlaySpeedP2P(1, false);
            }
            setResult(RESULT_OK, getIntent());
            super.onBackPressed();
        }
    }

    @Override
    public void onZoomChanged(int percent) {
        StatisticHelper.sendZoomInOut(this, percent);
    }

    /**
     * Registers the video in the media store and gallery, then shows the thumbnail popup through
     * message 10000 while resumed.
     */
    private void onVideoSaved(final String path) {
        if (path != null) {
            scanFile(this, path, true);
            AlbumUtil.getInstance().fetchThumbnailWithMode(path, true, true, new AlbumUtil.ThumbnailCallback() {
                @Override
                public void onResult(String thumbnailPath) {
                    String displayPath = path;
                    if (!TextUtils.isEmpty(thumbnailPath)) {
                        displayPath = thumbnailPath;
                    }
                    AntsLog.d("CameraPlayerActivity", "thumbnailPath=" + thumbnailPath);
                    if (resumed) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(10000, displayPath));
                    }
                    AlbumUtil.getInstance().incrementVideoSize();
                }
            });
        }
    }

    // Keeps at most the first 10 characters of an id for logging
    private String shortenId(String id) {
        // A null or empty id returns an empty string, so the log shows nothing instead of null.
        if (!TextUtils.isEmpty(id)) {
            if (id.length() >= 10) {
                id = id.substring(0, 10);
            }
        } else {
            id = "";
        }
        return id;
    }

    /**
     * Stores the previous firmware version for the upgrade screen's rollback option.
     */
    private void getPreVersion() {
        AntsLog.i("CameraPlayerActivity", "getPreVersion IN:");
        camera.getCommandHelper().getPreVersion(new CameraCommandHelper.OnCommandResponse() {
            @Override
            public void onResult(Object data) {
                handlePreVersion((String) data);
            }

            public void handlePreVersion(String data) {
                AntsLog.i("CameraPlayerActivity", "getPreVersion-onResult:" + data);
                updateInfo.preVersion = data;
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.i("CameraPlayerActivity", "getPreVersion-onError =" + errorCode);
            }
        });
    }

    /**
     * Shake detection: samples closer than 120 ms are ignored, and the change in acceleration over
     * the interval, scaled by 10000, must reach 3000. A change of (24, 24, 12) over 120 ms has
     * length 36, giving 36/120*10000 = 3000, which triggers.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long nowTimeStamp = System.currentTimeMillis();
        long diffTimeStamp = nowTimeStamp - mShakeTimeStamp;
        if (diffTimeStamp < 120) {
            return;
        }
        mShakeTimeStamp = nowTimeStamp;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float diffX = x - lastX;
        float diffY = y - lastY;
        float diffZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        double speed = Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ)
                / diffTimeStamp * 10000.0;
        // Shakes are ignored once the user cancelled the dialog (isUploadDeviceLog false) or while
        // it is open.
        if (speed >= shakeDelay && PreferenceHelper.getInstance().getBoolean("isUploadDeviceLog", true) && !shaking) {
            shaking = true;
            vibrator.vibrate(500);
            ShakeDialogFragment.getInstance().setListener(new ShakeDialogCallback() {
                @Override
                public void onConfirm(ShakeDialogFragment fragment) {
                    shaking = false;
                    // On confirm, devices supporting log upload are told to upload logs before
                    // feedback opens.
                    if (camera.getCameraInfo().deviceInfo != null &&
                            camera.getCameraInfo().deviceInfo.v2_extend_upload_log > 0) {
                        requestUploadLog();
                    }
                    feedbackIntent.setClass(CameraPlayerActivity.this, FeedbackActivity.class);
                    startActivity(feedbackIntent);
                }

                @Override
                public void onCancel(ShakeDialogFragment fragment) {
                    shaking = false;
                    // Cancel turns shake detection off for good through the preference.
                    PreferenceHelper.getInstance().putBoolean("isUploadDeviceLog", false);
                }

                @Override
                public void onDismiss(ShakeDialogFragment fragment) {
                    shaking = false;
                }
            }).showDialog(getSupportFragmentManager());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Asks the device to upload its logs; the response is ignored.
     */
    private void requestUploadLog() {
        camera.getCommandHelper().setUploadLog(new CameraCommandHelper.OnCommandResponse() {
            @Override
            public void onResult(Object data) {
                handleUploadLogResult((AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) data);
            }

            public void handleUploadLogResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
            }

            @Override
            public void onError(int errorCode) {
            }
        });
    }

    /**
     * A portrait tap slides the timeline when seeking is possible; a landscape tap toggles the
     * landscape bars.
     */
    @Override
    public void onMotionClick(View view, MotionEvent event) {
        if (!landscape) {
            if (hasSdCard && !talkingState && !Mp4V2Native.getInstance().isRecording() && !FFMuxing.getInstance().isRecording()
                    && deviceInfo.isStorageStatus() && deviceInfo.isStorageStatus()) {
                pullSeekBar(!seekBarPulled);
            }
        } else {
            if (debugInfoShown) {
                showLandscapeControls();
            } else {
                hideLandscapeControls();
            }
            debugInfoShown = !debugInfoShown;
        }
    }

    /**
     * Compares the current HH:mm with each configured period, both ends inclusive, parsing all
     * three on the same day: 09:15 falls in 08:00-10:00. A period whose end is earlier than its
     * start, such as 22:00-02:00, does not match. Unparsable periods are skipped.
     */
    private void checkPeakHours() {
        if (!deviceInfo.isResolutionFixed()) {
            p2pConfig = ConfigStore.getP2pResolution();
            AntsLog.d("CameraPlayerActivity", "p2pResolution peakRate=" + p2pConfig.peakRate + " normalRate=" + p2pConfig.normalRate);
            Date currDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String strCurTime = sdf.format(currDate);
            peakHours = false;
            AntsLog.d("CameraPlayerActivity", "p2pResolution currTime=" + strCurTime + "  mP2pResolutionJson.peakPeriods.size()=" + p2pConfig.peakPeriods.size());
            for (int i = 0; i < p2pConfig.peakPeriods.size(); i++) {
                AntsLog.d("CameraPlayerActivity", "p2pResolution StartTime=" + p2pConfig.peakPeriods.get(i).getStartTime() + " EndTime=" + p2pConfig.peakPeriods.get(i).getEndTime());
                try {
                    Date stDate = sdf.parse(p2pConfig.peakPeriods.get(i).getStartTime());
                    Date endDate = sdf.parse(p2pConfig.peakPeriods.get(i).getEndTime());
                    currDate = sdf.parse(strCurTime);
                    AntsLog.d("CameraPlayerActivity", "current.getTime()=" + currDate.getTime() + " start.getTime()=" + stDate.getTime() + " end.getTime()=" + endDate.getTime());

                    if (currDate.getTime() >= stDate.getTime() && currDate.getTime() <= endDate.getTime()) {
                        peakHours = true;
                        break;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Randomly lowers the resolution on relayed connections, more often during peak hours
    private void checkReduceResolution(boolean peakHours, P2pResolutionJson p2pResolutionJson, boolean uiOrStat) {
        if (!deviceInfo.isResolutionFixed()) {
            AntsLog.d("CameraPlayerActivity", "p2pResolution isPeak=" + peakHours + " mUIResolution=" + resolutionMode);
            reduceResolution = false;
            // val is 0..99. On Relay or TCP outside peak hours reduction happens when val <
            // normalRate; in peak hours it happens for any resolution but high, and for high when
            // val < peakRate, e.g. peakRate 30 and val 17 reduces. Other modes do not reduce.
            int val = new Random().nextInt(100);
            AntsLog.d("CameraPlayerActivity", "p2pResolution val=" + val + " mP2pResolutionJson.normalRate=" + p2pResolutionJson.normalRate);
            AntsCamera.SessionInfo sessionInfo = camera.getSessionInfo();
            AntsLog.d("CameraPlayerActivity", "p2pResolution sessionInfo.modeDes = " + sessionInfo.modeDes);
            // An empty mode is relabelled Unknown, which never counts as relay, and relayChecked
            // stays unset so startCamera can still check later.
            if (TextUtils.isEmpty(sessionInfo.modeDes)) {
                sessionInfo.modeDes = "Unknown";
            } else {
                relayChecked = true;
            }
            if (sessionInfo.modeDes.equals("Relay") || sessionInfo.modeDes.equals("TCP")) {
                if (peakHours) {
                    if ((resolutionMode == 1 && val < p2pResolutionJson.peakRate) || resolutionMode != 1) {
                        reduceResolution = true;
                    } else {
                        reduceResolution = false;
                    }
                } else {
                    if (val < p2pResolutionJson.normalRate) {
                        reduceResolution = true;
                    }
                }
            } else {
                reduceResolution = false;
            }
            // Only a selected high resolution that got reduced shows notice 5, and only for
            // user-driven calls.
            if (resolutionMode == 1 && reduceResolution && uiOrStat) {
                noticeType = 5;
                showNotice(noticeType);
            }
            AntsLog.d("CameraPlayerActivity", "p2pResolution isReduceResolution=" + reduceResolution);
        }
    }

    /**
     * Listens for screen-off so the floating window can be closed when the screen turns off.
     */
    private void registerScreenOffReceiver() {
        if (screenOffReceiver == null) {
            screenOffReceiver = new ScreenOffReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
    }

    /**
     * Does nothing when no receiver was created.
     */
    private void unregisterScreenOffReceiver() {
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    /**
     * When the screen turns off with the floating window open, stops listening and hides the
     * window.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action) && SuspendWindowManager.isShowing()) {
                stopListening();
                SuspendWindowManager.hide(getApplicationContext());
            }
        }
    }
}
