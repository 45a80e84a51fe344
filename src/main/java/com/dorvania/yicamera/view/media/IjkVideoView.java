/*
 * Plays one local path at a time through a MediaPlayer that is created for each path and freed
 * when the next path is set or on release. Two fields drive it. currentState tracks where the
 * MediaPlayer is, and targetState holds what the caller last asked for, so a start or seekTo that
 * arrives during preparation is kept and replayed by the prepared callback. The surface callback
 * and openVideo both attach the display, and whichever runs second does the attaching, so layout
 * and setVideoPath may come in either order. Each MediaPlayer callback is passed on to the
 * IMediaPlayer listeners with the player wrapper in place of the MediaPlayer.
 */
package com.dorvania.yicamera.view.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video view that the album and alert players drive: it plays a file path with
 * android.media.MediaPlayer on its surface and reports prepared, completion, error and seek
 * completion through the ijkplayer IMediaPlayer listeners. Like a VideoView, start and seekTo asked
 * for before the player is prepared are carried out once it is.
 */
public class IjkVideoView extends FrameLayout {

    /**
     * These follow MediaPlayer's own life cycle; isInPlaybackState treats only IDLE, PREPARING and
     * ERROR as not playable.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private final SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private String path;
    /**
     * targetState is written by start, pause, completion, error, a failed open and the release
     * methods; currentState is written by the callbacks and by the calls that act on the player.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * A seek asked for before preparation, in milliseconds; 0 means none, so a seekTo(0) during
     * preparation leaves nothing to do later.
     */
    private int seekWhenPrepared;
    /**
     * Kept across players: each new MediaPlayer receives it in onPrepared through applyVolume.
     */
    private boolean muted;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

    /** What the listeners are handed: the player seen through the IMediaPlayer interface. */
    private final IMediaPlayer player = new IMediaPlayer() {
        @Override
        public long getCurrentPosition() {
            // Forwards to the view, so listeners get 0 and -1 outside a playback state, just as
            // direct callers do.
            return IjkVideoView.this.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return IjkVideoView.this.getDuration();
        }
    };

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Kept for openVideo, which attaches any player created after this point; a player
                // created earlier is attached here.
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Detaching keeps the player from drawing to a surface that is gone; currentState
                // and targetState are left as they are.
                surfaceHolder = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        setFocusable(true);
    }

    public void setVideoPath(String path) {
        this.path = path;
        // Cleared so that a seek kept for the previous path is not applied to this one.
        seekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        if (path == null) {
            return;
        }
        // Keeps the target state, so a start asked for before this path still happens.
        a(false);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                currentState = STATE_PREPARED;
                // Applies a mute that was set while the player was preparing.
                applyVolume();
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(player);
                }
                // The seek runs before start, so playback begins at the kept position. seekTo now
                // sees a playable state and clears the field. Example: seekTo(5000) during
                // preparation stores 5000, and here the player seeks to 5000 ms.
                if (seekWhenPrepared != 0) {
                    seekTo(seekWhenPrepared);
                }
                // This is the call that makes an early start() take effect, because at that time
                // start only recorded the target.
                if (targetState == STATE_PLAYING) {
                    start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // targetState becomes COMPLETED as well, so the next setVideoPath does not start
                // playing by itself.
                currentState = STATE_COMPLETED;
                targetState = STATE_COMPLETED;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(player);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // With targetState at ERROR, a later path is not started automatically. The return
                // value is the listener's answer, and false when no listener is set.
                currentState = STATE_ERROR;
                targetState = STATE_ERROR;
                return onErrorListener != null && onErrorListener.onError(player, what, extra);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(player);
                }
            }
        });
        // prepareAsync returns at once and onPrepared follows later; until then the state is
        // PREPARING.
        try {
            mediaPlayer.setDataSource(path);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (Exception e) {
            // setDataSource or prepareAsync can throw, for example on a missing file. The failure
            // reaches the error listener as MEDIA_ERROR_UNKNOWN with extra 0, and the MediaPlayer
            // stays assigned until a or release frees it.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * PREPARED, PLAYING, PAUSED and COMPLETED are the states in which the player is asked to
     * start, seek or report position.
     */
    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    public void start() {
        // Outside a playback state only the target is recorded; onPrepared calls start again once
        // the player is ready.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // The isPlaying guard means a completed or already paused player keeps its currentState,
        // while the target still becomes PAUSED.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** The length in milliseconds, or -1 until the player is prepared. */
    public int getDuration() {
        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    public void setMute(boolean mute) {
        muted = mute;
        applyVolume();
    }

    private void applyVolume() {
        // PREPARING is let through here, unlike in isInPlaybackState; onPrepared applies the
        // volume once more in any case.
        if (mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE) {
            // Mute is volume 0 on both channels, and unmute is always full volume 1.0 rather than
            // an earlier level.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Stops playback and frees the player; nothing plays until a path is set again. */
    public void a() {
        if (mediaPlayer != null) {
            // stop is called only from playback states; release follows in every case.
            if (isInPlaybackState()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            // Both states return to IDLE, so an earlier start is not replayed. With no player,
            // both states are left unchanged.
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /** Frees the player; with clearTargetState a start asked for earlier is forgotten too. */
    public void a(boolean clearTargetState) {
        if (mediaPlayer != null) {
            // Unlike a(), this resets instead of stopping before the release. currentState goes to
            // IDLE, so isInPlaybackState is false for every later call.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
        }
        // Cleared even when no player exists, so a(true) also cancels a start that was asked for
        // before any path was set.
        if (clearTargetState) {
            targetState = STATE_IDLE;
        }
    }

    /** Frees the player for good, as the screen closes. */
    public void release() {
        a(true);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }
}
