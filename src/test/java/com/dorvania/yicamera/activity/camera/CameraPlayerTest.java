/*
 * Covers the live-view player opened from a camera card: dragging the SD-card timeline and
 * returning live, a refused echo-cancelling talk, saving snapshots and recordings and counting
 * traffic, and alerts grouped by day. Each test first publishes the camera's model on
 * StandInServer and binds the camera to a signed-in user, then waits for the card and the player's
 * stream start. Frames only advance as the main looper's clock is idled forward. The text, drag,
 * savedMessage and upload helpers read results back from views, the latest popup and the server.
 */
package com.dorvania.yicamera.activity.camera;

import static com.syvolin.ffmpeg.FFmpegManagerTest.duration;
import static com.syvolin.ffmpeg.FFmpegManagerTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.dorvania.yicamera.activity.user.TrafficStatisticsActivity;
import com.dorvania.yicamera.activity.user.UserSettingActivity;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.PinnedHeaderListView;
import com.syvolin.camera.sdk.AntsCamera;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import standin.backend.StandInServer;

/**
 * The live-view player of a camera, opened from its card on the camera list. The camera stand-in
 * connects at once and, once playing, sends the stream-start and frames of its own picture, live
 * or from its SD card; its frames come as the main looper's clock goes on.
 */
public class CameraPlayerTest extends ScreenTest {

    /** A platform ("common" model) camera with these abilities, bound to a freshly signed-in user. */
    static void boundCamera(String mobile, String uid, String... abilities) throws Exception {
        // The model is published before sign-in and binding, so the app reads the abilities when
        // it first loads the device.
        publishModel(uid, abilities);
        signIn(mobile);
        BackendTest.bindCamera(uid);
    }

    /** A platform camera with these abilities, bound to a new account that signs in through the login screen: its camera tab. */
    static MainActivity signInWithCamera(String account, String uid, String... abilities) throws Exception {
        publishModel(uid, abilities);
        userWithCameras(account, 10000, uid);
        return signInThroughLoginScreen(USA, account, "Secret#123");
    }

    static void publishModel(String uid, String... abilities) throws Exception {
        JSONObject model = new JSONObject();
        for (String ability : abilities) {
            // "name+" also sets the ability's extra flag ("ex").
            model.put(ability.replace("+", ""), new JSONObject().put("support", "y").put("ex", ability.endsWith("+") ? "y" : "n"));
        }
        // The model is keyed by the uid's first five characters; a shorter uid throws.
        StandInServer.publishModel(uid.substring(0, 5), model);
    }

    /** Opens the camera tab and waits for the camera's card. */
    static View cameraCard(MainActivity home) {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The test takes the last row as the camera's card once its view type is above 1, so
        // earlier rows are not clicked.
        awaitTrue(() -> list.getChildCount() > 0 && list.getChildViewHolder(list.getChildAt(list.getChildCount() - 1)).getItemViewType() > 1);
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** Opens the camera tab and taps the camera's card. */
    static CameraPlayerV2Activity openFromCard() {
        return openFromCard(open(MainActivity.class));
    }

    static CameraPlayerV2Activity openFromCard(MainActivity home) {
        cameraCard(home).performClick();
        // Opens the player from the intent the tap started, after waiting for that intent.
        return open(CameraPlayerV2Activity.class, awaitNextStarted(home, CameraPlayerV2Activity.class));
    }

    /** The camera's stream-start, live (0) or SD-card playback (1), has reached the player: it stops buffering. */
    static void streamStarts(CameraPlayerActivity player, int liveFlag) {
        // Buffering is over when the spinner is hidden. The go-live button shows exactly when the
        // stream is SD-card playback (flag 1).
        awaitTrue(() -> !player.findViewById(R.id.loading_progress).isShown() && player.findViewById(R.id.btnGoLive).isShown() == (liveFlag == 1));
    }

    /** The camera the app's P2P layer holds for this uid: the stand-in that keeps its settings. */
    static AntsCamera camera(String uid) {
        return CameraManagerProxy.getCamera(DevicesManager.getInstance().findDeviceByUid(uid).toP2PDevice());
    }

    /** A finger dragging the view sideways by dx pixels and letting go. */
    static void drag(View view, float dx) {
        // One down, one move and one up event, 50 ms apart, running from x = 10 to 10 + dx along
        // the view's middle.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, y, 0));
    }

    /**
     * The card opens live view, whose frames the player shows, with the SD-card timeline the
     * camera answers enabled; a drag to before the recording the camera stored plays that recording
     * from its start, and "live" goes back.
     */
    @Test
    public void cardOpensLiveViewWhoseDraggedTimelinePlaysTheSdCardRecordingAndGoesBackLive() throws Exception {
        String uid = "TNPUSAQ-001601-ABCDE";
        // The current time is truncated to whole seconds, then 20 minutes are taken off. The 10 *
        // 60-second recording therefore ends ten minutes ago.
        long recorded = System.currentTimeMillis() / 1000 * 1000 - 20 * 60000;
        AntsCamera.addSdCardRecording(uid, recorded, 10 * 60);
        MainActivity home = signInWithCamera("cam1601@example.com", uid, "storage_status");
        CameraPlayerV2Activity player = openFromCard(home);
        assertEquals(uid, ((TextView) player.findViewById(R.id.tvTitleHalf)).getText().toString());
        streamStarts(player, 0);
        View timeline = player.findViewById(R.id.horizontalVideoSeekBar);
        assertTrue(timeline.isEnabled());
        assertTrue(text(player, R.id.tvTimeHalf).startsWith(player.getString(R.string.live_video) + " | "));

        // Half an hour back lands before the recording's start, 20 minutes ago, so playback begins
        // at that start.
        drag(timeline, timeline.getWidth() / 2f); // half an hour back
        // A second of looper time lets the SD-card stream-start arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        streamStarts(player, 1);
        assertEquals(player.getString(R.string.history_video) + " | " + TimeUtil.formatTime(recorded), text(player, R.id.tvTimeHalf));
        // Speak is hidden during SD-card playback and returns when going live.
        assertFalse(player.findViewById(R.id.btnSpeak).isShown());

        player.findViewById(R.id.btnGoLive).performClick();
        streamStarts(player, 0);
        assertTrue(player.findViewById(R.id.btnSpeak).isShown());
    }

    /**
     * A camera set to phone talk shows the talk button; its echo-cancellation key check is
     * refused (no key is made), so each tap says so, no talk starts and the microphone is let go.
     */
    @Test
    public void talkOnAnEchoCancellingCameraStopsAtTheRefusedKeyCheck() throws Exception {
        String uid = "TNPUSAQ-001701-ABCDE";
        boundCamera("13800001701", uid, "image_index");
        MainActivity home = open(MainActivity.class);
        // Waits for the card first, so DevicesManager knows the device before camera(uid) looks it
        // up.
        cameraCard(home);
        // The audio mode is set on the camera before the player opens and reads it.
        camera(uid).getCommandHelper().setAudioMode(2);
        CameraPlayerV2Activity player = openFromCard(home);
        streamStarts(player, 0);
        View talk = player.findViewById(R.id.btnTalk);
        awaitTrue(talk::isShown);
        assertFalse(player.findViewById(R.id.btnSpeak).isShown());
        // Recording permission is granted, so the refusal can only come from the key check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Two taps show that a refused attempt leaves nothing behind that changes the next one.
        for (int tap = 0; tap < 2; tap++) {
            // Clears earlier toasts, so the check sees only this tap's message.
            ShadowToast.reset();
            talk.performClick();
            idle();
            assertEquals(player.getString(R.string.talk_mode_phone_mstar_aec_verity_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(player.findViewById(R.id.tvTalking).isShown());
            // Searches every live thread's stack for AecAudioEngine's read loop. Finding it would
            // mean the microphone is still being read.
            assertFalse("still recording", Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(frame -> frame.getClassName().equals("jni.AecAudioEngine$ReadLoop")));
        }
    }

    /**
     * The snapshot of the camera's picture shown is saved to the album with a popup that
     * opens it; a 3-second recording of the camera's frames is saved there as an MP4 of that length;
     * the bytes received are shown as the data rate and counted in the traffic statistics.
     */
    @Test
    public void snapshotAndRecordingOfTheCamerasPictureGoToTheAlbumAndItsTrafficIsCounted() throws Exception {
        String uid = "TNPUSAQ-001801-ABCDE";
        MainActivity home = signInWithCamera("cam1801@example.com", uid);
        CameraPlayerV2Activity player = openFromCard(home);
        streamStarts(player, 0);
        // Storage is granted before the snapshot, since both saves write to DCIM.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File album = new File(FileUtils.getDcimDir());

        player.findViewById(R.id.btnSnapshot).performClick();
        awaitTrue(() -> savedMessage() != null);
        assertEquals(player.getString(R.string.save_photo_msg), savedMessage().getText().toString());
        BufferedImage photo = ImageIO.read(album.listFiles((dir, name) -> name.endsWith(".jpg"))[0]);
        assertEquals("1280x720", photo.getWidth() + "x" + photo.getHeight()); // the resolution asked (auto: HD)
        // Compares opposite corners as a check that the picture is one solid colour.
        assertEquals(photo.getRGB(0, 0), photo.getRGB(1279, 719)); // one solid colour
        ((View) savedMessage().getParent()).findViewById(R.id.btnEnterAlbum).performClick();
        // The extra defaults to true here, so the test only passes if the photo album is asked for
        // explicitly.
        assertFalse(awaitNextStarted(player, AlbumActivity.class).getBooleanExtra("IS_VIDEO", true));

        player.findViewById(R.id.btnRecord).performClick();
        assertTrue(player.findViewById(R.id.recLayout).isShown());
        // Waits both clocks three seconds: the wall clock for the recording timer and the looper
        // for the frames.
        Thread.sleep(3000); // the app times the recording by the wall clock, the frames by the looper's
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        player.findViewById(R.id.btnRecord).performClick();
        awaitTrue(() -> player.getString(R.string.save_video_msg).equals(savedMessage().getText().toString()));
        File video = album.listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        assertEquals(3.0, duration(video), 0.1);
        // With -v error, decoding to the null muxer prints nothing when every frame decodes, so
        // the output must be empty.
        assertEquals("", run("ffmpeg", "-v", "error", "-i", video.getPath(), "-f", "null", "-")); // every frame decodes
        // Matches a rate like "12KB/s". The leading 1-9 rules out zero.
        assertTrue(text(player, R.id.tvKbps).matches("[1-9][0-9]*KB/s"));

        close(player); // the player counts the traffic when it closes
        home.findViewById(R.id.rbMyTab).performClick();
        home.findViewById(R.id.ivSetting).performClick();
        UserSettingActivity settings = follow(home, UserSettingActivity.class);
        settings.findViewById(R.id.llTrafficStatistics).performClick();
        Activity traffic = follow(settings, TrafficStatisticsActivity.class);
        // Traffic is counted only after the player closes, as the test's close step shows.
        assertNotEquals("0MB", text(traffic, R.id.tStatisticsNetFlow)); // the phone is on its mobile network
    }

    /** Alerts the camera uploaded, grouped by day; a video alert opens its downloaded clip. */
    @Test
    public void theCamerasAlertsAreListedByDayAndAVideoAlertOpensItsClip() throws Exception {
        String uid = "TNPUSAQ-002201-ABCDE";
        boundCamera("13800002201", uid);
        long now = System.currentTimeMillis();
        byte[] clip = "the clip the camera uploaded".getBytes();
        // The minute-old alert carries an uploaded clip. The one 26 hours old has none and falls
        // on an earlier day. The assertions below show that type 1 lists as motion and type 2 as
        // human.
        StandInServer.addAlert(uid, now - 60000, 0, 1, "", upload("alert/" + uid + "/1.mp4", clip));
        StandInServer.addAlert(uid, now - 26 * 3600000L, 0, 2, "", "");
        MainActivity home = open(MainActivity.class);
        cameraCard(home);
        // Waits until AlertManager holds both days before opening the player, so the list loads
        // complete.
        awaitTrue(() -> AlertManager.getInstance().getAlertDays(Collections.singletonList(uid), new ArrayList<>(Collections.singletonList(-1))).size() == 2);
        CameraPlayerV2Activity player = openFromCard(home);

        PinnedHeaderListView alerts = player.findViewById(R.id.pinnedListView);
        // Four rows: each day's header followed by its one alert.
        awaitTrue(() -> alerts.getAdapter().getCount() == 4);
        assertEquals(TimeUtil.formatMonthDay(now - 60000), text(alerts, 0, R.id.textItem));
        assertEquals(TimeUtil.formatTime(now - 60000), text(alerts, 1, R.id.messageItemTime));
        assertEquals(player.getString(R.string.checked_move), text(alerts, 1, R.id.messageItemSmg));
        assertEquals(TimeUtil.formatMonthDay(now - 26 * 3600000L), text(alerts, 2, R.id.textItem));
        assertEquals(player.getString(R.string.checked_human), text(alerts, 3, R.id.messageItemSmg));

        // Row 1 is the recent video alert.
        alerts.performItemClick(alerts.getAdapter().getView(1, null, alerts), 1, 0);
        Intent played = awaitNextStarted(player, MessageAlertVideoPlayActivity.class);
        // The clip the player opened must be byte-for-byte what was uploaded.
        assertArrayEquals(clip, Files.readAllBytes(new File(played.getStringExtra("path")).toPath()));
    }

    /** The message of the popup the player shows when a snapshot or recording is saved, once shown. */
    static TextView savedMessage() {
        // Null until a popup has been shown, which lets awaitTrue poll for it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null ? null : popup.getContentView().findViewById(R.id.tvSaveMsg);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(PinnedHeaderListView list, int position, int id) {
        // The row is inflated fresh, so rows that are not on screen can be read.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static String upload(String name, byte[] body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(StandInServer.baseUrl() + "/upload/" + name).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body);
        }
        // Unlike AlbumTest.upload, a failed PUT fails the test as an assertion and returns the
        // connection's URL.
        assertEquals(200, put.getResponseCode());
        return put.getURL().toString();
    }
}
