/*
 * Makes a real two-second MPEG-TS segment with ffmpeg and seeds three copies on StandInServer,
 * then checks the cloud player. Without a plan it shows the empty view; after payment it starts at
 * the requested time. A time returned from the image index screen moves the player. segment() and
 * watch() are also used by the download test.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.media.IjkVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import standin.backend.StandInServer;

/** Watching a camera's cloud recordings: only a paid camera's recordings are served. */
public class CloudVideoTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005201-ABCDE";
    /**
     * Cached for the life of the JVM, so ffmpeg runs at most once across all tests.
     */
    private static byte[] segment;

    /** Two seconds of MPEG-TS video, as a camera uploads it. */
    static synchronized byte[] segment() throws Exception {
        // Synchronized so that two callers cannot both run ffmpeg. start throws IOException if
        // ffmpeg cannot be run, and a non-zero exit fails the assertion. Every caller gets the
        // same array.
        if (segment == null) {
            File ts = File.createTempFile("segment", ".ts");
            // The lavfi testsrc input makes 2 s at 5 fps in 64x48, which is ten frames, encoded as
            // MPEG-2 in a transport stream. -y overwrites the temp file just created, and -nostdin
            // stops ffmpeg from reading the test's input.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc=duration=2:size=64x48:rate=5", "-c:v", "mpeg2video", "-f", "mpegts", ts.getPath()).inheritIO().start();
            assertEquals(0, ffmpeg.waitFor());
            segment = Files.readAllBytes(ts.toPath());
            ts.delete();
        }
        return segment;
    }

    /**
     * Builds the player intent with a uid, the nickname "Garden" (which the screen shows as its
     * title), the pin flag and a seek time in milliseconds.
     */
    static Intent watch(String uid, long seekTime) {
        return new Intent(RuntimeEnvironment.getApplication(), CloudVideoActivity.class).putExtra("uid", uid)
                .putExtra("chooseDeviceNickname", "Garden").putExtra("is_need_pin_code", true).putExtra("CLOUD_SEEK_TIME", seekTime);
    }

    @Test
    public void paidCameraPlaysItsRecordingsFromTheChosenTime() throws Exception {
        RegionHelper.setCountry("USA");
        CloudMyTest.camera("13800005201", UID);
        // Five minutes ago, rounded down to a whole second, as in the download test.
        long t0 = (System.currentTimeMillis() - 5 * 60000) / 1000 * 1000;
        StandInServer.addCloudVideo(UID, t0, 2000, segment());
        StandInServer.addCloudVideo(UID, t0 + 2000, 2000, segment());
        StandInServer.addCloudVideo(UID, t0 + 60000, 2000, segment());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));

        // Opened before payment, seeking into the third segment. The empty view shows and the
        // title still comes from the nickname extra.
        CloudVideoActivity unpaid = open(CloudVideoActivity.class, watch(UID, t0 + 60500));
        awaitTrue(() -> unpaid.findViewById(R.id.cloudVideoEmpty).getVisibility() == View.VISIBLE);
        assertEquals("Garden", unpaid.getTitle().toString());

        // A new player is opened after payment; the unpaid instance is not reused.
        CloudMyTest.pay(UID, "2");
        CloudVideoActivity paid = open(CloudVideoActivity.class, watch(UID, t0 + 60500));
        IjkVideoView video = paid.findViewById(R.id.videoView);
        awaitTrue(video::isPlaying);
        // The third segment, 500 ms in, after the 4 s before it; the player adds 1 s.
        assertEquals(4000 + 500 + 1000, video.getCurrentPosition());
        assertEquals(View.GONE, paid.findViewById(R.id.cloudVideoEmpty).getVisibility());

        paid.getMenuItem(R.id.cloudImageIndexMenu).performClick();
        Intent index = awaitNextStarted(paid, CloudImageIndexActivity.class);
        // The index screen receives the start of each day, in seconds, from t0 to the third
        // segment's end at t0+62000. That is one entry, or two if the span crosses local midnight.
        assertEquals(days(t0, t0 + 62000), index.getStringExtra("cloudImageIndexVideoTimeStamp"));
        // Returning t0+1000 as the index screen's result seeks 1000 ms into the first segment.
        // With the player's extra second the position becomes 2000.
        shadowOf(paid).receiveResult(index, Activity.RESULT_OK, new Intent().putExtra("CLOUD_SEEK_TIME", t0 + 1000));
        idle();
        assertEquals(1000 + 1000, video.getCurrentPosition());
    }

    /** The starts (s) of the days from the first time to the second, comma separated. */
    private static String days(long from, long to) {
        // Truncates from to local midnight in the JVM's default time zone. It then steps one
        // calendar day at a time while the day's start is at or before to. For example, 23:59 to
        // 00:01 the next day gives two entries. Calendar.add(DATE) keeps the truncated time across
        // daylight-saving changes.
        StringBuilder days = new StringBuilder();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (; day.getTimeInMillis() <= to; day.add(Calendar.DATE, 1)) {
            days.append(days.length() > 0 ? "," : "").append(day.getTimeInMillis() / 1000);
        }
        return days.toString();
    }
}
