/*
 * Exercises services that the app starts from its screens or from other code. Robolectric records
 * startService calls without creating the services. So each test opens a screen, waits for the
 * expected start intents through startedServices, and creates and runs each service itself with
 * run. Files the services need are uploaded to the back end first. Results are read back from the
 * config store, the ads database, preferences, the gallery database or the log host.
 */
package com.dorvania.yicamera.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SplashActivity;
import com.dorvania.yicamera.ads.AdsDbManager;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.config.AdsAlertJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.backend.StandInServer;

/** The background services: splash assets, usage statistics, gallery, ad-alert picture. */
public class BackgroundServicesTest extends ScreenTest {
    /**
     * Body of every uploaded picture; each test reads the cached file back and compares it with
     * these bytes exactly.
     */
    public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    @Test
    public void theSplashCachesTheCloudPicturesTheAdAnimationAndTheAdsOfTheServerConfig() throws Exception {
        String cloud = upload("assets/cloud-8101.png", PNG);
        String animation = upload("assets/animation-8101.png", PNG);
        String ad = upload("assets/ad-8101.png", PNG);
        // One cloud-storage picture at index 0 and one ad animation, read back below through the
        // same index and getters.
        StandInServer.setAppConfig(new JSONObject().put("cloud_storage", new JSONObject().put("images",
                new JSONArray().put(new JSONObject().put("index", 0).put("url", cloud))))
                .put("ad_animation", new JSONObject().put("url", animation)));
        long now = System.currentTimeMillis();
        // The ad started a minute ago and expires a day (86400000 ms) from now, so it is current
        // when the splash fetches ads.
        StandInServer.addAd(new JSONObject().put("id", 8101).put("position", 1).put("imgUrl", ad)
                .put("startDateTimestamp", now - 60000).put("expireDateTimestamp", now + 86400000), false);

        // Launched as the launcher would launch it, through the package's launch intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(SplashActivity.class, launch);
        List<Intent> starts = new ArrayList<>();
        // Two download services must be started; each one runs only when run creates it, in the
        // order they were started.
        awaitTrue(() -> startedServices(SplashDownloadService.class, starts).size() == 2);
        for (Intent start : starts) {
            run(SplashDownloadService.class, start);
        }

        // The ad row appears once its picture is downloaded, with the local path of the cached
        // copy.
        awaitTrue(() -> !AdsDbManager.getInstance().queryAdsByPosition(1).isEmpty());
        assertArrayEquals(PNG, read(AdsDbManager.getInstance().queryAdsByPosition(1).get(0).localPath));
        assertArrayEquals(PNG, read(ConfigStore.getCloudStoragePic(0)));
        assertArrayEquals(PNG, read(ConfigStore.getAdAnimationPic()));
        assertEquals(animation, ConfigStore.getAdAnimation().url);
    }

    @Test
    public void queuedUsageEventsAreUploadedToTheLogHostOnTheMinute() throws Exception {
        long start = System.currentTimeMillis();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(SplashActivity.class, launch);
        List<Intent> starts = new ArrayList<>();
        awaitTrue(() -> startedServices(UploadStatsService.class, starts).size() == 1);
        UploadStatsService stats = run(UploadStatsService.class, starts.get(0));

        // Nothing reaches the log host when the service starts; events are sent only when the
        // stats task runs, which the test calls directly instead of waiting for its timer.
        assertNull(StandInServer.lastMessage("log"));
        stats.statsTask.run();
        JSONObject[] splash = new JSONObject[1];
        // Only events stamped at or after the test's start count, so entries queued by earlier
        // tests cannot satisfy the wait.
        awaitTrue(() -> (splash[0] = loggedSince(start, "PageSplash")) != null);
        assertEquals("e", splash[0].optString("t"));
        assertEquals("success", splash[0].optString("result"));
    }

    @Test
    public void theGalleryDatabaseFollowsTheMediaFilesAndTheAlbumBroadcasts() throws Exception {
        signIn("13800008401");
        // The video already exists in the DCIM folder before the main screen starts the gallery
        // service, so the service must find it by scanning.
        File dcim = new File(FileUtils.getDcimDir());
        dcim.mkdirs();
        File recorded = new File(dcim, "20261201120000000.mp4");
        Files.write(recorded.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});

        open(MainActivity.class);
        List<Intent> starts = new ArrayList<>();
        awaitTrue(() -> startedServices(AntsGalleryManagerService.class, starts).size() == 1);
        run(AntsGalleryManagerService.class, starts.get(0));
        awaitTrue(() -> paths().contains(recorded.getAbsolutePath()));

        File edited = new File(dcim, "20261201120500000.mp4");
        Files.write(edited.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The album broadcasts for adding and for removing a file must each update the gallery
        // database, and each change is checked on its own.
        AlbumUtil.getInstance().addToGallery(RuntimeEnvironment.getApplication(), edited.getAbsolutePath());
        awaitTrue(() -> paths().contains(edited.getAbsolutePath()));
        AlbumUtil.getInstance().removeFromGallery(RuntimeEnvironment.getApplication(), recorded.getAbsolutePath());
        awaitTrue(() -> !paths().contains(recorded.getAbsolutePath()));
        assertTrue(paths().contains(edited.getAbsolutePath()));
    }

    @Test
    public void theAdAlertPictureOfPositionFourIsCachedWithItsConfig() throws Exception {
        String picture = upload("assets/alert-8501.png", PNG);
        // Position 1 points at a loopback port that nothing is expected to serve; only the
        // position-4 picture must be cached.
        String ads = new JSONObject().put("ads", new JSONArray()
                .put(new JSONObject().put("id", 1).put("position", 1).put("imgUrl", "http://127.0.0.1:1/none.png"))
                .put(new JSONObject().put("id", 2).put("position", 4).put("imgUrl", picture))).toString();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DownloadAdsAlertService.class)
                .putExtra("ADS_ALERT_NEED_DOWNLOAD", true).putExtra("ADS_ALERT_JSON_STRING", ads);
        run(DownloadAdsAlertService.class, start);

        // Waits for the saved picture path, which is stored once the download has finished.
        awaitTrue(() -> !PreferenceHelper.getInstance().getString("ADS_ALERT_PIC_KEY").isEmpty());
        String path = PreferenceHelper.getInstance().getString("ADS_ALERT_PIC_KEY");
        // The cached name is "ads_alert_" plus the last segment of the picture address:
        // "assets/alert-8501.png" gives "ads_alert_alert-8501.png".
        assertTrue(path.endsWith("ads_alert_alert-8501.png"));
        assertArrayEquals(PNG, read(path));
        // The whole ads JSON is saved as well, and position 4 in it still carries the uploaded
        // address.
        assertEquals(picture, new AdsAlertJson(PreferenceHelper.getInstance().getString("ADS_ALERT_JSON_KEY")).getAdByPosition(4).getImgUrl());
    }

    /** The services of this class started so far, collected into found. */
    public static List<Intent> startedServices(Class<? extends Service> service, List<Intent> found) {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each start from the queue, so starts of other services are
        // dropped and a start is never seen twice; callers pass the same list on every poll so
        // matches accumulate.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts without an explicit component, such as implicit intents, are skipped.
            if (next.getComponent() != null && service.getName().equals(next.getComponent().getClassName())) {
                found.add(next);
            }
        }
        return found;
    }

    /** The service created and started with this intent, as the system does. */
    public static <T extends Service> T run(Class<T> service, Intent start) {
        // Created and given one start command with flags 0 and start id 1; the main looper is then
        // idled so work the service posts runs before the caller checks.
        T created = Robolectric.buildService(service, start).create().startCommand(0, 1).get();
        idle();
        return created;
    }

    /** The event of this name the log host got, queued since start, or null. */
    private static JSONObject loggedSince(long start, String name) {
        // The log body holds one JSON object per line, each with its events in a "data" array.
        String log = StandInServer.lastMessage("log");
        for (String line : log == null ? new String[0] : log.split("\n")) {
            JSONArray events;
            try {
                events = new JSONObject(line).getJSONArray("data");
            } catch (JSONException e) {
                // A line without a JSON "data" array fails the test at once instead of being
                // skipped.
                throw new IllegalStateException(e);
            }
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                // An event matches by its "c" name and by a "ts" no earlier than start; the first
                // match wins.
                if (name.equals(event.optString("c")) && event.optLong("ts") >= start) {
                    return event;
                }
            }
        }
        return null;
    }

    private static List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (VideoInfo video : AlbumUtil.getInstance().fetchVideos(true)) {
            paths.add(video.filePath);
        }
        return paths;
    }

    /** A file put on the back end as the vendor publishes it; returns its address. */
    public static String upload(String name, byte[] body) throws Exception {
        // The file is PUT under /upload/ and the response must be 200; the returned address is the
        // one the app downloads it from.
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + "/upload/" + name).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        assertEquals(200, c.getResponseCode());
        return StandInServer.baseUrl() + "/upload/" + name;
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }
}
