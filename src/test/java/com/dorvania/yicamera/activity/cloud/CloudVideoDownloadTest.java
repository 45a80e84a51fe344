/*
 * Checks that downloading from the cloud player writes an MP4 file and records it in
 * CloudRecordDbManager. Storage permissions are granted and a paid camera gets three two-second
 * segments on StandInServer. The player is opened 500 ms into the first segment, and the download
 * screen is polled until its first row reports success. The stored record is then compared with
 * the segment times and with the file on disk.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.CloudRecordDbManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.MessageRecord;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.media.IjkVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.backend.StandInServer;

/** Downloading the cloud recording being played: an MP4 in the phone, with its progress row. */
public class CloudVideoDownloadTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005401-ABCDE";

    @Test
    public void playedRangeIsDownloadedAsAnMp4() throws Exception {
        RegionHelper.setCountry("USA");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CloudMyTest.camera("13800005401", UID);
        CloudMyTest.pay(UID, "2");
        // Five minutes ago, rounded down to a whole second. For example, 1700000123456 - 300000 =
        // 1699999823456 becomes 1699999823000.
        long t0 = (System.currentTimeMillis() - 5 * 60000) / 1000 * 1000;
        // The first two segments are contiguous and cover t0 to t0+4000. The third starts a minute
        // later, after a gap.
        StandInServer.addCloudVideo(UID, t0, 2000, CloudVideoTest.segment());
        StandInServer.addCloudVideo(UID, t0 + 2000, 2000, CloudVideoTest.segment());
        StandInServer.addCloudVideo(UID, t0 + 60000, 2000, CloudVideoTest.segment());
        // Every media source reports 6000 ms, the three segments' total length, to
        // ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        CloudVideoActivity watch = open(CloudVideoActivity.class, CloudVideoTest.watch(UID, t0 + 500));
        IjkVideoView video = watch.findViewById(R.id.videoView);
        awaitTrue(video::isPlaying);

        watch.getMenuItem(R.id.cloudVideoDownloadMenu).performClick();
        CloudVideoDownloadActivity downloads = follow(watch, CloudVideoDownloadActivity.class);
        RecyclerView rows = downloads.findViewById(R.id.recyclerView);
        String done = downloads.getString(R.string.cloud_video_download_success);
        // The loop polls for up to 30 s of wall time. Each pass advances the main looper 500 ms so
        // posted progress updates run, then sleeps 20 ms so background work can move on.
        long end = System.currentTimeMillis() + 30000;
        while (!state(rows).startsWith(done) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // The row's last text is the failure message, so a timeout shows how far the download got.
        assertTrue(state(rows), state(rows).startsWith(done));

        List<MessageRecord> records = CloudRecordDbManager.getInstance().queryAllRecords(UserManager.getInstance().getUser().getCacheKey());
        assertEquals(1, records.size());
        // For this finished download the record holds count 0 and a status equal to the file's
        // byte length.
        assertEquals(0, records.get(0).count);
        assertEquals(t0, records.get(0).startTime);
        // The end is the second segment's end. The segment a minute later is not part of the
        // download.
        assertEquals(t0 + 4000, records.get(0).endTime);
        byte[] mp4 = Files.readAllBytes(new File(records.get(0).url).toPath());
        assertEquals(mp4.length, records.get(0).status);
        // Bytes 4 to 7 of an MP4 hold the "ftyp" box type, so this checks the file is MP4 and not
        // the uploaded MPEG-TS.
        assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
    }

    /**
     * Returns "" while row 0 is not yet bound, so the polling loop keeps going instead of
     * throwing.
     */
    private static String state(RecyclerView rows) {
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.videoDownloadState)).getText().toString();
    }
}
