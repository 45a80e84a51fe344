/*
 * Plays a 3-second timelapse-tagged video opened as the album opens it, then shares it. The share
 * record that TimelapsedVideoDbManager holds must point at a download whose bytes equal the local
 * file. Deleting it from the menu, with confirmation, closes the player and removes the file.
 * readAll collects a whole stream for that byte comparison.
 */
package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.TimelapsedVideoDbManager;
import com.dorvania.yicamera.bean.ShareInfo;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.view.media.IjkVideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** A timelapse video from the album played, uploaded to share and deleted. */
public class VideoPlayTest extends ScreenTest {

    @Test
    public void aTimelapseVideoIsPlayedUploadedForSharingAndDeleted() throws Exception {
        signIn("13800006501");
        File file = AlbumTest.saveVideo(3, "-metadata", "genre=timelapsed");
        // The media player reports 3000 ms, matching the 3-second file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoInfo video = AlbumTest.inAlbum(file);

        Intent fromAlbum = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("videoInfo", video)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        VideoPlayActivity player = open(VideoPlayActivity.class, fromAlbum);
        IjkVideoView view = player.findViewById(R.id.videoView);
        awaitTrue(view::isPlaying);

        player.findViewById(R.id.albumShare).performClick();
        // The share record appears once the upload completes, and its downloadUrl is fetched
        // directly.
        awaitTrue(() -> TimelapsedVideoDbManager.getInstance().getByLocalPath(file.getPath()) != null);
        ShareInfo shared = TimelapsedVideoDbManager.getInstance().getByLocalPath(file.getPath());
        try (InputStream onServer = new URL(shared.downloadUrl).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), readAll(onServer));
        }
        assertTrue(shared.isValid());

        player.getMenuItem(R.id.delete).performClick();
        // Lets the confirmation dialog appear before its right button is clicked.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        assertTrue(player.isFinishing());
        assertFalse(file.exists());
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8192-byte chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
