package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.GalleryDbManager;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.fragment.AlbumFragment;
import com.dorvania.yicamera.fragment.AlertCentreTest;
import com.dorvania.yicamera.fragment.PhotoFragment;
import com.dorvania.yicamera.fragment.VideoFragment;
import com.dorvania.yicamera.service.AntsGalleryManagerService;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.backend.StandInServer;
import standin.media.MediaStoreProvider;

/** The local album: photos and videos in the album folder, viewed and deleted (jobs #63, #64). */
public class AlbumTest extends ScreenTest {

    @Test
    public void aSnapshotAndARecordingInTheAlbumFolderAreShownAndTheSnapshotViewedAndDeleted() throws Exception {
        signIn("13800006301");
        File photo = new File(FileUtils.createFilePath(".jpg"));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        File video = saveVideo(2);

        AlbumActivity album = open(AlbumActivity.class);
        AlbumFragment fragment = (AlbumFragment) album.getSupportFragmentManager().findFragmentById(R.id.albumFragmentContainer);
        GridView photos = AlertCentreTest.child(fragment, PhotoFragment.class).getView().findViewById(R.id.photoGridView);
        assertEquals(1, items(photos));
        assertEquals(album.getString(R.string.album_today), header(photos));

        tap(photos, 0);
        PhotoViewerActivity viewer = follow(album, PhotoViewerActivity.class);
        assertEquals("1/1", viewer.getTitle().toString());
        viewer.finish();

        fragment.getView().findViewById(R.id.imageEdit).performClick();
        tap(photos, 0);
        album.findViewById(R.id.albumDelete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        assertFalse(photo.exists());
        assertEquals(0, items(photos));

        fragment.getView().findViewById(R.id.albumVideo).performClick();
        GridView videos = AlertCentreTest.child(fragment, VideoFragment.class).getView().findViewById(R.id.videoGridView);
        tap(videos, AlbumUtil.getInstance().getVideos().indexOf(inAlbum(video)));
        VideoInfo played = awaitNextStarted(album, VideoPlayActivity.class).getParcelableExtra("videoInfo");
        assertEquals(video.getPath(), played.filePath);
    }

    /**
     * A recording of this many seconds saved to the album folder as the player saves one, with
     * storage allowed and the phone's media store and gallery service running over it.
     */
    public static File saveVideo(int seconds) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File video = new File(FileUtils.createFilePath(".mp4"));
        Files.write(video.toPath(), makeVideo(seconds));
        Robolectric.buildService(AntsGalleryManagerService.class).create().startCommand(0, 1);
        awaitTrue(() -> GalleryDbManager.getInstance().getVideoDao().findVideo("video_file_path", video.getPath()) != null);
        return video;
    }

    /** The album's entry for this video (earlier tests' videos may be listed too). */
    public static VideoInfo inAlbum(File video) {
        for (VideoInfo info : AlbumUtil.getInstance().fetchVideos(true)) {
            if (video.getPath().equals(info.filePath)) {
                return info;
            }
        }
        throw new AssertionError("not in the album: " + video);
    }

    /** The grid's item cells (headers and fillers left out). */
    static int items(GridView grid) {
        int n = 0;
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            n += grid.getAdapter().isEnabled(p) ? 1 : 0;
        }
        return n;
    }

    static String header(GridView grid) {
        View cell = grid.getAdapter().getView(0, null, grid);
        return ((TextView) cell.findViewById(R.id.albumTitle)).getText().toString();
    }

    static void tap(GridView grid, int item) {
        for (int p = 0, n = 0; p < grid.getAdapter().getCount(); p++) {
            if (grid.getAdapter().isEnabled(p) && n++ == item) {
                grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, grid.getAdapter().getItemId(p));
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** A small MP4 as the cameras record: 160x120, 20 fps, a key frame a second, no sound; made with ffmpeg. */
    public static byte[] makeVideo(int seconds) throws Exception {
        File out = File.createTempFile("clip", ".mp4");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=20",
                "-t", String.valueOf(seconds), "-g", "20", "-pix_fmt", "yuv420p", out.getAbsolutePath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed");
        }
        byte[] bytes = Files.readAllBytes(out.toPath());
        out.delete();
        return bytes;
    }

    /** Puts a file on the back end as a camera uploads it; returns its address. */
    public static String upload(String name, byte[] body) throws Exception {
        String url = StandInServer.baseUrl() + "/upload/" + name;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException("upload failed: " + c.getResponseCode());
        }
        return url;
    }
}
