/*
 * Needs ffmpeg and ffprobe on the path. It makes a four-second test video with the ffmpeg binary
 * and trims it through FFmpegManager with a command from FFmpegCmd. It then waits for the callback
 * and measures the clip with ffprobe.
 */
package com.syvolin.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Scanner;

/** An ffmpeg command built by FFmpegCmd, run by FFmpegManager through FFmpegUtil. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FFmpegManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs an external command with stderr merged into stdout; the "\\A" delimiter reads the whole
     * output as one token, and a non-zero exit fails the test with that output as the message.
     */
    public static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
        String out = s.hasNext() ? s.next() : "";
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    /** A small video of the given length, every frame a key frame so cuts are exact. */
    static File video(File dir, int seconds) throws Exception {
        File f = new File(dir, "source.mp4");
        // Generated by ffmpeg's test source at 10 frames a second; "-g 1" makes every frame a key
        // frame.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=10",
                "-c:v", "mpeg4", "-g", "1", f.getPath());
        return f;
    }

    public static double duration(File f) throws Exception {
        // ffprobe prints only the container's duration, in seconds.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()));
    }

    @Test
    public void trimCutsTheClipAndReportsSuccess() throws Exception {
        File source = video(folder.getRoot(), 4);
        File clip = new File(folder.getRoot(), "clip.mp4");
        // Integer.MIN_VALUE marks that no callback has come yet, kept apart from 0 for success and
        // from any error code.
        final int[] result = {Integer.MIN_VALUE};
        FFmpegManager.start(new FFmpegManager.Callback2() {
            @Override
            public void onSuccess() {
                result[0] = 0;
            }

            @Override
            public void onFailure(int error) {
                result[0] = error;
            }
        }, FFmpegCmd.buildTrim(source.getPath(), clip.getPath(), "1", "2"));
        // Polls for up to 60 s, idling the main looper on each pass so callbacks posted to it are
        // delivered.
        for (long end = System.currentTimeMillis() + 60000; result[0] == Integer.MIN_VALUE && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, result[0]);
        assertEquals(2.0, duration(clip), 0.15);
    }
}
