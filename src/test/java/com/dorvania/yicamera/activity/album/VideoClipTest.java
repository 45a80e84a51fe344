/*
 * Takes a 12-second album video through the clip editor with an author card, then adds a generated
 * tone from the phone's Music folder as background music. It then checks the saved MP4 in the DCIM
 * folder: its length, its streams and its kept timelapse genre. The helpers use ffprobe to read
 * each file's length, picture size and genre. decoderReads feeds these into
 * ShadowMediaMetadataRetriever, because the app's decoder only sees what is registered there. run
 * executes a command and returns its combined output, throwing on a non-zero exit.
 */
package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Arrays;

/** An album video trimmed, given a closing card and music from the phone, saved and played. */
public class VideoClipTest extends ScreenTest {

    @Test
    public void aClippedVideoGetsMusicFromThePhoneAndIsSavedToTheAlbumAndPlayed() throws Exception {
        signIn("13800006601");
        File source = AlbumTest.saveVideo(12);
        File song = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC + "/song.mp3");
        song.getParentFile().mkdirs();
        // A 20-second 660 Hz tone, longer than the 12-second clip it scores.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=660", "-t", "20", song.getPath());
        decoderReads(song);
        // Every media player reports 12000 ms with no preparation delay, matching the source
        // video's length.
        ShadowMediaPlayer.setMediaInfoProvider(media -> new ShadowMediaPlayer.MediaInfo(12000, 0));

        Intent fromPlayer = new Intent(RuntimeEnvironment.getApplication(), VideoClipActivity.class)
                .putExtra("videoInfo", AlbumTest.inAlbum(source));
        VideoClipActivity clip = open(VideoClipActivity.class, fromPlayer);
        ((CheckBox) clip.findViewById(R.id.cbAuthorName)).setChecked(true);
        ((EditText) clip.findViewById(R.id.etAuthorName)).setText("Ann");
        clip.findViewById(R.id.btnNext).performClick();
        Intent toMusic = awaitNextStarted(clip, VideoBackgroundMusicActivity.class);
        File clipped = new File(((VideoInfo) toMusic.getParcelableExtra("videoInfo")).filePath);
        // The clip keeps the source's length to within 1.1 seconds either way.
        double clipLength = seconds(clipped);
        assertEquals(12, clipLength, 1.1);
        assertEquals("Ann", PreferenceHelper.getInstance().getString("pref_key_timelapsed_author"));
        // The trimmed file is registered so the music screen can read its length and size.
        decoderReads(clipped);

        VideoBackgroundMusicActivity music = open(VideoBackgroundMusicActivity.class, toMusic);
        music.findViewById(R.id.rbMusicMine).performClick();
        Intent pick = awaitNextStarted(music, AudioSelectActivity.class);
        AudioSelectActivity songs = open(AudioSelectActivity.class, pick);
        ListView list = songs.findViewById(R.id.audioList);
        // Taps row 0, the only song in Music.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Returns the song picker's result to the music screen by hand.
        shadowOf(music).receiveResult(pick, shadowOf(songs).getResultCode(), shadowOf(songs).getResultIntent());
        music.findViewById(R.id.btnNext).performClick();
        // Matches MP4s in DCIM other than the source, so exactly one means the edited video was
        // written.
        FilenameFilter edited = (dir, name) -> name.endsWith(".mp4") && !name.equals(source.getName());
        awaitTrue(() -> new File(FileUtils.getDcimDir()).list(edited).length == 1);
        // The saved file is registered before the play screen reads it.
        decoderReads(new File(FileUtils.getDcimDir()).listFiles(edited)[0]);

        Intent played = awaitNextStarted(music, VideoPlayActivity.class);
        VideoInfo savedInfo = played.getParcelableExtra("videoInfo");
        File saved = new File(savedInfo.filePath);
        assertEquals(new File(FileUtils.getDcimDir()), saved.getParentFile());
        assertEquals("timelapsed", savedInfo.extra);
        // Adding music must not change the clip's length by more than 0.2 seconds.
        assertEquals(clipLength, seconds(saved), 0.2);
        // csv output gives one line per stream type and then the genre tag. The file must
        // therefore hold exactly one video and one audio stream and still be tagged timelapsed.
        assertEquals("video\naudio\ntimelapsed\n", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format_tags=genre",
                "-of", "csv=p=0", saved.getPath()));
    }

    /** What the phone's decoder reads from the file: its length, picture size and genre tag. */
    static void decoderReads(File media) throws Exception {
        // Prints the first video stream as "WxH". A file with no video stream, such as the MP3,
        // prints nothing and splits into a single part.
        String[] size = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=p=0:s=x", media.getPath()).trim().split("x");
        // Duration in rounded milliseconds; for example, 12.04 s becomes "12040".
        ShadowMediaMetadataRetriever.addMetadata(media.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(seconds(media) * 1000)));
        ShadowMediaMetadataRetriever.addMetadata(media.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE,
                run("ffprobe", "-v", "error", "-show_entries", "format_tags=genre", "-of", "csv=p=0", media.getPath()).trim());
        // Width and height are only registered when both parts were found, which skips audio-only
        // files.
        if (size.length == 2) {
            ShadowMediaMetadataRetriever.addMetadata(media.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
            ShadowMediaMetadataRetriever.addMetadata(media.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        }
    }

    static double seconds(File media) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", media.getPath()).trim());
    }

    static String run(String... command) throws Exception {
        // Error output is merged in, so a failure message includes what the tool printed.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        // Output is drained before waitFor, so a full pipe can never leave the process blocked.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        if (p.waitFor() != 0) {
            throw new IllegalStateException(Arrays.toString(command) + ": " + out);
        }
        return out.toString();
    }
}
