/*
 * Lets the user pick a section of a video on a VideoClipView strip, optionally with an author
 * name, then exports it and hands the result to VideoBackgroundMusicActivity. When the video is
 * prepared, the section covers the whole video, and six thumbnails are extracted on a background
 * thread and added to a horizontal list on the main thread. While the video plays, progressUpdater
 * polls the position every 50 ms. bindVideoListeners then moves the strip's indicator and seeks
 * back to startTs once playback passes endTs, and the seeking flag holds off polls until a seek
 * completes. Export trims the section with FFmpeg, converts it to .ts and concatenates it with a
 * .ts made from an author-name image.
 */
package com.dorvania.yicamera.activity.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.BitmapUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.MediaUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.VideoClipView;
import com.syvolin.ffmpeg.FFmpegCmd;
import com.syvolin.ffmpeg.FFmpegManager;
import com.syvolin.log.AntsLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoClipActivity extends BaseVideoPlayerActivity implements View.OnClickListener {

    private static final String TAG = "VideoClipActivity";

    private VideoClipView clipView;
    private TextView durationText;
    private EditText authorNameEdit;
    private CheckBox authorCheckBox;
    private BaseRecyclerAdapter thumbnailAdapter;
    private Subscription thumbnailSubscription;
    private RecyclerView thumbnailList;
    /**
     * Filled in order by the thumbnail Observer; the adapter reads this list directly.
     */
    private List<Bitmap> thumbnails = new ArrayList<>();

    /**
     * Section bounds in milliseconds from the video's start, set in onPrepared and by
     * SectionListener.
     */
    private int startTs = 0;
    private int endTs = 0;
    /**
     * Last position pushed to clipView; lower positions are not shown, so the indicator does not
     * step backward. It is reset to 0 after each seek so an earlier position is accepted again.
     */
    private int lastPlayPosition = 0;
    /**
     * Set before a seek and cleared in onSeekComplete; while set, polls skip reading the position,
     * which may still be the old one.
     */
    private volatile boolean seeking = false;
    /**
     * Created while the activity is built on the main thread, so progressUpdater runs there.
     */
    private Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reads and applies the position only when no seek is in flight, then reposts itself
            // every 50 ms until removeCallbacks in onPauseVideo, onPause or onDragStart.
            if (!seeking) {
                startPosition = videoView.getCurrentPosition();
                bindVideoListeners();
            }

            handler.postDelayed(progressUpdater, 50);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.video_clip_title));
        setContentView(R.layout.activity_video_clip);
        findView(R.id.btnNext).setOnClickListener(this);

        clipView = (VideoClipView) findView(R.id.videoClipView);
        clipView.setOnVideoSectionChangedListener(new SectionListener());
        clipView.setSupportDragProgress(false);

        durationText = (TextView) findView(R.id.tvClipDuration);

        authorNameEdit = (EditText) findView(R.id.etAuthorName);
        authorCheckBox = (CheckBox) findView(R.id.cbAuthorName);

        authorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authorNameEdit.setVisibility(View.VISIBLE);
                } else {
                    authorNameEdit.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The last author name used in an export is read back as the default text.
        String author = PreferenceHelper.getInstance().getString("pref_key_timelapsed_author", getString(R.string.video_clip_author));
        authorNameEdit.setText(author);

        thumbnailList = (RecyclerView) findView(R.id.recyclerView);
        thumbnailAdapter = new BaseRecyclerAdapter(R.layout.item_video_editor_thumbnails) {
            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                holder.getImageView(R.id.ivThumbnail).setImageBitmap(thumbnails.get(position));
            }

            @Override
            public int getItemCount() {
                return thumbnails.size();
            }
        };

        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Extraction waits for a posted runnable so the list has been measured; its width and
        // height size the thumbnails.
        thumbnailList.post(new Runnable() {
            @Override
            public void run() {
                initTitleBar();
            }
        });
    }

    private void initTitleBar() {

        // subscribeOn runs the extraction on a new thread while observeOn delivers each Bitmap on
        // the main thread, where thumbnails and the adapter are touched; onPause unsubscribes the
        // job.
        thumbnailSubscription = Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoInfo.filePath);
                    // METADATA_KEY_DURATION is in milliseconds and getFrameAtTime takes
                    // microseconds, hence the ×1000. Dividing by 6 gives the step: 12000 ms gives
                    // 2,000,000 µs, with frames at 2, 4 … 12 s.
                    long interval = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000 / 6;
                    int viewWidth = thumbnailList.getMeasuredWidth();
                    int viewHeight = thumbnailList.getMeasuredHeight();
                    Bitmap bitmap;
                    // time starts at 1, so the first frame is one step in and the sixth is at the
                    // full duration. A null frame is skipped, so fewer than six may be shown.
                    for (int time = 1; time <= 6; time++) {
                        bitmap = retriever.getFrameAtTime(time * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (bitmap != null) {
                            // Each frame is scaled to a sixth of the list's width and its full
                            // height, so six fit side by side.
                            bitmap = Bitmap.createScaledBitmap(bitmap, viewWidth / 6, viewHeight, false);
                            subscriber.onNext(bitmap);
                        }

                    }
                    retriever.release();
                } catch (IllegalArgumentException | IOException ex) {
                    ex.printStackTrace();
                    subscriber.onError(ex);
                }
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onCompleted() {
                        AntsLog.d(TAG, " drawables: " + thumbnails.size());
                        System.gc();
                    }

                    @Override
                    public void onError(Throwable error) {
                        getUiHelper().showMessage(" Extract thumbnail failed !");
                        System.gc();
                    }

                    @Override
                    public void onNext(Bitmap drawable) {
                        thumbnails.add(drawable);
                        // Each frame is appended at the end, so the list grows as frames arrive.
                        thumbnailAdapter.notifyItemInserted(thumbnails.size() - 1);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // Playback is paused, which also stops polling, before the export starts.
                onPauseVideo();
                exportClip(authorCheckBox.isChecked());
                break;
            default:
                break;
        }
    }

    /**
     * Clips the selected section and adds a frame with the author name to it.
     *
     * @param addWatermark whether the author name is written on the frame
     */
    private void exportClip(boolean addWatermark) {
        String author = authorNameEdit.getText().toString().trim();
        // With the box checked, an empty name falls back to the default text and is not saved,
        // while a typed name is stored as the next default. With the box unchecked, the image gets
        // an empty name.
        if (addWatermark) {
            if (TextUtils.isEmpty(author)) {
                author = getString(R.string.video_clip_author);
            } else {
                PreferenceHelper.getInstance().putString("pref_key_timelapsed_author", author);
            }
        } else {
            author = "";
        }

        // The milliseconds part is zero-padded to three digits: 2050 ms gives "2.050".
        String start = String.format(Locale.US, "%d.%03d", startTs / 1000, startTs % 1000);
        // The duration is whole seconds, truncated: a section from 2050 to 9500 ms gives start
        // "2.050" and duration "7".
        String duration = String.valueOf((endTs - startTs) / 1000);

        clipVideo(author, videoInfo.filePath, start, duration);
    }

    private void clipVideo(String author, final String source, String start, String duration) {

        // An empty source path does nothing.
        if (!TextUtils.isEmpty(source)) {
            int[] videoSize = MediaUtil.getVideoSize(source);
            // The image is screen-width with a 16:9 height, on the black80 color, with the author
            // in white.
            Bitmap watermark = BitmapUtil.composeImage(
                    DensityUtil.screenWidth, (DensityUtil.screenWidth * 9 / 16),
                    getResources().getColor(R.color.black80),
                    null, author, DensityUtil.dpToPx(10), Color.WHITE, DensityUtil.sp2px(5));
            String savePath = FileUtils.createTempFilePath(this, ".png");
            final String watermarkTsPath = FileUtils.createTempFilePath(this, ".ts");
            // Each step writes its own temp file: the trimmed .mp4, its .ts form, the image's .ts
            // and the final merged .mp4.
            String clipPath = FileUtils.createTempFilePath(this, ".mp4");
            String clipTsPath = FileUtils.createTempFilePath(this, ".ts");
            final String mergePath = FileUtils.createTempFilePath(this, ".mp4");

            if (BitmapUtil.saveBitmap(watermark, savePath, Bitmap.CompressFormat.PNG)) {
                // Turn the watermark image into a video part of the clip's size
                FFmpegCmd cmd1 = FFmpegCmd.buildImageLoop(savePath, 1, watermarkTsPath, videoSize[0] + "x" + videoSize[1]);
                // The trim begins at start and lasts duration seconds; its output is then
                // converted to .ts for the concat step.
                FFmpegCmd cmd2 = FFmpegCmd.buildTrim(source, clipPath, start, duration);
                FFmpegCmd cmd3 = FFmpegCmd.buildAnnexB(clipPath, clipTsPath);
                // The clip's .ts is passed before the image's .ts.
                FFmpegCmd cmd4 = FFmpegCmd.buildConcat(clipTsPath, watermarkTsPath, mergePath);

                showLoading(getString(R.string.video_clip_loading_tips));
                // The four commands run as one chain, and FFmpegManager.cancel in onPause stops
                // it; on success the merged file goes on to the music screen.
                FFmpegManager.start(new FFmpegManager.Callback2() {
                    @Override
                    public void onSuccess() {
                        hideLoading();

                        getUiHelper().showToast(R.string.video_clip_success);
                        FileUtils.deleteSiblings(mergePath);
                        openMusicEditor(mergePath);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        hideLoading();
                        getUiHelper().showToast(R.string.video_clip_failed);
                    }
                }, cmd1, cmd2, cmd3, cmd4);
            } else {
                getUiHelper().showToast(R.string.video_clip_failed);
            }
        }
    }

    private void openMusicEditor(String path) {
        // Only filePath is set on the VideoInfo; VideoBackgroundMusicActivity measures durations
        // from the file itself.
        Intent intent = new Intent(this, VideoBackgroundMusicActivity.class);

        VideoInfo info = new VideoInfo();
        info.filePath = path;

        intent.putExtra("videoInfo", info);
        startActivity(intent);
    }

    /**
     * Keeps playback inside the section. Past endTs it seeks back to startTs, unless endTs is the
     * video's end (lastPosition, the duration from onPrepared), where onCompletion loops instead.
     * Before startTs the position is clamped without seeking.
     */
    private void bindVideoListeners() {
        AntsLog.d(TAG, "videoView= " + startPosition + " editorView " + clipView.getCurrentPosition()
                + "  startTs: " + startTs + " endTs: " + endTs + " lastPlayPosition:" + lastPlayPosition);

        if (startPosition > endTs && endTs != lastPosition) {
            startPosition = startTs;
            lastPlayPosition = 0;
            seekVideo(startPosition);
        } else if (startPosition < startTs) {
            startPosition = startTs;
        }

        // The indicator only moves forward. With startTs 2000 and endTs 8000, a poll at 8040 seeks
        // to 2000 and zeroes lastPlayPosition, so 2000 is accepted; a stale poll below the last
        // shown value is ignored.
        if (startPosition >= lastPlayPosition || startPosition == 0) {
            clipView.setCurrentPosition(startPosition);
            lastPlayPosition = startPosition;

        }
    }


    @Override
    public void onCompletion(IMediaPlayer mp) {
        super.onCompletion(mp);
        AntsLog.d(TAG, "video play completion mVideoTotalLength : " + mp.getDuration() + " mp: " + mp.getCurrentPosition());

        // Restarts the section from startTs; the seek sets seeking, so polls wait for
        // onSeekComplete.
        startPosition = lastPosition;
        lastPlayPosition = startTs;
        clipView.setCurrentPosition(startTs);
        seekVideo(startTs);
        videoView.start();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        getUiHelper().showConfirmDialog(R.string.video_is_invalid, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialog) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                finish();
            }
        });

        // Returning true marks the error as handled; confirming the dialog closes the screen.
        return true;
    }


    @Override
    public void onPrepared(IMediaPlayer mp) {
        super.onPrepared(mp);
        AntsLog.d(TAG, "onPrepared " + startPosition);

        // lastPosition holds the full duration in milliseconds, and the section is reset to cover
        // all of it.
        lastPosition = videoView.getDuration();
        clipView.initDuration(lastPosition, 3000);

        startTs = 0;
        endTs = lastPosition;
        lastPlayPosition = 0;
        startPosition = startTs;

        clipView.setCurrentPosition(startTs);
        clipView.setStartTime(startTs);
        clipView.setEndTime(endTs);


        if (lastPosition > 0) {
            // Shown in whole seconds: 65400 ms reads as 65.
            durationText.setText(String.format(getString(R.string.video_clip_duration), lastPosition / 1000));
            durationText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressUpdater);
        // Stops polling, the thumbnail job and any FFmpeg chain when the screen is left.
        thumbnailSubscription.unsubscribe();
        FFmpegManager.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thumbnails.clear();
        thumbnails = null;
    }

    @Override
    protected void onResumeVideo() {
        // Playback and polling start only when the video is stopped, so the updater is not posted
        // twice.
        if (!videoView.isPlaying()) {
            AntsLog.d(TAG, " getCurrentPosition: " + videoView.getCurrentPosition()
                    + " mCurrentDuration: " + startPosition + " videoEditor: " + clipView.getCurrentPosition());
            videoView.start();
            handler.post(progressUpdater);
        }
    }

    @Override
    protected void onPauseVideo() {
        if (videoView.isPlaying()) {
            videoView.pause();
            // Polling stops only together with a real pause.
            handler.removeCallbacks(progressUpdater);
        }

    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        super.onSeekComplete(mp);
        AntsLog.d(TAG, "seek complete actual position:  " + mp.getCurrentPosition());
        // With the seek done, polling resumes, and the next position is shown even if it is
        // earlier than the last one.
        seeking = false;
        lastPlayPosition = 0;
    }

    private void seekVideo(int position) {
        AntsLog.d(TAG, "attempt to seek: " + position);
        // Set before seekTo, so a poll that runs before the seek lands does not read a stale
        // position.
        seeking = true;
        videoView.seekTo(position);
    }

    private final class SectionListener implements VideoClipView.OnVideoSectionChangedListener {

        /**
         * The video is muted and polling paused while the user drags the section handles; on
         * release, playback jumps to the new start and polling resumes.
         */
        @Override
        public void onDragStart(VideoClipView view) {
            videoView.setMute(true);
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onDragEnd(VideoClipView view) {
            videoView.setMute(false);
            seekVideo(startTs);
            handler.post(progressUpdater);
        }

        @Override
        public void onSectionChanged(VideoClipView view, int start, int end, int direct) {
            AntsLog.d(TAG, String.format("startTime: %d endTime: %d duration: %d", start, end, end - start));
            // The bounds and the indicator jump to the new section start, and lastPlayPosition is
            // zeroed so the next poll can move it.
            startTs = start;
            endTs = end;
            startPosition = start;
            lastPlayPosition = 0;
            clipView.setCurrentPosition(startPosition);
            int duration = view.getVideoSegmentDuration();
            // The label uses the view's segment length in whole seconds and is left unchanged for
            // a zero length.
            if (duration > 0) {
                durationText.setText(String.format(getString(R.string.video_clip_duration), duration / 1000));
            }
        }

        @Override
        public void onProgressChanged(VideoClipView view, int progress) {
            AntsLog.d(TAG, String.format("progress: %d", progress));
            // The video follows the reported progress, and startPosition is set at once so it
            // matches before the seek completes.
            seekVideo(progress);
            startPosition = progress;

        }
    }
}
