/*
 * Plays one local video, described by the VideoInfo parcel in the launching intent, with a seek
 * bar, play/pause, mute, orientation-driven full screen, delete and share. onCreate wires the
 * views and listeners, onResume calls startPlayback to load the path and start the progress loop,
 * onPause stores the resume point and onStop removes the loop. The seek-bar panel is a separately
 * inflated view that enterFullScreen and exitFullScreen move between the video container in
 * landscape and the control layout in portrait. The methods share playPosition and totalDuration
 * in milliseconds, plus the muted, fullScreen and controlsHidden flags. Timelapse videos are
 * shared by uploading them through CloudApi and showing the returned link in the ShareManager
 * dialog, with the link cached in TimelapsedVideoDbManager; other videos go out through an
 * ACTION_SEND intent.
 */
package com.dorvania.yicamera.activity.album;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.base.ShareManager;
import com.dorvania.yicamera.bean.ShareInfo;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.bean.gson.UploadBean;
import com.dorvania.yicamera.ads.GalleryDbManager;
import com.dorvania.yicamera.ads.TimelapsedVideoDbManager;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.LoadingDialogFragment;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.MediaUtil;
import com.dorvania.yicamera.util.UriUtil;
import com.dorvania.yicamera.view.media.IjkVideoView;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayActivity extends SimpleBarRootActivity implements View.OnClickListener {
    private IjkVideoView videoView;
    private ImageView playButton;
    private ImageView muteButton;
    private ImageView shareButton;
    private ImageView fullScreenButton;
    private ImageView editButton;
    /**
     * True while the landscape layout is applied; toggleControls does nothing unless it is set.
     */
    private boolean fullScreen;
    /**
     * While true, the next tap on the video slides the panel down by its height, and while false
     * the next tap slides it back to 0. enterFullScreen sets it to true and exitFullScreen to
     * false.
     */
    private boolean controlsHidden;
    private SeekBar progressBar;
    private TextView playTimeView;
    private TextView totalTimeView;
    private View alertLayout;
    private View videoContainer;
    private ViewGroup controlLayout;
    private View progressPanel;

    /**
     * Both values are in milliseconds, while the seek bar counts whole seconds.
     */
    private int totalDuration = 0;
    private int playPosition = 0;
    private boolean autoStart = false;
    /**
     * Starts true, so the first PreparedListener call mutes the player.
     */
    private boolean muted = true;
    private boolean timelapseMode;
    private VideoInfo videoInfo;

    /**
     * Created during construction on the main thread, so progressUpdater runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself every 100 ms until something calls removeCallbacks, and turns milliseconds
     * into whole seconds, e.g. 12345 ms becomes 12. Setting the progress fires
     * SeekBarListener.onProgressChanged, which refreshes the play-time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int msec = videoView.getCurrentPosition();
            final int position = msec / 1000;
            handler.postDelayed(progressUpdater, 100);
            progressBar.setProgress(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once by PreparedListener, so only the first preparation after creation starts
        // playback by itself.
        autoStart = true;
        useBarLayout = false;
        setContentView(R.layout.activity_video_play);
        addImageMenuItem(R.id.delete, R.drawable.album_video_delete);
        setNavigationIconResource(R.drawable.ic_back_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setToolbarColor(getResources().getColor(R.color.activity_title_bar_text_color));
        // Inflated without a parent so that the full-screen methods can attach it to whichever
        // container fits the orientation.
        progressPanel = getLayoutInflater().inflate(R.layout.video_progress, null);
        // Must run before showVideoKind and startPlayback, because both dereference videoInfo.
        readIntent(getIntent());
        videoContainer = findView(R.id.videoRelative);
        alertLayout = findView(R.id.alertControllLayout);
        controlLayout = (ViewGroup) findView(R.id.videoControllLayout);

        progressBar = (SeekBar) progressPanel.findViewById(R.id.videoSeekBar);
        playTimeView = (TextView) progressPanel.findViewById(R.id.videoPlayTime);
        totalTimeView = (TextView) progressPanel.findViewById(R.id.videoTotalTime);
        fullScreenButton = (ImageView) progressPanel.findViewById(R.id.albumFullScreen);
        playButton = (ImageView) progressPanel.findViewById(R.id.albumPlay);
        muteButton = (ImageView) findView(R.id.albumMute);
        shareButton = (ImageView) findView(R.id.albumShare);
        editButton = (ImageView) findView(R.id.albumEdit);
        videoView = (IjkVideoView) findView(R.id.videoView);

        // The initial layout follows the current orientation, making the same choice as
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
        setTitleTextColor(getResources().getColor(R.color.white));
        showVideoKind();
        muteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        videoView.setOnCompletionListener(new CompletionListener());
        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnPreparedListener(new PreparedListener());
        progressBar.setOnSeekBarChangeListener(new SeekBarListener());
        ShareManager.getInstance().init(getApplicationContext());
    }

    /** A timelapse video gets its title and the edit button; any other video the album title. */
    private void showVideoKind() {
        if ("timelapsed".equals(videoInfo.extra)) {
            timelapseMode = true;
            setTitle(R.string.timelapsed_title);
            editButton.setVisibility(View.VISIBLE);
        } else {
            timelapseMode = false;
            setTitle(getResources().getString(R.string.album_video));
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the parcel under the key that start2 and the edit branch of onClick use.
     */
    private void readIntent(Intent data) {
        videoInfo = data.getParcelableExtra("videoInfo");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AntsLog.D("onNewIntent");
        readIntent(intent);
        showVideoKind();
        // A new video restarts from zero; its path is loaded by startPlayback when onResume
        // follows.
        playPosition = 0;
        videoView.seekTo(playPosition);
        progressBar.setProgress(playPosition);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an instance already on top receives onNewIntent instead of a
     * new activity being created.
     */
    public static void start2(Activity activity, VideoInfo videoInfo) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("videoInfo", videoInfo);
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPlayback();
    }

    /**
     * Runs on every resume and reloads the path, then seeks to playPosition, so playback continues
     * from the point onPause stored.
     */
    private void startPlayback() {
        videoView.a(true);
        MediaUtil.applyCodecMode(this, videoInfo.filePath);
        totalDuration = videoInfo.duration;
        // The bar maximum is in seconds, e.g. 95500 ms gives 95 and the label "01:35".
        progressBar.setMax(totalDuration / 1000);
        totalTimeView.setText(formatTime(totalDuration / 1000));
        videoView.setVideoPath(videoInfo.filePath);
        videoView.requestFocus();
        handler.post(progressUpdater);
        // If the view is not playing, this starts it, posts the updater again and shows the pause
        // icon.
        togglePlayPause();
        videoView.seekTo(playPosition);
        AntsLog.d("VideoPlayActivity", "onCreate mVideoDuration = " + totalDuration);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
            // Keeps the larger of the stored and current positions, so a smaller reading never
            // moves the resume point backwards.
            if (videoView.getCurrentPosition() >= playPosition) {
                playPosition = videoView.getCurrentPosition();
            }
            playButton.setImageResource(R.drawable.video_play);
            handler.removeCallbacks(progressUpdater);
        }
        AntsLog.d("VideoPlayActivity", "onPause mCurrentDuration = " + playPosition);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(progressUpdater);
        videoView.a();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.a(true);
    }

    @Override
    public void onBackPressed() {
        // In landscape, the first back press only requests portrait, and the resulting
        // configuration change restores the portrait layout. A second press then leaves.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While the keyguard restricts input, the layout is left as it is.
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode();
        if (!flag) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                enterFullScreen();
            } else {
                exitFullScreen();
            }
        }
    }

    /**
     * Sizes the video to 16:9 across the long side and centres it vertically, e.g. a screenHeight
     * of 1920 and a screenWidth of 1200 give a height of 1080 and a top margin of 60.
     */
    private void enterFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBaseBackgroundResource(R.color.black);
        fullScreen = true;
        controlsHidden = true;
        setToolbarVisible(true);
        fullScreenButton.setImageResource(R.drawable.album_video_fullscreen2);
        alertLayout.setVisibility(View.GONE);
        int width = DensityUtil.screenHeight;// long side of the screen
        int height = width * 9 / 16;
        int top = (DensityUtil.screenWidth - height) / 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.topMargin = top;
        videoContainer.setLayoutParams(layoutParams);
        // A view can have only one parent, and addView throws if the panel is still attached, so
        // it is detached first.
        if (progressPanel != null && progressPanel.getParent() != null) {
            ((ViewGroup)progressPanel.getParent()).removeView(progressPanel);
        }
        progressPanel.setBackgroundResource(R.color.black30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Overlays the panel on the bottom edge of the video.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ((ViewGroup)videoContainer).addView(progressPanel, params);
    }

    private void exitFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBaseBackgroundResource(R.color.activity_title_bar_text_color);
        fullScreen = false;
        controlsHidden = false;
        setToolbarVisible(false);
        fullScreenButton.setImageResource(R.drawable.album_video_fullscreen);
        alertLayout.setVisibility(View.VISIBLE);
        // In portrait the height is 9/16 of the screen width, with integer division, e.g. 1080
        // gives 607, and the container sits 100 dp from the top.
        int height = DensityUtil.screenWidth * 9 / 16;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.topMargin = DensityUtil.dip2px(100.0F);
        videoContainer.setLayoutParams(layoutParams);
        if (progressPanel != null && progressPanel.getParent() != null) {
            ((ViewGroup)progressPanel.getParent()).removeView(progressPanel);
        }
        // Clears any slide-out offset left by toggleControls so the panel is visible in portrait.
        progressPanel.setTranslationY(0);
        progressPanel.setBackgroundResource(R.color.transparent);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the panel under the video container inside controlLayout.
        params.addRule(RelativeLayout.BELOW, videoContainer.getId());
        controlLayout.addView(progressPanel, params);
    }

    /**
     * If the screen is landscape, slide out/ in the control display bar
     */
    private void toggleControls() {
        if (fullScreen) {
            if (controlsHidden) {
                // Slides the panel out by its own height over 500 ms; sliding it back takes 300
                // ms.
                progressPanel.animate().setStartDelay(0).translationY(progressPanel.getHeight()).setInterpolator(new DecelerateInterpolator(3)).setDuration(500).start();
            } else {
                progressPanel.animate().setStartDelay(0).translationY(0).setInterpolator(new DecelerateInterpolator(3)).setDuration(300).start();
            }
            controlsHidden = !controlsHidden;
        }
    }

    /**
     * format time
     */
    private String formatTime(long secTime) {
        String timeStr;
        long hour;
        long minute;
        long second;
        // Example: 3725 s gives 62 minutes, hour 1, second 5 and minute 2, so "01:02:05"; 75 s has
        // no hour and gives "01:15".
        minute = secTime / 60;
        hour = minute / 60;
        second = secTime % 60;
        minute = minute % 60;
        if (hour > 0) {
            timeStr = String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            timeStr = String.format("%02d:%02d", minute, second);
        }
        return timeStr;
    }

    /**
     * Asks for confirmation first; cancelling changes nothing.
     */
    private void deleteVideo() {
        String msg = getString(R.string.album_delete_video);
        getHelper().showConfirmDialog(msg, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialogFragment) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment dialogFragment) {
                // On confirmation the file is deleted if present, the path is removed from the
                // gallery and the video from AlbumUtil's list, and then the activity finishes.
                File file = new File(videoInfo.filePath);
                if (file.exists()) {
                    file.delete();
                }
                AlbumUtil.getInstance().removeFromGallery(getApplicationContext(), videoInfo.filePath);
                AlbumUtil.getInstance().getVideos().remove(videoInfo);
                finish();
                getHelper().showToast(R.string.album_delete_success);
            }
        });
    }

    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.delete:
                deleteVideo();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.albumMute:
                // Flips between mute and unmute based on the muted flag.
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
                break;
            case R.id.albumFullScreen:
                // Only requests the orientation; the layout switch happens in
                // onConfigurationChanged.
                if (fullScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case R.id.albumShare:
                if (timelapseMode) {
                    uploadAndShare(videoInfo.filePath);
                } else {
                    shareFile(videoInfo.filePath);
                }
                break;
            case R.id.albumPlay:
                togglePlayPause();
                break;
            case R.id.albumEdit:
                // Clips need at least 3000 ms. This activity's own intent is reused, retargeted at
                // VideoClipActivity with the current videoInfo.
                if (videoInfo.duration >= 3 * 1000) {
                    intent = getIntent();
                    intent.putExtra("videoInfo", videoInfo);
                    intent.setClass(this, VideoClipActivity.class);
                    startActivity(intent);
                } else {
                    getHelper().showToast(R.string.video_clip_too_short);
                }
                break;
            case R.id.videoView:
                toggleControls();
                break;
        }
    }

    /**
     * Pausing keeps the larger position and stops the updater. Starting resets the resume point
     * and posts the updater again.
     */
    private void togglePlayPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            if (videoView.getCurrentPosition() >= playPosition) {
                playPosition = videoView.getCurrentPosition();
            }
            handler.removeCallbacks(progressUpdater);
            playButton.setImageResource(R.drawable.video_play);
        } else {
            // CompletionListener sets playPosition to totalDuration, so after a finished run the
            // stored resume point returns to 0.
            if (playPosition == totalDuration) {
                playPosition = 0;
            }
            videoView.start();
            handler.post(progressUpdater);
            playButton.setImageResource(R.drawable.video_pause);
            // Calling unmute again on start repeats its media-volume check.
            if (!muted) {
                unmute();
            }
        }
    }

    private void uploadAndShare(final String filePath) {
        // An empty path does nothing.
        if (TextUtils.isEmpty(filePath)) return;
        ShareInfo shareInfo = TimelapsedVideoDbManager.getInstance().getByLocalPath(filePath);
        // A stored, valid ShareInfo reuses its link; otherwise the file is uploaded behind a
        // loading dialog.
        if (shareInfo == null || !shareInfo.isValid()) {
            final LoadingDialogFragment dialog = LoadingDialogFragment.newInstance(getString(R.string.timelapsed_upload_msg));
            dialog.showDialog(getSupportFragmentManager());
            CloudApi.uploadFile(filePath, "video/mp4", new CloudApi.ResultCallback<UploadBean>() {
                @Override
                public void onProgress(int progress) {
                    AntsLog.d("VideoPlayActivity", " onProgress " + progress);
                }

                @Override
                public void onSuccess(UploadBean uploadBean) {
                    AntsLog.d("VideoPlayActivity", " onComplete ");
                    dialog.dismiss();
                    // Stores the upload result under the local path, so the next share of this
                    // file skips the upload.
                    ShareInfo shareInfo = ShareInfo.create(filePath, uploadBean);
                    TimelapsedVideoDbManager.getInstance().insert(shareInfo);
                    shareToPlatforms(uploadBean.videoShareUrl);
                }

                @Override
                public void onError(Exception e) {
                    AntsLog.d("VideoPlayActivity", " onFailure " + e.getMessage());
                    // On failure a toast is shown and the dialog closed, with nothing stored.
                    getHelper().showToast(R.string.timelapsed_upload_msg_failed);
                    dialog.dismiss();
                }
            });
        } else {
            shareToPlatforms(shareInfo.videoShareUrl);
        }
    }

    private void shareToPlatforms(String url) {
        // Skips sharing when the link is empty or the activity is not in the foreground, as can
        // happen when the upload finishes after the user has left.
        if (TextUtils.isEmpty(url) || !isForeground) return;
        ShareManager.ShareContent shareContent = new ShareManager.ShareContent();
        shareContent.setUrl(url);
        shareContent.setTitle(getString(R.string.timelapsed_share_title));
        shareContent.setText(getString(R.string.timelapsed_share_des));
        // Every share uses the launcher share icon as its image, with fixed title and description
        // strings.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_share);
        shareContent.setImage(bmp);
        ShareManager.getInstance().showShareDialog(this, shareContent, new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                getHelper().showToast(R.string.share_success);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                getHelper().showToast(R.string.live_pgc_share_retry);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                getHelper().showToast(R.string.share_cancel);
            }
        });
    }

    private void shareFile(String videoFilePath) {
        Uri uri = UriUtil.getUriForFile(this, new File(videoFilePath));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        startActivity(shareIntent);
    }

    private void unmute() {
        // The media volume check runs before the player is unmuted.
        getHelper().checkMediaVolume(this, true);
        videoView.setMute(false);
        muteButton.setImageResource(R.drawable.alert_switch_voice_on_nor);
        muted = false;
    }

    private void mute() {
        videoView.setMute(true);
        muteButton.setImageResource(R.drawable.alert_switch_voice_off);
        muted = true;
    }

    /**
     * At the end of playback the updater stops and the play icon returns, and the same path is set
     * again so a later start can replay the video.
     */
    private final class CompletionListener implements IMediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            playButton.setImageResource(R.drawable.video_play);
            handler.removeCallbacks(progressUpdater);
            // With a zero duration, the position and bar are left as they were.
            if (totalDuration > 0) {
                playPosition = totalDuration;
                progressBar.setProgress(totalDuration / 1000);
            }
            AntsLog.d("VideoPlayActivity", "video play completion mVideoTotalLength : " + totalDuration);
            videoView.a();
            videoView.setVideoPath(videoInfo.filePath);
        }
    }

    private final class ErrorListener implements IMediaPlayer.OnErrorListener {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // Shows the invalid-video message by default. If the path is non-empty but the file is
            // gone, it shows the deleted message and removes that path's row from the gallery
            // video table. Confirming the dialog finishes the activity.
            int strId = R.string.video_is_invalid;
            if (!TextUtils.isEmpty(videoInfo.filePath) && !new File(videoInfo.filePath).exists()) {
                strId = R.string.cloud_video_download_video_deleted;
                GalleryDbManager.getInstance().getVideoDao();
                GalleryDbManager.getInstance().getVideoDao().deleteBy("video_file_path", videoInfo.filePath);
            }
            getHelper().showAlertDialog(strId, new SimpleDialogCallback() {
                @Override
                public void onCancel(SimpleDialogFragment dialogFragment) {
                }

                @Override
                public void onConfirm(SimpleDialogFragment dialogFragment) {
                    VideoPlayActivity.this.finish();
                }
            });
            return true;
        }
    }

    private final class PreparedListener implements IMediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            if (autoStart) {
                autoStart = false;
                videoView.start();
                playButton.setImageResource(R.drawable.video_pause);
            }
            // Applies the current mute state to each newly prepared player.
            if (muted) {
                mute();
            } else {
                unmute();
            }
        }
    }

    private final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label follows the bar, whether the user drags it or progressUpdater sets it.
            playTimeView.setText(formatTime(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the updater while the user drags, so it does not move the thumb under their
            // finger.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Converts seconds to milliseconds, e.g. 42 gives 42000. If the video is paused, only
            // the resume point changes and the updater stays stopped.
            playPosition = seekBar.getProgress() * 1000;
            videoView.seekTo(playPosition);
            if (videoView.isPlaying()) {
                videoView.start();
                handler.post(progressUpdater);
            }
        }
    }
}
