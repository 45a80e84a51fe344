/*
 * Builds a three-second 160x120 test clip as an HLS playlist with one-second segments using the
 * ffmpeg command line. It converts that playlist to MP4 through Hls2Mp4 and records its start,
 * progress, ending and error callbacks in order; size and warning callbacks are not recorded.
 * Every ending callback counts the latch down, so the test thread waits on it for whichever ends
 * the run. It then checks the callback order, that the converter has stopped, and the MP4's
 * duration and genre tag.
 */
package com.syvolin.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.syvolin.ffmpeg.FFmpegManagerTest.duration;
import static com.syvolin.ffmpeg.FFmpegManagerTest.run;

/** An HLS recording converted to MP4 by Hls2Mp4, with its progress callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Hls2Mp4Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertsAPlaylistToMp4() throws Exception {
        File playlist = new File(folder.getRoot(), "video.m3u8");
        // -hls_list_size 0 keeps every segment in the playlist, so all three seconds of the clip
        // are there to convert.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10", "-c:v", "libx264",
                "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", playlist.getPath());
        File mp4 = new File(folder.getRoot(), "video.mp4");
        final List<String> events = new ArrayList<>();
        // Completion, cancellation and error all count this down, so a failed conversion ends the
        // wait at once and shows up in the events rather than as a timeout.
        final CountDownLatch done = new CountDownLatch(1);
        Hls2Mp4 converter = new Hls2Mp4();
        converter.setInfoListener(new Hls2Mp4.InfoListener() {
            public void onStart() { events.add("start"); }
            public void onCancelled() { events.add("cancelled"); done.countDown(); }
            public void onComplete() { events.add("complete"); done.countDown(); }
            public void onProgress(int percent) { events.add("progress " + percent); }
            public void onSize(int size) { }
            public void onErrorData(int error) { events.add("error " + error); done.countDown(); }
            public void onWarning(int error) { }
        });
        converter.start(playlist.getPath(), mp4.getPath(), Hls2Mp4.TYPE_TIMELAPSED);
        // Fails if no ending callback arrives within a minute.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals("start", events.get(0));
        // The whole event list is the failure message, so an error or cancel that ends the run is
        // shown with everything before it.
        assertEquals(events.toString(), "complete", events.get(events.size() - 1));
        // The report just before completion must be 100 percent, so progress has to reach the end
        // before onComplete fires.
        assertEquals("progress 100", events.get(events.size() - 2));
        assertFalse(converter.isRunning());
        // The MP4 must keep the source's three seconds, to within 0.15 s.
        assertEquals(3.0, duration(mp4), 0.15);
        // TYPE_TIMELAPSED is expected to end up as the MP4's genre tag "timelapsed"; csv=p=0 makes
        // ffprobe print only the bare value.
        assertEquals("timelapsed", run("ffprobe", "-v", "error", "-show_entries", "format_tags=genre", "-of", "csv=p=0", mp4.getPath()));
    }
}
