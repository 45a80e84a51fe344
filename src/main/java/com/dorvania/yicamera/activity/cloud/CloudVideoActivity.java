/*
 * onCreate resolves the camera, builds one ExpireInfo per kept day, and then either asks for the
 * PIN or loads at once. loadPlaylist fetches the playlist URL and CloudPlaylistLoader parses it.
 * showRecords stores the parser, gives its ranges to the time bar and the date strip, and starts
 * playback; the video view plays that same URL. From then on the parser translates in both
 * directions: from wall-clock time to playlist offset in play, and from playback position to time
 * in the one-second updater and in downloads. Until records are shown parser is null, and the
 * seek, day, download and resume paths check it before use.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraPincodeSettingActivity;
import com.dorvania.yicamera.ads.CloudRecordDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.AccountManager;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.CloudPlaylistLoader;
import com.dorvania.yicamera.base.CloudRecordManager;
import com.dorvania.yicamera.base.CloudVideoParser;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ExpireInfo;
import com.dorvania.yicamera.bean.MessageRecord;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.CameraHistorySeekBar;
import com.dorvania.yicamera.view.ScrollDateView;
import com.dorvania.yicamera.view.media.IjkVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Plays the cloud recordings of one camera (uid, or USER_GROUP_DEV_UID for a group's camera),
 * titled by chooseDeviceNickname, from CLOUD_SEEK_TIME (ms) or else from the start of the latest
 * recording. The playlist of the days the service keeps comes from CloudApi2.getVideoUrl and is
 * parsed by CloudPlaylistLoader; the time bar shows the recorded ranges and seeks, the date strip
 * jumps to a day (a dot marks the days with recordings), and the menu opens the thumbnail index
 * (CloudImageIndexActivity), whose pick is played, or downloads the range played
 * (CloudRecordManager, listed by CloudVideoDownloadActivity). With is_need_pin_code a locked camera
 * asks for its PIN first.
 */
public class CloudVideoActivity extends SimpleBarRootActivity {
    private static final int REQUEST_PINCODE = 1001;
    private static final int REQUEST_IMAGE_INDEX = 4010;
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private String uid;
    private DeviceInfo deviceInfo;
    private long seekTime;
    private int recordDays;
    private final ArrayList<ExpireInfo> days = new ArrayList<>();
    private CloudVideoParser parser;
    private IjkVideoView videoView;
    private CameraHistorySeekBar seekBar;
    private ScrollDateView dateView;

    /**
     * Reposts itself every second whatever the state, and moves the bar only while a parsed video
     * is playing; locateByPosition turns the playback position into the recording's time.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (parser != null && videoView.isPlaying()) {
                seekBar.setProgress(parser.locateByPosition(videoView.getCurrentPosition(), 1).time);
            }
            postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_video);
        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        // A group camera arrives with USER_GROUP_DEV_UID instead of uid.
        if (uid == null) {
            uid = intent.getStringExtra("USER_GROUP_DEV_UID");
        }
        setTitle(intent.getStringExtra("chooseDeviceNickname"));
        // 0 means no time was requested, and showRecords then starts at the latest recording.
        seekTime = intent.getLongExtra("CLOUD_SEEK_TIME", 0);
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        // Days kept as CloudImageIndexActivity counts them: shareLevel + 1, else 31.
        recordDays = deviceInfo != null && deviceInfo.shareLevel > 0 ? deviceInfo.shareLevel + 1 : 31;
        // The entry for i = recordDays - 1 is added first, and loadPlaylist uses days.get(0) as
        // the start of its request; expireTime is kept in seconds.
        for (int i = recordDays - 1; i >= 0; i--) {
            ExpireInfo day = new ExpireInfo();
            day.expireTime = TimeUtil.getDayStartTime(i) / 1000;
            days.add(day);
        }
        addTextMenu(R.id.cloudImageIndexMenu, R.string.cloud_image_index_title);
        addTextMenu(R.id.cloudVideoDownloadMenu, R.string.cloud_video_download);
        videoView = findView(R.id.videoView);
        seekBar = findView(R.id.cloudSeekBar);
        dateView = findView(R.id.cloudDateView);
        seekBar.setOnProgressChangeListener(new CameraHistorySeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(long newProgress) {
                // Fires with the chosen time in milliseconds, which play maps to a playlist
                // offset.
                play(newProgress);
            }

            @Override
            public void onProgressChanging(long newProgress, boolean fromUser) {
            }

            @Override
            public void onProgressTouched() {
            }

            @Override
            public void onDragging(boolean dragging) {
            }
        });
        dateView.setPositionChangeListener(new ScrollDateView.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(int position) {
                // Ignored before records load or for a position outside the list; expireTime is in
                // seconds, so it is multiplied back to milliseconds.
                if (parser != null && position >= 0 && position < days.size()) {
                    playDay(days.get(position).expireTime * 1000);
                }
            }
        });
        // The PIN is asked for only when the caller requests it, the camera is known and its
        // resolution is 1; nothing is loaded until the result arrives.
        if (intent.getBooleanExtra("is_need_pin_code", false) && deviceInfo != null && deviceInfo.resolution == 1) {
            Intent pincode = new Intent(this, CameraPincodeSettingActivity.class);
            pincode.putExtra("uid", uid);
            pincode.putExtra("pincodeType", "checkPincode");
            startActivityForResult(pincode, REQUEST_PINCODE);
        } else {
            loadPlaylist();
        }
    }

    private void loadPlaylist() {
        showLoading();
        // Both bounds are in seconds, from the start of the first listed day up to now.
        long end = System.currentTimeMillis() / 1000;
        long start = days.get(0).expireTime;
        CloudApi2.getVideoUrl(0, 0, "", uid, start, end, false, "", new CloudApi2.ResultCallback<String>() {
            @Override
            public void onResult(boolean success, int code, final String url) {
                // A failed request or an empty URL leaves parser null and only shows the empty
                // view.
                if (!success || TextUtils.isEmpty(url)) {
                    dismissLoading();
                    showEmpty();
                    return;
                }
                CloudPlaylistLoader.getInstance().loadPlaylist(url, false, 1, new CloudPlaylistLoader.ParseCallback<CloudVideoParser>() {
                    @Override
                    public void onSuccess(CloudVideoParser result) {
                        dismissLoading();
                        showRecords(result, url);
                    }

                    @Override
                    public void onError(int errorCode) {
                        dismissLoading();
                        showEmpty();
                    }
                });
            }
        });
    }

    private void showRecords(CloudVideoParser result, String url) {
        List<CloudVideoParser.TimeRange> ranges = result.getRanges();
        // A result with no ranges also counts as empty, and parser stays null.
        if (ranges == null || ranges.isEmpty()) {
            showEmpty();
            return;
        }
        parser = result;
        ArrayList<CameraHistorySeekBar.Event> events = new ArrayList<>();
        for (CloudVideoParser.TimeRange range : ranges) {
            CameraHistorySeekBar.Event event = new CameraHistorySeekBar.Event();
            event.startTime = range.begin;
            event.endTime = range.end;
            events.add(event);
            // A range marks every day it overlaps: it starts before the day ends and ends at or
            // after the day starts, so a recording from 23:00 to 01:00 flags both days.
            for (ExpireInfo day : days) {
                // The day's flag marks that it has recordings.
                day.expired |= range.begin < day.expireTime * 1000 + DAY && range.end >= day.expireTime * 1000;
            }
        }
        seekBar.setEvents(events);
        dateView.setVideoDays(days);
        videoView.setVideoPath(url);
        // A requested time takes priority; otherwise playback starts at the begin of the last
        // range in the list.
        play(seekTime > 0 ? seekTime : ranges.get(ranges.size() - 1).begin);
        // The updater is started only here, so it runs only once records exist.
        postDelayed(progressUpdater, 1000);
    }

    private void showEmpty() {
        findView(R.id.cloudVideoEmpty).setVisibility(View.VISIBLE);
    }

    /** Plays from this time, or from the next recording after it. */
    private void play(long time) {
        if (parser == null) {
            return;
        }
        // position.time is the time actually reached, so the bar shows where playback landed
        // rather than the time that was asked for.
        CloudVideoParser.PlaybackPosition position = parser.locateByTime(time);
        videoView.seekTo(position.offset);
        videoView.start();
        seekBar.setProgress(position.time);
    }

    /** Plays the day's first recording, if it has one. */
    private void playDay(long dayStart) {
        // Ranges are checked in list order, and the first one that overlaps the day is played. If
        // it began the day before, it plays from the day's start; for example, a range from 23:00
        // to 01:00 plays from 00:00.
        for (CloudVideoParser.TimeRange range : parser.getRanges()) {
            if (range.end >= dayStart && range.begin < dayStart + DAY) {
                play(Math.max(range.begin, dayStart));
                return;
            }
        }
        getHelper().showToast(R.string.no_cloud_video);
    }

    @Override
    public void onMenuItemClick(View v) {
        if (v.getId() == R.id.cloudImageIndexMenu) {
            StringBuilder videoDays = new StringBuilder();
            for (ExpireInfo day : days) {
                if (day.expired) {
                    // Builds a comma-separated list of the flagged days' expireTime in seconds,
                    // with no leading comma.
                    videoDays.append(videoDays.length() > 0 ? "," : "").append(day.expireTime);
                }
            }
            Intent intent = new Intent(this, CloudImageIndexActivity.class);
            intent.putExtra("uid", uid);
            // An unknown camera passes an empty model.
            intent.putExtra("model", deviceInfo != null ? deviceInfo.model : "");
            intent.putExtra("cloudImageIndexVideoTimeStamp", videoDays.toString());
            startActivityForResult(intent, REQUEST_IMAGE_INDEX);
        } else if (v.getId() == R.id.cloudVideoDownloadMenu && parser != null) {
            downloadPlayingRange();
        }
    }

    /**
     * Downloads the recorded range being played as a new row of the download list, which opens;
     * one download runs at a time.
     */
    private void downloadPlayingRange() {
        if (CloudRecordManager.getInstance().isDownloading()) {
            getHelper().showToast(R.string.cloud_video_downloading);
            return;
        }
        // This is the wall-clock time now playing. The range chosen is the last one in list order
        // whose begin is at or before that time, or the first range if none is.
        long time = parser.locateByPosition(videoView.getCurrentPosition(), 1).time;
        CloudVideoParser.TimeRange playing = parser.getRanges().get(0);
        for (CloudVideoParser.TimeRange range : parser.getRanges()) {
            if (range.begin <= time) {
                playing = range;
            }
        }
        MessageRecord record = new MessageRecord();
        record.deviceUid = uid;
        record.deviceName = AccountManager.getInstance().getUser().getCacheKey();
        record.startTime = playing.begin;
        record.endTime = playing.end;
        record.timestamp = System.currentTimeMillis();
        record.thumbnail = TimeZone.getDefault().getID();
        record.count = 1;
        // The row is stored before the download starts, and the list screen opened afterwards
        // shows it.
        CloudRecordDbManager.getInstance().insertRecord(record);
        CloudRecordManager.getInstance().startDownload(record);
        startActivity(new Intent(this, CloudVideoDownloadActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PINCODE) {
            // Any result other than OK closes the screen, so nothing is loaded without the PIN.
            if (resultCode == RESULT_OK) {
                loadPlaylist();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_IMAGE_INDEX && resultCode == RESULT_OK && data != null) {
            // Plays the time the index returned; a missing extra gives 0.
            play(data.getLongExtra("CLOUD_SEEK_TIME", 0));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts only when a playlist is loaded, because before that the view has no
        // path.
        if (parser != null) {
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player once the screen is gone.
        videoView.release();
    }
}
