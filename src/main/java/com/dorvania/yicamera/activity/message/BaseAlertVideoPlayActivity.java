/*
 * Plays an alert's video clip and its snapshot images in one swipeable pager, with a custom
 * progress bar, a mute toggle, save, share, edit and SOS actions, and a jump to live or cloud
 * playback of the same camera. Subclasses fill videoPath, imagePaths, imageViews and
 * navigationDots in initData and supply the device uid, alert time and per-page save, share and
 * delete actions. When a video path exists it is always page 0 and images follow. A
 * self-rescheduling Runnable on the shared handler polls the player every 100 ms into currentTime,
 * and it is stopped and restarted by page changes, lifecycle callbacks, seeks and dialogs.
 * Orientation decides where the progress bar lives: over a 16:9 video in landscape, or in the
 * control column in portrait.
 */
package com.dorvania.yicamera.activity.message;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.album.VideoClipActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.activity.cloud.CloudVideoActivity;
import com.dorvania.yicamera.activity.service.OneKeyAlarmActivity;
import com.dorvania.yicamera.ads.AdsManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.ads.GalleryDbManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.config.AdAlertManager;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.MediaUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.util.UriUtil;
import com.dorvania.yicamera.view.TouchImageView;
import com.dorvania.yicamera.view.media.IjkVideoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Base screen for one alert; T is whatever record a subclass loads in initData and keeps in data.
 */
public abstract class BaseAlertVideoPlayActivity<T> extends SimpleBarRootActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, View.OnSystemUiVisibilityChangeListener {
    protected ImageView voiceButton;
    protected ImageView editButton;
    protected ImageView sosButton;
    protected TextView subtitleView;
    private ViewPager viewPager;
    private View marginTopView;
    private View alertControlLayout;
    private View videoRelative;
    private View alertVideoLayout;
    private IjkVideoView videoView;
    protected TextView replayView;
    protected TextView fullVideoView;
    private ImageView playButton;
    private ImageView fullScreenButton;
    private TextView playTimeView;
    private TextView totalTimeView;
    private View progressLayout;
    private SeekBar seekBar;
    private View completeView;

    /**
     * Furthest playback position seen, in milliseconds; most updates only move it forward, and
     * seek, replay and play-from-end reset it.
     */
    private int currentTime;
    /**
     * Clip duration in milliseconds; stays 0 until progressUpdater reads a positive duration from
     * the player.
     */
    private int totalLength;

    private boolean isFullScreen;
    /**
     * Flipped by toggleControlsVisibility; when true, the next tap on the video slides the
     * progress bar out of view.
     */
    private boolean controlsHidden;
    /**
     * Set on completion so that cancelling a confirm dialog does not restart a finished clip.
     */
    private boolean playbackEnded;
    /**
     * Starts true, so the clip plays silently until the voice button is pressed.
     */
    private boolean muted = true;
    /**
     * Consumed by the first onPrepared, which applies the muted state and icon once the player
     * exists.
     */
    private boolean pendingMute = false;
    private DeviceInfo deviceInfo;
    private AntsCamera camera;
    private RelativeLayout adLayout;

    protected String videoPath;
    protected LinearLayout dotsLayout;
    protected List<ImageView> navigationDots;
    protected List<TouchImageView> imageViews;
    protected List<Pair<String, String>> imagePaths;
    /**
     * Alert record loaded by the subclass; this class never reads it.
     */
    protected T data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mute once the player is prepared
        pendingMute = true;
        useDefaultBarStyle = false;
        MediaUtil.applyPlayMode(this, 1);
        setContentView(R.layout.activity_alert_video_player);
        addImageMenuItem(R.id.delete, R.drawable.alert_video_delete);
        setNavigationIconResource(R.drawable.ic_back_player);
        setTitleBarBackgroundColor(getResources().getColor(R.color.white));
        setTitle(getResources().getString(R.string.tab_message));
        setToolbarColor(getResources().getColor(R.color.activity_title_bar_text_color));
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Inflated with no parent: it becomes pager page 0 through AlertImagePagerAdapter.
        alertVideoLayout = getLayoutInflater().inflate(R.layout.alert_ants_video, null);
        // Also detached at this point; applyOrientationLayout attaches it to either the video area
        // or the control column from onResume.
        progressLayout = getLayoutInflater().inflate(R.layout.video_progress, null);
        subtitleView = (TextView) findView(R.id.tvSubtitle);
        viewPager = (ViewPager) findViewById(R.id.vpAlertVideoImages);
        voiceButton = (ImageView) findView(R.id.alertVoice);
        sosButton = (ImageView) findView(R.id.alertSos);
        ImageView shareButton = (ImageView) findView(R.id.alertShare);
        ImageView saveButton = (ImageView) findView(R.id.alertSave);
        videoRelative = findView(R.id.videoRelative);
        alertControlLayout = findView(R.id.alertControllLayout);
        videoControlLayout = (ViewGroup) findView(R.id.videoControllLayout);
        replayView = (TextView) alertVideoLayout.findViewById(R.id.tvAlertReplay);
        fullVideoView = (TextView) alertVideoLayout.findViewById(R.id.tvAlertFullVideo);
        playButton = (ImageView) progressLayout.findViewById(R.id.albumPlay);
        fullScreenButton = (ImageView) progressLayout.findViewById(R.id.albumFullScreen);
        ImageView closeAdButton = (ImageView) findViewById(R.id.ivAdClose);
        Button understandButton = (Button) findViewById(R.id.btUnderstandProduct);
        playTimeView = (TextView) progressLayout.findViewById(R.id.videoPlayTime);
        totalTimeView = (TextView) progressLayout.findViewById(R.id.videoTotalTime);
        seekBar = (SeekBar) progressLayout.findViewById(R.id.videoSeekBar);
        marginTopView = findView(R.id.vMarginTop);
        editButton = (ImageView) findView(R.id.alertEdit);
        dotsLayout = (LinearLayout) findView(R.id.llNavigationDots);
        completeView = alertVideoLayout.findViewById(R.id.rlAlertVideoComplete);
        adLayout = (RelativeLayout) findViewById(R.id.rlAd);

        videoView = (IjkVideoView) alertVideoLayout.findViewById(R.id.antsVideoView);
        // The view is given a known id so that the onClick switch can tell taps on the video apart
        // from button taps.
        videoView.setId(R.id.videoView);
        videoView.setOnClickListener(this);
        videoView.setOnCompletionListener(new CompletionListener());
        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnPreparedListener(new PreparedListener());

        adLayout.setOnClickListener(this);
        understandButton.setOnClickListener(this);
        replayView.setOnClickListener(this);
        fullVideoView.setOnClickListener(this);
        closeAdButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        sosButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        // Must run before the adapter is set, because getCount and instantiateItem read videoPath,
        // imagePaths and imageViews.
        initData();

        viewPager.setAdapter(new AlertImagePagerAdapter());
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
        // Together with getItemPosition returning POSITION_NONE, pages are not held for reuse by
        // the pager; the adapter reattaches the same view objects instead.
        viewPager.setOffscreenPageLimit(0);

        if (!TextUtils.isEmpty(videoPath)) {
            videoView.setVideoPath(videoPath);
            videoView.requestFocus();
        } else {
            // With no clip there is nothing to mute, so the voice control is removed from the
            // layout.
            voiceButton.setVisibility(View.GONE);
        }

        // Starts the 100 ms polling loop; the player starts itself in onPrepared.
        handler.post(progressUpdater);
        deviceInfo = DevicesManager.getInstance().findDeviceByDeviceId(getDeviceUid());
        // If the uid matches no known device, no camera connection is made and jumpToCamera later
        // reports that the device does not exist.
        if (deviceInfo != null) {
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            camera.connect();
            // The camera's device-info reply carries storage state, which may bring up the ad bar
            // through updateStorageState.
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
                    handleDeviceInfo(data);
                }

                public void handleDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
                    AntsLog.d("MessageAlertVideoPlayActivity", "get device info return success.");
                    updateStorageState(data);
                }

                @Override
                public void onError(int errCode) {
                    AntsLog.d("MessageAlertVideoPlayActivity", "get device info return error:" + errCode);
                }
            });
            StatisticHelper.onClick(this, StatisticHelper.ClickEvent.WATCH_ALERT_VIDEO);
        }
    }

    /**
     * Copies tfstat from the reply into the device record's shareCount, then refreshes the ad bar
     * only when the app region is China.
     */
    private void updateStorageState(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
        deviceInfo.shareCount = data.tfstat;
        if (RegionHelper.isChina()) {
            updateAdVisibility();
        }
    }

    /**
     * Shows the floating ad bar only when a valid ad exists and AdAlertManager allows it for this
     * device. The bar is made visible right away, and Glide sets its background later, once the
     * image has loaded from the ad's local path.
     */
    private void updateAdVisibility() {
        boolean showAlert = AdAlertManager.getInstance().shouldShowAlert(deviceInfo);
        AdsInfo adsInfo = AdsManager.getInstance().getFloatingAd();
        if (adsInfo != null && adsInfo.isValid() && showAlert) {
            Glide.with(this).load(adsInfo.localPath).into(new SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                        com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                    adLayout.setBackgroundDrawable(resource);
                }
            });
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pressing the voice button flips between the two states; muted is the only source of truth
     * for which way to go.
     */
    private void toggleMute() {
        if (muted) {
            unmute();
        } else {
            mute();
        }
    }

    /**
     * Besides unmuting the player, it asks the dialog helper to enable audio and switches the icon
     * to the "on" image.
     */
    private void unmute() {
        getDialogHelper().enableAudio(this, true);
        videoView.setMute(false);
        voiceButton.setImageResource(R.drawable.ic_alert_switch_voice_on_nor_select);
        muted = false;
    }

    private void mute() {
        videoView.setMute(true);
        voiceButton.setImageResource(R.drawable.ic_alert_switch_voice_off_select);
        muted = true;
    }

    private void setVoiceButtonEnabled(boolean enabled) {
        voiceButton.setEnabled(enabled);
    }

    /**
     * The layout is rebuilt on each resume, because the orientation or navigation bar may have
     * changed while the screen was away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyOrientationLayout(getResources().getConfiguration(), isSystemUiVisible());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
            // Keeps the furthest position, so a player that reports an earlier position on pause
            // does not move the saved progress back.
            if (videoView.getCurrentPosition() >= currentTime) {
                currentTime = videoView.getCurrentPosition();
            }
            playButton.setImageResource(R.drawable.video_play);
            handler.removeCallbacks(progressUpdater);
        }
        AntsLog.d("MessageAlertVideoPlayActivity", "onPause mVideoCurrentTime = " + currentTime);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * After 100 ms the player seeks to the saved position and starts, then pauses again 100 ms
     * later. The clip comes back showing the saved frame but stays paused.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        runDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.seekTo(currentTime);
                videoView.start();
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoView.pause();
                    }
                }, 100l);
            }
        }, 100l);
        AntsLog.d("MessageAlertVideoPlayActivity", "onRestart mVideoCurrentTime = " + currentTime);
    }

    /**
     * Stops the polling loop before releasing the player, so progressUpdater does not query a
     * released view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressUpdater);
        videoView.release();
    }

    /**
     * In landscape, back only returns to portrait; a second back in portrait leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Takes whole seconds and returns "mm:ss". Hours are split off and not printed: 75 gives
     * "01:15", and 3725 gives hour 1, minute 2, second 5, shown as "02:05".
     */
    private String formatTime(long second) {
        long ss = 1;
        long mi = ss * 60;
        long hh = mi * 60;

        long hour = second / hh;
        long minute = (second - hour * hh) / mi;
        long scond = (second - hour * hh - minute * mi) / ss;

        return String.format("%02d:%02d", minute, scond);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The flag is passed as set or clear: true when the hide-navigation bit is set, false when
        // it is clear.
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            applyOrientationLayout(getResources().getConfiguration(), false);
        } else {
            applyOrientationLayout(getResources().getConfiguration(), true);
        }
    }

    /**
     * Returns true when the decor view has the hide-navigation bit set; setLandscapeLayout then
     * widens the video by the navigation bar's height.
     */
    private boolean isSystemUiVisible() {
        return (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    private void applyOrientationLayout(Configuration config, boolean isSystemUiVisible) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout(isSystemUiVisible);
        } else {
            setPortraitLayout();
        }
    }

    /**
     * While the keyguard is in restricted input mode, the layout is left as it is and the new
     * configuration is not applied.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        KeyguardManager kgmgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean flag = kgmgr.inKeyguardRestrictedInputMode();
        if (!flag) {
            applyOrientationLayout(config, isSystemUiVisible());
        }
    }

    /**
     * Reads the framework's navigation_bar_height or navigation_bar_height_landscape dimen by
     * name, and returns 0 when the resource is absent.
     */
    private int getNavigationBarHeight(int orientation) {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ?
                        "navigation_bar_height" : "navigation_bar_height_landscape",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Full-screen landscape: hides the alert controls and sizes the video to 16:9 from the screen
     * width, centred vertically. For example, a width of 1794 plus a 126 px bar gives 1920, a
     * height of 1920*9/16 = 1080, and a top margin of (screenHeight - 1080)/2.
     */
    private void setLandscapeLayout(boolean isSystemUiVisible) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBaseBackgroundResource(R.color.black);
        isFullScreen = true;
        controlsHidden = true;
        setToolbarVisible(true);
        fullScreenButton.setImageResource(R.drawable.album_video_fullscreen2);
        alertControlLayout.setVisibility(View.GONE);

        int realWidth = DensityUtil.screenWidth;
        if (isSystemUiVisible) {
            realWidth += getNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
        }
        int realHeight = realWidth * 9 / 16;
        int top = (DensityUtil.screenHeight - realHeight) / 2;
        LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(
                realWidth, realHeight);
        videoLayoutParams.topMargin = top;
        videoRelative.setLayoutParams(videoLayoutParams);

        // The progress bar may sit in either container; it is removed from both first, because a
        // view can only have one parent and addView would throw otherwise.
        videoControlLayout.removeView(progressLayout);
        ((ViewGroup) videoRelative).removeView(progressLayout);
        // Uses a translucent black background so the bar reads over the video, which it now
        // overlaps at the bottom.
        progressLayout.setBackgroundResource(R.color.black30);

        dotsLayout.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((ViewGroup) videoRelative).addView(progressLayout, progressParams);
    }

    /**
     * Portrait: restores the alert controls and sets the video height to 9/16 of the screen height
     * (1920 gives 1080), placed 100 dp from the top.
     */
    private void setPortraitLayout() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBaseBackgroundResource(R.color.videoview_bg);
        isFullScreen = false;
        controlsHidden = false;
        setToolbarVisible(false);
        alertControlLayout.setVisibility(View.VISIBLE);
        fullScreenButton.setImageResource(R.drawable.album_video_fullscreen);

        LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        videoLayoutParams.height = DensityUtil.screenHeight * 9 / 16;
        videoLayoutParams.topMargin = DensityUtil.dpToPx(100);
        videoRelative.setLayoutParams(videoLayoutParams);

        videoControlLayout.removeView(progressLayout);
        ((ViewGroup) videoRelative).removeView(progressLayout);
        // Resets any slide-out left by toggleControlsVisibility in landscape, so the bar is fully
        // on screen in the column.
        progressLayout.setTranslationY(0);
        progressLayout.setBackgroundResource(R.color.transparent);

        dotsLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Index 1 places the bar right after the first child of the control column.
        videoControlLayout.addView(progressLayout, 1, progressParams);
        // Without a clip the bar stays attached but hidden.
        if (TextUtils.isEmpty(videoPath)) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only acts in full screen. It slides the bar down by its own height over 500 ms, or back to 0
     * over 300 ms, and then flips controlsHidden.
     */
    private void toggleControlsVisibility() {
        if (isFullScreen) {
            if (controlsHidden) {
                progressLayout.animate().setStartDelay(0).translationY(progressLayout.getHeight())
                        .setInterpolator(new DecelerateInterpolator(3))
                        .setDuration(500).start();
            } else {
                progressLayout.animate().setStartDelay(0).translationY(0)
                        .setInterpolator(new DecelerateInterpolator(3))
                        .setDuration(300).start();
            }
            controlsHidden = !controlsHidden;
        }
    }

    /**
     * Pages are the video layout (if a path exists) followed by one TouchImageView per image; the
     * views are created elsewhere and only attached here.
     */
    private final class AlertImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // One page for the clip plus one per image: a clip with 3 images gives 4 pages, while
            // no clip and no images gives 0.
            int count = 0;
            if (!TextUtils.isEmpty(videoPath)) {
                count++;
            }
            if (imagePaths != null && imagePaths.size() > 0) {
                count = count + imagePaths.size();
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AntsLog.d("MessageAlertVideoPlayActivity", "position=" + position);
            if (!TextUtils.isEmpty(videoPath)) {
                if (position == 0) {
                    // A view may still be attached from an earlier call, so it is only added when
                    // it has no parent; it is returned either way, because isViewFromObject
                    // compares by identity.
                    if (alertVideoLayout.getParent() == null) {
                        container.addView(alertVideoLayout);
                    }
                    return alertVideoLayout;
                } else {
                    // With a clip in front, pager position p maps to imageViews index p - 1.
                    if (imageViews.get(position - 1).getParent() == null) {
                        container.addView(imageViews.get(position - 1));
                    }
                    return imageViews.get(position - 1);
                }
            } else {
                if (imageViews.get(position).getParent() == null) {
                    container.addView(imageViews.get(position));
                }
                return imageViews.get(position);
            }
        }

        /**
         * Reports every page as changed, so notifyDataSetChanged rebuilds all pages, for example
         * after a subclass deletes an image.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Seek bar units are whole seconds, while the player and currentTime use milliseconds.
     */
    private final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            playTimeView.setText(formatTime(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Polling is paused while the thumb is dragged, so the loop does not pull the thumb
            // back to the playing position.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress 12 becomes 12000 ms; progress 0 is sent to the player as 1 ms instead of 0.
            currentTime = seekBar.getProgress() * 1000;
            if (seekBar.getProgress() == 0) {
                currentTime = 1;
            }
            videoView.seekTo(currentTime);
            // The polling loop is restarted only if the player was already playing; a paused clip
            // stays paused at the new spot.
            if (videoView.isPlaying()) {
                videoView.start();
                handler.post(progressUpdater);
            }
        }
    }

    private final class CompletionListener implements IMediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            playbackEnded = true;
            playButton.setImageResource(R.drawable.video_play);
            handler.removeCallbacks(progressUpdater);
            // When the duration is known, the bar is pinned to the end and currentTime is set
            // equal to totalLength; the play button reads this to restart from 0.
            if (totalLength > 0) {
                currentTime = totalLength;
                seekBar.setProgress(totalLength / 1000);
            }
            completeView.setVisibility(View.VISIBLE);
            AntsLog.d("MessageAlertVideoPlayActivity", "video play completion mVideoTotalLength : " + totalLength);
        }
    }

    private final class ErrorListener implements IMediaPlayer.OnErrorListener {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            int resId = R.string.video_is_invalid;
            // A non-empty path that no longer exists on disk is reported as deleted, and the path
            // is written into the gallery video store under the "video_file_path" key.
            if (!TextUtils.isEmpty(videoPath) && !new File(videoPath).exists()) {
                resId = R.string.cloud_video_download_video_deleted;
                GalleryDbManager.getInstance().getVideoDao();
                GalleryDbManager.getInstance().getVideoDao().put("video_file_path", videoPath);
            }
            // Confirming the error closes the screen; cancelling leaves it open with a player that
            // cannot play.
            getDialogHelper().showErrorDialog(resId, new SimpleDialogCallback() {
                @Override
                public void onConfirm(SimpleDialogFragment dialog) {
                    finish();
                }

                @Override
                public void onCancel(SimpleDialogFragment dialog) {

                }
            });
            // Returning true reports the error to the player as handled.
            return true;
        }
    }

    private final class PreparedListener implements IMediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            // Applies the initial muted state only on the first prepare, so later prepares keep
            // the user's choice.
            if (pendingMute) {
                pendingMute = false;
                mute();
            }

            videoView.start();
        }
    }

    /**
     * Created on the main thread, so both the posted progressUpdater and message 1000 run there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    // Message 1000 comes from the thumbnail callback in saveAlertVideo, so the
                    // success toast is shown on the main thread.
                    getDialogHelper().showToast(R.string.save_success);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Copies the clip into the DCIM directory, creating it if needed, as "<formatted time>.mp4".
     * If a file with that name is already recorded as saved, only a toast is shown. After a
     * successful copy the file is media-scanned, a thumbnail is fetched (which triggers the
     * success toast), and the file is added to the gallery.
     */
    protected void saveAlertVideo(long time) {
        String newPath = FileUtils.getDcimDir() + "/";
        File file = new File(newPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        newPath = newPath + TimeUtil.formatFileTime(time) + ".mp4";
        if (AlbumUtil.getInstance().isVideoSaved(newPath, true)) {
            getDialogHelper().showToast(R.string.video_is_saved);
        } else {
            if (FileUtils.copyFile(videoPath, newPath)) {
                AlbumUtil.getInstance().scanMediaFile(getApplicationContext(), newPath);
                AlbumUtil.getInstance().fetchThumbnail(newPath, true,
                        new AlbumUtil.ThumbnailCallback() {
                            @Override
                            public void onResult(String path) {
                                handler.sendEmptyMessage(1000);
                            }
                        });
                AntsLog.d("MessageAlertVideoPlayActivity", "saveAlertVideo newPath=" + newPath);
                AlbumUtil.getInstance().addToGallery(getApplicationContext(), newPath);
            } else {
                getDialogHelper().showToast(R.string.save_failed);
            }
            AntsLog.d("MessageAlertVideoPlayActivity", "newPath : " + newPath);
        }
    }

    protected void shareVideo(String videoPath) {
        Uri imageUri = UriUtil.getUriForFile(this, new File(videoPath));
        Intent lIntent = new Intent();
        lIntent.setAction(Intent.ACTION_SEND);
        lIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        lIntent.setType("video/*");
        startActivity(lIntent);
    }

    /**
     * A device network type of 2 opens cloud playback at the adjusted alert time. Otherwise an
     * online camera either returns uid and alert_time to the calling player with RESULT_CANCELED
     * (when the fromPlayer extra is set) or opens a live player. An offline camera shows an error
     * toast, and an unknown device shows "device not exist".
     */
    private void jumpToCamera(long time) {
        int cloudServicesState = deviceInfo != null ? deviceInfo.getNetworkType() : 0;
        AntsLog.d("MessageAlertVideoPlayActivity", "cloudServicesState=" + cloudServicesState);
        if (deviceInfo != null) {
            if (cloudServicesState == 2) {
                time = adjustAlertTime(deviceInfo, time);
                Intent intent = new Intent(this, CloudVideoActivity.class);
                intent.putExtra("uid", deviceInfo.uid);
                intent.putExtra("chooseDeviceNickname", deviceInfo.nickName);
                intent.putExtra("CLOUD_SEEK_TIME", time);
                intent.putExtra("is_need_pin_code", true);
                AntsLog.d("MessageAlertVideoPlayActivity", "seekTime = " + time);
                startActivity(intent);
                StatisticHelper.sendStringResult(this, "EnterCloud", "UserpageCloud");
            } else {
                if (deviceInfo.online) {
                    boolean fromPlayer = getIntent().getBooleanExtra("fromPlayer", false);
                    long alertTime = adjustAlertTime(deviceInfo, time);
                    if (fromPlayer) {
                        Intent intent = new Intent();
                        intent.putExtra("uid", deviceInfo.uid);
                        intent.putExtra("alert_time", alertTime);
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    } else {
                        AntsLog.d("MessageAlertVideoPlayActivity", "Jump  to camera:"
                                + getDeviceUid() + ", at time:" + TimeUtil.formatToNormalStyle(time));
                        Intent intent;
                        // Special models and H.265 devices use CameraPlayerV2Activity; all others
                        // use CameraPlayerActivity.
                        if (deviceInfo.isSpecialModel() || deviceInfo.isH265()) {
                            intent = new Intent(this, CameraPlayerV2Activity.class);
                        } else {
                            intent = new Intent(this, CameraPlayerActivity.class);
                        }
                        intent.putExtra("uid", deviceInfo.uid);
                        intent.putExtra("alert_time", alertTime);
                        startActivity(intent);
                    }
                } else {
                    AntsLog.d("MessageAlertVideoPlayActivity", "device is offline");
                    getDialogHelper().showErrorToast(R.string.camera_not_connection);
                }
            }
        } else {
            getDialogHelper().showToast(R.string.device_not_exist);
        }
    }

    /**
     * Moves the alert time earlier by 3000 for the Htwo1 model and by 6000 for the V1 model, and
     * leaves other models unchanged. For example, 90000 becomes 87000 or 84000. A null device or a
     * non-positive time gives 0.
     */
    private long adjustAlertTime(DeviceInfo device, long time) {
        if (device != null && time > 0) {
            if (device.isModelHtwo1()) {
                time -= 3 * 1000;
            } else if (device.isModelV1()) {
                time -= 6 * 1000;
            }
        } else {
            time = 0;
        }
        return time;
    }

    /**
     * Pauses the clip while the dialog is open. Confirm calls onDialogNegative; cancel resumes
     * playback only if the clip had not already ended.
     */
    protected void confirmWithDialog(int resId) {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        getDialogHelper().showConfirmDialog(resId, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                onDialogNegative();
            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {
                if (!videoView.isPlaying() && !playbackEnded) {
                    videoView.start();
                }
            }
        });
    }

    private ViewGroup videoControlLayout;

    /**
     * Each run reads the duration until it is positive, which also sets the bar maximum and total
     * label (15400 ms gives max 15 and "00:15"). It then advances currentTime, reposts itself
     * after 100 ms, and sets the bar to whole seconds.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (totalLength <= 0) {
                totalLength = (int) videoView.getDuration();
                seekBar.setMax(totalLength / 1000);
                totalTimeView.setText(formatTime(totalLength / 1000));
            }
            if (videoView.getCurrentPosition() >= currentTime) {
                currentTime = videoView.getCurrentPosition();
            }
            int seconds = currentTime / 1000;
            handler.postDelayed(progressUpdater, 100);
            seekBar.setProgress(seconds);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.albumPlay:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    if (videoView.getCurrentPosition() >= currentTime) {
                        currentTime = videoView.getCurrentPosition();
                    }
                    handler.removeCallbacks(progressUpdater);
                    playButton.setImageResource(R.drawable.video_play);
                } else {
                    playbackEnded = false;
                    completeView.setVisibility(View.INVISIBLE);
                    // After completion currentTime equals totalLength, so it is reset to 0 and
                    // progress tracking starts over with the replay.
                    if (currentTime == totalLength) {
                        currentTime = 0;
                    }
                    videoView.start();
                    handler.post(progressUpdater);
                    playButton.setImageResource(R.drawable.video_pause);
                    // Reapplies the unmuted state, including the audio request in unmute, whenever
                    // playback resumes.
                    if (!muted) {
                        unmute();
                    }
                }
                break;
            case R.id.videoView:
                toggleControlsVisibility();
                break;
            case R.id.albumFullScreen:
                if (isFullScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            // Replay always seeks to the start and restarts both playback and polling, whatever
            // the previous state.
            case R.id.tvAlertReplay:
                playbackEnded = false;
                completeView.setVisibility(View.INVISIBLE);
                currentTime = 0;
                videoView.seekTo(currentTime);
                videoView.start();
                handler.post(progressUpdater);
                playButton.setImageResource(R.drawable.video_pause);
                if (!muted) {
                    unmute();
                }
                break;
            case R.id.alertShare:
                // The current pager index is passed as is, so with a clip present index 0 is the
                // video and images start at 1.
                shareImageAt(viewPager.getCurrentItem());
                break;
            case R.id.alertSave:
                saveImageAt(viewPager.getCurrentItem());
                break;
            case R.id.tvAlertFullVideo:
                jumpToCamera(getAlertTime());
                break;
            case R.id.alertEdit:
                // Clips shorter than 3000 ms are refused by the clipper.
                if (MediaUtil.getVideoDuration(videoPath) < 3 * 1000) {
                    getDialogHelper().showToast(R.string.video_clip_too_short);
                } else {
                    // Reuses this screen's own intent, so all its extras are carried to
                    // VideoClipActivity along with the new videoInfo.
                    Intent intent = getIntent();
                    VideoInfo videoInfo = new VideoInfo();
                    videoInfo.filePath = videoPath;
                    intent.putExtra("videoInfo", videoInfo);
                    intent.setClass(this, VideoClipActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.alertSos:
                openActivity(OneKeyAlarmActivity.class);
                break;
            case R.id.alertVoice:
                toggleMute();
                break;
            case R.id.ivAdClose:
                // Looks the device up again by uid rather than using deviceInfo, then hides the
                // bar.
                AdAlertManager.getInstance().disableAlert(DevicesManager.getInstance().findDeviceByDeviceId(getDeviceUid()));
                adLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.rlAd:
                StatisticHelper.onClick(this, StatisticHelper.ClickEvent.ALERT_AD_BAR);
                break;
            case R.id.btUnderstandProduct:
                AdsInfo adsInfo = AdsManager.getInstance().getFloatingAd();
                // Opens the ad link only when the ad is valid and has a non-empty URL.
                if (adsInfo != null && !TextUtils.isEmpty(adsInfo.adsUrl) && adsInfo.isValid()) {
                    AdsManager.handleUrl(this, adsInfo.adsUrl);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Highlights the dot whose index equals the page position, but only when images exist. Landing
     * on the clip page resumes playback, polling and the voice control. Any other page pauses the
     * clip, saves its furthest position and disables the voice button.
     */
    @Override
    public void onPageSelected(int position) {
        AntsLog.d("MessageAlertVideoPlayActivity", "onPageSelected is called, position=" + position);
        if (imagePaths != null && imagePaths.size() > 0) {
            for (int i = 0; i < navigationDots.size(); i++) {
                if (i == position) {
                    navigationDots.get(i).setImageResource(R.drawable.alert_navigation_dot_highlight);
                } else {
                    navigationDots.get(i).setImageResource(R.drawable.alert_navigation_dot_normal);
                }
            }
        }
        if (videoView != null && progressLayout != null) {
            if (position == 0 && !TextUtils.isEmpty(videoPath)) {
                marginTopView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                completeView.setVisibility(View.INVISIBLE);
                videoView.start();
                handler.post(progressUpdater);
                playButton.setImageResource(R.drawable.video_pause);
                setVoiceButtonEnabled(true);
                if (!muted) {
                    unmute();
                }
            } else {
                setVoiceButtonEnabled(false);
                marginTopView.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                videoView.pause();
                if (videoView.getCurrentPosition() >= currentTime) {
                    currentTime = videoView.getCurrentPosition();
                }
                playButton.setImageResource(R.drawable.video_play);
                handler.removeCallbacks(progressUpdater);
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * The delete item added in onCreate is routed to the subclass through deleteAlert.
     */
    @Override
    public void onMenuItemClick(View view) {
        super.onMenuItemClick(view);
        switch (view.getId()) {
            case R.id.delete:
                deleteAlert();
                break;
            default:
                break;
        }
    }


    /**
     * Used in onCreate to find the device and camera, and again when the ad bar is closed.
     */
    protected abstract String getDeviceUid();

    /**
     * Called once from onCreate, before the pager and player are set up.
     */
    protected abstract void initData();

    protected abstract void saveImageAt(int position);

    protected abstract void shareImageAt(int position);

    protected abstract void deleteAlert();

    /**
     * Source time for the "full video" jump; jumpToCamera adjusts it per model before passing it
     * on.
     */
    protected abstract long getAlertTime();

    /**
     * Called when the user confirms a dialog opened through confirmWithDialog.
     */
    protected abstract void onDialogNegative();
}
