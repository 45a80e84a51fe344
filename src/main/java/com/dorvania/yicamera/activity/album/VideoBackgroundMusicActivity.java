/*
 * Lets the user preview a clipped video with one of three bundled tracks, a picked audio file or
 * no music, then writes the result into the DCIM folder. A radio choice sets audioResId, audioPath
 * and muted. startPlayback then restarts the video from zero and plays the track through a looping
 * MediaPlayer, and each video completion restarts both together. On Next, bindVideoListeners
 * builds a chain of FFmpeg commands that loops the audio to the video's length, muxes it in and
 * fades it out. saveVideoToGallery then copies the output, registers it with the media scanner and
 * opens it in VideoPlayActivity; without music the input video is copied unchanged.
 */
package com.dorvania.yicamera.activity.album;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.message.TimelapsedAlertVideoPlayActivity;
import com.dorvania.yicamera.base.ActivityStack;
import com.dorvania.yicamera.bean.AudioInfo;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.MediaUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.ffmpeg.FFmpegCmd;
import com.syvolin.ffmpeg.FFmpegManager;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoBackgroundMusicActivity extends BaseVideoPlayerActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "VideoBackgroundMusicActivity";
    /**
     * Preview player for the chosen track; stopPlayback releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Path of a user-picked audio file, taken from AudioInfo.fileName; null for the bundled tracks
     * and for "none".
     */
    private String audioPath;
    /**
     * Raw resource id of a bundled track, or -1 when none is chosen; if this and audioPath were
     * both set, the resource would win in startPlayback and bindVideoListeners.
     */
    private int audioResId = -1;
    /**
     * True when any music is selected, so the video's own sound is silenced during preview.
     */
    private boolean muted;
    private RadioGroup radioGroup;
    /**
     * Whole seconds, measured from the files at export time and used to size the audio loop and
     * the fade.
     */
    private int videoDuration, audioDuration;
    private RadioButton mineRadioButton;

    // The user select audio
    private AudioInfo selectedAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.video_bg_music_titile));
        setContentView(R.layout.activity_video_background_music);

        findView(R.id.btnNext).setOnClickListener(this);
        mineRadioButton = (RadioButton) findView(R.id.rbMusicMine);
        radioGroup = (RadioGroup) findView(R.id.rgMusicContainer);
        radioGroup.setOnCheckedChangeListener(this);

        // Touching the already checked "mine" button opens the audio picker again
        findView(R.id.rbMusicMine).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = true;
                // A press on the button while it is already checked opens the picker and consumes
                // the event, since RadioGroup fires no change for an already checked button; any
                // other touch checks it and returns false so normal handling goes on.
                if (radioGroup.getCheckedRadioButtonId() == v.getId() && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    initTitleBar();
                } else {
                    mineRadioButton.setChecked(true);
                    flag = false;
                    AntsLog.d(TAG, " onCheck");
                }
                return flag;
            }
        });
    }

    /**
     * Starts AudioSelectActivity for a result; request code 8000 is the one onActivityResult
     * checks for, where the picked AudioInfo arrives.
     */
    private void initTitleBar() {
        AntsLog.d(TAG, " onClick");
        Intent data = new Intent(VideoBackgroundMusicActivity.this, AudioSelectActivity.class);
        startActivityForResult(data, 8000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // Both the preview video and the music are stopped before the FFmpeg work, so
                // nothing keeps playing while the export runs.
                onPauseVideo();
                stopPlayback();
                bindVideoListeners();
                break;
            default:
                break;
        }
    }

    private void bindVideoListeners() {
        // Music was chosen when either a file path or a resource id is set; otherwise the else
        // branch copies the video as it is.
        if (!TextUtils.isEmpty(audioPath) || audioResId != -1) {

            String suffix = ".mp3";
            String sourcePath = audioPath;
            // A bundled track has no file path, so the raw resource is copied to an .mp3 named
            // after its id, which can then be passed to FFmpeg as a path.
            if (audioResId != -1) {
                sourcePath = FileUtils.getAudioFilePath(this, audioResId + suffix);
                FileUtils.copyRawResource(getApplicationContext(), audioResId, sourcePath);
            }

            // If the audio file is missing for any reason, the video is saved without music
            // instead of failing.
            if (!new File(sourcePath).exists()) {
                saveVideoToGallery(videoInfo.filePath);
                return;
            }

            audioDuration = (int) MediaUtil.getVideoDuration(sourcePath) / 1000;
            videoDuration = (int) (MediaUtil.getVideoDuration(videoInfo.filePath) / 1000);
            AntsLog.d(TAG, " videoDuration: " + videoDuration + " audioDuration： " + audioDuration);

            // 合并多段音频
            int audioLoopCount = audioDuration == 0 ? 0 : videoDuration / audioDuration;
            String audioAacPath = FileUtils.createTempFilePath(this, ".aac");
            // The loop count is whole video lengths per audio length: a 25 s video with a 10 s
            // track gives 2. A 40 s track gives 0, and so does a zero audio duration, which the
            // check keeps from dividing by zero; with 0 the looped .aac is never built.
            FFmpegCmd audioAppendCmd = FFmpegCmd.buildStreamLoop(sourcePath, audioAacPath,
                    audioLoopCount);
            // With no looping, the original track is muxed in directly.
            String audioInputPath = audioLoopCount != 0 ? audioAacPath : sourcePath;

            // Step 1: 音视频合并
            String muxTempPath = FileUtils.createTempFilePath(this, ".mp4");
            final String mixTempPath = FileUtils.createTempFilePath(this, ".mp4");
            FFmpegCmd muxCmd = FFmpegCmd.buildMux(videoInfo.filePath, audioInputPath, muxTempPath, true);

            // Step 2: 音频渐出
            FFmpegCmd fadeOutCmd = FFmpegCmd.buildFade(muxTempPath, mixTempPath, videoDuration - 1);

            // The fade starts one second before the video's end, at 24 s for a 25 s video. The
            // commands run in list order, each reading the previous one's output.
            List<FFmpegCmd> group = new ArrayList<>();
            group.addAll(Arrays.asList(audioAppendCmd, muxCmd, fadeOutCmd));
            // Index 0 is the loop command; it is dropped when audioLoopCount is 0, since its
            // output would go unused.
            if (audioLoopCount == 0) {
                group.remove(0);
            }

            FFmpegCmd[] cmds = new FFmpegCmd[group.size()];
            group.toArray(cmds);

            showLoading(getString(R.string.video_bg_loading_tips));
            // FFmpegManager.cancel in onPause stops this chain if the screen is left. On failure
            // the loading view is hidden here; on success saveVideoToGallery hides it after the
            // copy.
            FFmpegManager.start(new FFmpegManager.Callback2() {
                @Override
                public void onSuccess() {
                    FileUtils.deleteSiblings(mixTempPath);
                    saveVideoToGallery(mixTempPath);
                }

                @Override
                public void onFailure(int errorCode) {
                    hideLoading();
                    getUiHelper().showToast(R.string.timelapsed_generate_failed);
                }
            }, cmds);

        } else {
            // Not add audio
            showLoading(getString(R.string.video_bg_loading_tips));
            // The loading view shown just before is hidden by saveVideoToGallery when the copy is
            // done.
            saveVideoToGallery(videoInfo.filePath);
        }

    }

    /**
     * Copies path to DCIM/<timestamp>.mp4, creating the folder if needed, then tells the media
     * scanner and AlbumUtil about it. Once the thumbnail is fetched, it finishes VideoClipActivity
     * and TimelapsedAlertVideoPlayActivity through ActivityStack, opens the saved copy in
     * VideoPlayActivity and finishes itself. On a failed copy it only hides the loading view and
     * shows an error toast.
     */
    private void saveVideoToGallery(String path) {
        String dcimPath = FileUtils.getDcimDir() + "/";
        File file = new File(dcimPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String timeStamp = TimeUtil.formatFileTime(System.currentTimeMillis());
        String newPath = dcimPath + timeStamp + ".mp4";

        // Copy the file into the album folder and let the media scanner pick it up
        boolean result = FileUtils.copyFile(path, newPath);
        if (result) {
            Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaIntent.setData(Uri.fromFile(new File(newPath)));
            sendBroadcast(mediaIntent);

            AlbumUtil.getInstance().addToGallery(getApplicationContext(), newPath);

            AlbumUtil.getInstance().fetchThumbnail(newPath, true, new AlbumUtil.ThumbnailCallback() {
                @Override
                public void onResult(String path) {
                    // runOnUiThread keeps the views and activity calls on the main thread,
                    // whichever thread AlbumUtil calls back on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            getUiHelper().showToast(R.string.save_success);
                            VideoInfo videoInfo = new VideoInfo();

                            ActivityStack.getInstance().finishByClass(VideoClipActivity.class);
                            ActivityStack.getInstance().finishByClass(TimelapsedAlertVideoPlayActivity.class);

                            // The new VideoInfo describes the saved copy, not the temp file, with
                            // the duration in milliseconds as MediaUtil returns it.
                            videoInfo.filePath = newPath;
                            videoInfo.duration = (int) MediaUtil.getVideoDuration(videoInfo.filePath);
                            videoInfo.extra = MediaUtil.getMetadataString(videoInfo.filePath);
                            VideoPlayActivity.start2(VideoBackgroundMusicActivity.this, videoInfo);
                            finish();
                        }
                    });

                }
            });
        } else {
            hideLoading();
            getUiHelper().showToast(R.string.timelapsed_generate_failed);
        }

        AntsLog.d(TAG, "newPath : " + newPath);
    }

    @Override
    protected void onResumeVideo() {
        // Resuming restarts the preview from the video's start together with the selected track.
        startPlayback(audioPath, audioResId);
    }

    /**
     * Applies the mute flag, starts the video if needed and seeks it to 0, so each restart begins
     * the video in step with a freshly started track.
     */
    private void setupLayout() {
        videoView.setMute(muted);

        if (!videoView.isPlaying()) {
            videoView.start();
        }

        videoView.seekTo(0);
    }

    @Override
    protected void onPauseVideo() {
        // The position is stored in startPosition only when a pause actually happened.
        if (videoView.isPlaying()) {
            videoView.pause();
            startPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Each time the video finishes, the track is recreated and the video sought to 0, so both
        // restart together; the MediaPlayer's own looping covers a track shorter than the video.
        super.onCompletion(mp);

        // Looping play audio
        startPlayback(audioPath, audioResId);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        super.onPrepared(mp);
        // Re-applies the mute flag once the video is prepared, so the current choice holds for the
        // new playback.
        videoView.setMute(muted);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        return super.onError(mp, what, extra);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        AntsLog.d(TAG, " onCheckedChanged");
        // Each bundled track and the own-file option mute the video, while "none" unmutes it.
        // Every case resets both fields, so at most one audio source is set.
        switch (checkedId) {
            case R.id.rbMusicNone:
                audioResId = -1;
                audioPath = null;
                muted = false;
                break;

            case R.id.rbMusicAfternoon:
                audioResId = R.raw.audio_innervation;
                audioPath = null;
                muted = true;
                break;

            case R.id.rbMusicFlower:
                audioResId = R.raw.audio_lively;
                audioPath = null;
                muted = true;
                break;

            case R.id.rbMusicGame:
                audioResId = R.raw.audio_leisurely;
                audioPath = null;
                muted = true;
                break;
            case R.id.rbMusicMine:
                audioResId = -1;
                // Uses the previously picked file if there is one.
                audioPath = null == selectedAudio ? null : selectedAudio.fileName;
                muted = true;
                break;
            default:
                break;
        }

        // With no file picked yet, choosing "mine" opens the picker and playback starts from
        // onActivityResult; every other choice restarts the preview right away.
        if (checkedId == R.id.rbMusicMine && selectedAudio == null) {
            initTitleBar();
        } else {
            startPlayback(audioPath, audioResId);
        }
    }

    /**
     * Restarts the video, then plays the resource if one is set, else the file path, else stops
     * any music.
     */
    private void startPlayback(String audioPath, int audioResId) {
        setupLayout();

        if (audioResId != -1) {
            preparePlayer(null, audioResId);
        } else if (!TextUtils.isEmpty(audioPath)) {
            preparePlayer(audioPath, -1);
        } else {
            stopPlayback();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the previous selection in place.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 8000) {
            // The AudioInfo arrives in the "extra" parcelable; an empty fileName is treated like a
            // cancel.
            AudioInfo audio = data.getParcelableExtra("extra");
            if (null == audio || TextUtils.isEmpty(audio.fileName)) {
                return;
            }

            selectedAudio = audio;
            audioPath = selectedAudio.fileName;
            audioResId = -1;
            muted = true;

            // The button shows the picked AudioInfo's path field, while playback and export use
            // fileName.
            mineRadioButton.setText(selectedAudio.path);
            startPlayback(audioPath, audioResId);
        }
    }

    private void preparePlayer(String filePath, int resId) {
        // Releases any current player first. A file and a resource are never both passed in, so only
        // one new player is created.
        stopPlayback();

        if (!TextUtils.isEmpty(filePath)) {
            mediaPlayer = MediaPlayer.create(this, Uri.parse(filePath));
            attachPlayerListeners();
        }

        if (resId != -1) {
            mediaPlayer = MediaPlayer.create(this, resId);
            attachPlayerListeners();
        }
    }

    private void attachPlayerListeners() {
        // Looping keeps the track running for as long as the video preview does.
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AntsLog.d(TAG, " onCompletion: ");
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AntsLog.d(TAG, " onError: " + what);
                // Returning false makes MediaPlayer call the completion listener, which only logs.
                return false;
            }
        });
        // create() returns an already prepared player, so playback starts here.
        mediaPlayer.start();
    }

    private void stopPlayback() {
        if (mediaPlayer != null) {
            // release and drop the instance, so preparePlayer creates a fresh one and onDestroy
            // only sees a live player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops the music player and cancels any running FFmpeg chain, so an
        // export does not go on in the background.
        stopPlayback();
        FFmpegManager.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After onPause has run stopPlayback this is normally null; the check covers a player that
        // is still held.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }
}
