/*
 * Puts a player above whatever layout a subclass passes to setContentView and ties playback to the
 * activity lifecycle. The path comes from videoInfo, which is read in onCreate, so a subclass must
 * call super.onCreate before setContentView. The prepared flag links the two ways playback can
 * start: onPrepared starts it if the screen is active, and onResume starts it only after
 * preparation has finished. onPause pauses and records the position, and onDestroy releases the
 * player.
 */
package com.dorvania.yicamera.activity.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.ActivityHelper;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.view.media.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video editing screen: plays the video of extra "videoInfo" in a 16:9 player above the layout
 * the screen sets. Playback starts once prepared and follows resume and pause through
 * onResumeVideo and onPauseVideo.
 */
public class BaseVideoPlayerActivity extends SimpleBarRootActivity implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnSeekCompleteListener {
    protected IjkVideoView videoView;
    protected VideoInfo videoInfo;
    /** Playback position kept by the screens (ms). */
    protected int startPosition;
    /** Last position of the video, its duration once prepared (ms). */
    protected int lastPosition;
    private boolean prepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoInfo = getIntent().getParcelableExtra("videoInfo");
    }

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        videoView = new IjkVideoView(this);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The height is 9/16 of the screen width in integer pixels; for example, a width of 1080
        // gives 607.
        container.addView(videoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16));
        // Zero height with weight 1 lets the subclass layout take all the space below the player.
        container.addView(LayoutInflater.from(this).inflate(layoutResID, container, false),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(container);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnSeekCompleteListener(this);
        // Without the videoInfo extra the player is given no path to play.
        if (videoInfo != null) {
            videoView.setVideoPath(videoInfo.filePath);
        }
    }

    public ActivityHelper getUiHelper() {
        return getHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before preparation there is nothing to start, so onPrepared starts playback instead.
        if (prepared) {
            onResumeVideo();
        }
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            onPauseVideo();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.release();
        }
        super.onDestroy();
    }

    protected void onResumeVideo() {
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }

    protected void onPauseVideo() {
        if (videoView.isPlaying()) {
            videoView.pause();
            // Only a playing video records its position; pausing a video that is already paused
            // leaves startPosition as it was.
            startPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        prepared = true;
        // isActive comes from the base class, so a video prepared while the screen is not active
        // waits for onResume.
        if (isActive) {
            onResumeVideo();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        getHelper().showToast(R.string.video_is_invalid);
        // Returning true marks the error as handled once the toast is shown.
        return true;
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
    }
}
