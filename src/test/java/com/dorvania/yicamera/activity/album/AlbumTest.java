/*
 * Drives the local album end to end: the test writes a JPEG and two ffmpeg-made MP4s into the
 * album folder, registers what the shadowed decoder should read from each video, and runs the
 * gallery service until its database lists them. It then walks from the My tab into the album to
 * check date headers, the photo viewer, deletion and the route to clipping. The static helpers are
 * shared with VideoClipTest and VideoPlayTest. saveVideo chains allowStorage, makeVideo,
 * VideoClipTest.decoderReads and the gallery service in that order, and inAlbum finds a saved file
 * in AlbumUtil's list. The grid helpers turn item indexes into adapter positions by skipping
 * disabled cells, which are headers and fillers.
 */
package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import standin.backend.StandInServer;
import standin.media.MediaStoreProvider;

/** The local album from the My tab: photos and videos in the album folder, dated, viewed and deleted. */
public class AlbumTest extends ScreenTest {

    @Test
    public void photosAndVideosInTheAlbumFolderAreShownDatedViewedAndDeleted() throws Exception {
        StandInServer.addUser("album6301@example.com", "Album6301");
        MainActivity home = signInThroughLoginScreen(USA, "album6301@example.com", "Album6301");
        // Permissions and the media store are set up before any file is written or the gallery
        // service runs, so those later steps work against them.
        allowStorage();
        File photo = new File(FileUtils.createFilePath(".jpg"));
        // A blank 64x48 JPEG. Only the fact that it decodes as an image matters: that lets the
        // grid replace the default thumbnail further down.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        File lapse = new File(FileUtils.createFilePath(".mp4"));
        // The genre tag marks this video as a timelapse. Later the play screen shows its edit
        // button because of it.
        Files.write(lapse.toPath(), makeVideo(4, "-metadata", "genre=timelapsed"));
        File older = new File(FileUtils.createFilePath(".mp4"));
        Files.write(older.toPath(), makeVideo(5));
        // Three days back in milliseconds is 3 * 24 * 3600 * 1000 = 259,200,000. Giving the file
        // that modified time makes the album list it under a month/day header instead of "today".
        long made = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
        older.setLastModified(made);
        // The decoder shadow only answers for paths registered with it, so both videos are
        // registered before the service scans them.
        VideoClipTest.decoderReads(lapse);
        VideoClipTest.decoderReads(older);
        // Runs the gallery service from the intent that sign-in started (the activity's next
        // started service) by hand, with flags 0 and start id 1.
        Robolectric.buildService(AntsGalleryManagerService.class, shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
        // The album shows what the gallery database holds, so the test waits until the older video
        // is recorded there.
        awaitTrue(() -> GalleryDbManager.getInstance().getVideoDao().findVideo("video_file_path", older.getPath()) != null);

        ((RadioButton) home.findViewById(R.id.rbMyTab)).performClick();
        // The fragment tagged "user" is the My tab. Its llPhotoSave2 row opens the album.
        home.getSupportFragmentManager().findFragmentByTag("user").getView().findViewById(R.id.llPhotoSave2).performClick();
        AlbumActivity album = follow(home, AlbumActivity.class);
        AlbumFragment fragment = (AlbumFragment) album.getSupportFragmentManager().findFragmentById(R.id.albumFragmentContainer);
        GridView photos = AlertCentreTest.child(fragment, PhotoFragment.class).getView().findViewById(R.id.photoGridView);
        // Only the one JPEG counts; header and filler cells are not items.
        assertEquals(1, items(photos));
        assertEquals(album.getString(R.string.album_today), headerOf(photos, 0));
        // getChildAt counts from the first visible row. Item 0's adapter position is therefore
        // shifted by getFirstVisiblePosition to reach its cell.
        ImageView shown = photos.getChildAt(position(photos, 0) - photos.getFirstVisiblePosition()).findViewById(R.id.ivImage);
        // The thumbnail loads asynchronously. It is done once the drawable no longer comes from
        // the default camera-picture resource.
        awaitTrue(() -> shown.getDrawable() != null && shadowOf(shown.getDrawable()).getCreatedFromResId() != R.drawable.img_camera_pic_def);

        tap(photos, 0);
        PhotoViewerActivity viewer = follow(album, PhotoViewerActivity.class);
        // The viewer's title is position over count; with one photo this gives "1/1".
        assertEquals("1/1", viewer.getTitle().toString());
        viewer.finish();

        // In edit mode a tap selects the photo instead of opening it, so the next tap marks it for
        // deletion.
        fragment.getView().findViewById(R.id.imageEdit).performClick();
        tap(photos, 0);
        album.findViewById(R.id.albumDelete).performClick();
        // Lets the confirmation dialog appear before it is looked up.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        assertFalse(photo.exists());
        // The grid refreshes after the deletion and has no items left.
        assertEquals(0, items(photos));

        fragment.getView().findViewById(R.id.albumVideo).performClick();
        GridView videos = AlertCentreTest.child(fragment, VideoFragment.class).getView().findViewById(R.id.videoGridView);
        // Earlier tests may have left videos in the list, so the timelapse's index is looked up in
        // AlbumUtil's list. This assumes the grid lists items in that same order.
        int lapseItem = AlbumUtil.getInstance().getVideos().indexOf(inAlbum(lapse));
        assertEquals(album.getString(R.string.album_today), headerOf(videos, lapseItem));
        // The older file's header is its modified date formatted as MM/dd.
        assertEquals(new SimpleDateFormat("MM/dd").format(new Date(made)),
                headerOf(videos, AlbumUtil.getInstance().getVideos().indexOf(inAlbum(older))));
        tap(videos, lapseItem);
        VideoPlayActivity player = follow(album, VideoPlayActivity.class);
        // The edit button is visible because this video carries the timelapse genre.
        assertEquals(View.VISIBLE, player.findViewById(R.id.albumEdit).getVisibility());
        player.findViewById(R.id.albumEdit).performClick();
        awaitNextStarted(player, VideoClipActivity.class);
    }

    /** Reading and writing the phone's storage allowed, and the phone's media store running over it. */
    static void allowStorage() {
        // Both read and write are granted, because the gallery service reads the folder and
        // deletion writes to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers MediaStoreProvider under MediaStore.AUTHORITY, so the app's media-store
        // queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * A recording of this many seconds, made with these ffmpeg options, saved to the album folder
     * as the player saves one, with the phone's media store, decoder and gallery service over it.
     */
    public static File saveVideo(int seconds, String... options) throws Exception {
        allowStorage();
        File video = new File(FileUtils.createFilePath(".mp4"));
        Files.write(video.toPath(), makeVideo(seconds, options));
        VideoClipTest.decoderReads(video);
        // Unlike the test above, this builds a fresh service without a start intent. It serves
        // callers that signed in without the login screen.
        Robolectric.buildService(AntsGalleryManagerService.class).create().startCommand(0, 1);
        // Returns only once the gallery database lists the path, so callers can pass the file
        // straight to inAlbum.
        awaitTrue(() -> GalleryDbManager.getInstance().getVideoDao().findVideo("video_file_path", video.getPath()) != null);
        return video;
    }

    /** The album's entry for this video (earlier tests' videos may be listed too). */
    public static VideoInfo inAlbum(File video) {
        // Matches on the exact path string. A file the service never indexed fails the test with
        // an AssertionError rather than returning null.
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
            // Enabled positions are items. For example, cells [header, item, item, filler] give 2.
            n += grid.getAdapter().isEnabled(p) ? 1 : 0;
        }
        return n;
    }

    /** The grid position of an item cell. */
    static int position(GridView grid, int item) {
        for (int p = 0, n = 0; p < grid.getAdapter().getCount(); p++) {
            // n++ compares before it increments, so item 0 is the first enabled position. With
            // [header, item, header, item], item 1 is position 3.
            if (grid.getAdapter().isEnabled(p) && n++ == item) {
                return p;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** The text of the header the item is listed under. */
    static String headerOf(GridView grid, int item) {
        String header = null;
        // Keeps the text of the last albumTitle seen before the item's position. If no header
        // comes before the item, the result is null.
        for (int p = 0; p < position(grid, item); p++) {
            // Each cell is inflated fresh with no recycled view, so off-screen cells are read too.
            View title = grid.getAdapter().getView(p, null, grid).findViewById(R.id.albumTitle);
            header = title != null ? ((TextView) title).getText().toString() : header;
        }
        return header;
    }

    static void tap(GridView grid, int item) {
        int p = position(grid, item);
        // Clicks through the grid's item listener with the cell's view, position and adapter id,
        // as a real tap delivers them.
        grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, grid.getAdapter().getItemId(p));
    }

    /** A small MP4 as the cameras record: 160x120, 20 fps, a key frame a second, no sound; made with ffmpeg. */
    public static byte[] makeVideo(int seconds, String... options) throws Exception {
        File out = File.createTempFile("clip", ".mp4");
        // A synthetic test pattern of 160x120 at 20 fps for the given seconds. -g 20 puts a key
        // frame every 20 frames, which is one per second. -y lets ffmpeg overwrite the empty temp
        // file.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=20", "-t", String.valueOf(seconds), "-g", "20", "-pix_fmt", "yuv420p"));
        // The extra options go before the output path, so they apply to the output file.
        command.addAll(Arrays.asList(options));
        command.add(out.getAbsolutePath());
        // Sends ffmpeg's own error output to the test's console.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed");
        }
        byte[] bytes = Files.readAllBytes(out.toPath());
        // The bytes are returned and the temp file removed, so callers choose where the video
        // goes.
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
        // Any response other than 200 throws, so a rejected upload stops the test here.
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException("upload failed: " + c.getResponseCode());
        }
        return url;
    }
}
