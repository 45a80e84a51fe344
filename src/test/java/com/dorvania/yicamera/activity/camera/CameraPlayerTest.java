package com.dorvania.yicamera.activity.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.PinnedHeaderListView;
import com.syvolin.camera.sdk.AntsCamera;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.EventInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.backend.StandInServer;

/**
 * The live-view player of a camera, opened from its card on the camera list. The camera stand-in
 * connects at once and sends no frames: where a job needs the stream, the test delivers the
 * video-info event that the camera SDK reports when a stream (live, or SD-card playback) starts.
 */
public class CameraPlayerTest extends ScreenTest {

    /** A platform ("common" model) camera with these abilities, bound to a freshly signed-in user. */
    static void boundCamera(String mobile, String uid, String... abilities) throws Exception {
        JSONObject model = new JSONObject();
        for (String ability : abilities) {
            // "name+" also sets the ability's extra flag ("ex").
            model.put(ability.replace("+", ""), new JSONObject().put("support", "y").put("ex", ability.endsWith("+") ? "y" : "n"));
        }
        StandInServer.publishModel(uid.substring(0, 5), model);
        signIn(mobile);
        BackendTest.bindCamera(uid);
    }

    /** Opens the camera tab and waits for the camera's card. */
    static View cameraCard(MainActivity home) {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        awaitTrue(() -> list.getChildCount() > 0 && list.getChildViewHolder(list.getChildAt(list.getChildCount() - 1)).getItemViewType() > 1);
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** Opens the camera tab and taps the camera's card. */
    static CameraPlayerV2Activity openFromCard() {
        MainActivity home = open(MainActivity.class);
        cameraCard(home).performClick();
        return follow(home, CameraPlayerV2Activity.class);
    }

    /** The camera SDK's report that a stream started: live (0) or SD-card playback (1). */
    static void streamStarts(CameraPlayerActivity player, int liveFlag) {
        AVFrame info = new AVFrame();
        info.liveFlag = liveFlag;
        player.receiveVideoInfoChanged(info);
        idle();
    }

    /** The camera the app's P2P layer holds for this uid: the stand-in that keeps its settings. */
    static AntsCamera camera(String uid) {
        return CameraManagerProxy.getCamera(DevicesManager.getInstance().findDeviceByUid(uid).toP2PDevice());
    }

    /** A finger dragging the view sideways by dx pixels and letting go. */
    static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, y, 0));
    }

    /** The camera's last frame, kept from an earlier viewing: the player shows it until video comes. */
    static void showsFrame(String uid) throws Exception {
        DeviceInfo device = new DeviceInfo();
        device.uid = uid;
        File lastFrame = new File(device.getSnapshotPath());
        lastFrame.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(lastFrame)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A recording on the camera's SD card, as the camera stand-in keeps them for CMD.getEvents. */
    @SuppressWarnings("unchecked")
    static void recordOnSdCard(AntsCamera camera, long start, int seconds) throws Exception {
        EventInfo event = new EventInfo();
        event.sTimeDay = Calendar.getInstance();
        event.sTimeDay.setTimeInMillis(start);
        event.length = seconds;
        Field events = AntsCamera.class.getDeclaredField("events");
        events.setAccessible(true);
        ((List<EventInfo>) events.get(camera)).add(event);
    }

    /** Job #16: the SD-card timeline comes from the camera; a drag onto it seeks, and "live" goes back. */
    @Test
    public void cardOpensLiveViewWhichSeeksIntoTheSdCardRecordingAndBackToLive() throws Exception {
        String uid = "TNPUSAQ-001601-ABCDE";
        boundCamera("13800001601", uid, "storage_status");
        MainActivity home = open(MainActivity.class);
        View card = cameraCard(home);
        recordOnSdCard(camera(uid), System.currentTimeMillis() - 40 * 60000, 20 * 60);
        card.performClick();
        CameraPlayerV2Activity player = follow(home, CameraPlayerV2Activity.class);
        assertEquals(uid, player.getIntent().getStringExtra("uid"));
        assertEquals(uid, ((TextView) player.findViewById(R.id.tvTitleHalf)).getText().toString());
        assertTrue(camera(uid).isConnected());
        TextView progress = player.findViewById(R.id.loading_progress);
        assertTrue(progress.isShown());
        assertEquals(player.getString(R.string.camera_buffing), progress.getText().toString());
        assertFalse(player.findViewById(R.id.btnSnapshot).isEnabled());

        streamStarts(player, 0);
        assertFalse(progress.isShown());
        View timeline = player.findViewById(R.id.horizontalVideoSeekBar);
        assertTrue(timeline.isEnabled());
        assertFalse(player.findViewById(R.id.btnGoLive).isShown());

        drag(timeline, timeline.getWidth() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(progress.isShown());
        assertFalse(timeline.isEnabled());
        streamStarts(player, 1);
        assertTrue(player.findViewById(R.id.btnGoLive).isShown());
        assertFalse(player.findViewById(R.id.btnSpeak).isShown());

        player.findViewById(R.id.btnGoLive).performClick();
        assertTrue(progress.isShown());
        streamStarts(player, 0);
        assertFalse(player.findViewById(R.id.btnGoLive).isShown());
        assertTrue(player.findViewById(R.id.btnSpeak).isShown());
    }

    /**
     * Job #17: a camera set to phone talk shows the talk button; its echo-cancellation key check is
     * refused (no key is made), so each tap says so and no talk starts.
     */
    @Test
    public void talkOnAnEchoCancellingCameraStopsAtTheRefusedKeyCheck() throws Exception {
        String uid = "TNPUSAQ-001701-ABCDE";
        boundCamera("13800001701", uid, "image_index");
        MainActivity home = open(MainActivity.class);
        View card = cameraCard(home);
        camera(uid).getCommandHelper().setAudioMode(2);
        card.performClick();
        CameraPlayerV2Activity player = follow(home, CameraPlayerV2Activity.class);
        streamStarts(player, 0);
        View talk = player.findViewById(R.id.btnTalk);
        awaitTrue(talk::isShown);
        assertFalse(player.findViewById(R.id.btnSpeak).isShown());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        for (int tap = 0; tap < 2; tap++) {
            ShadowToast.reset();
            talk.performClick();
            idle();
            assertEquals(player.getString(R.string.talk_mode_phone_mstar_aec_verity_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(player.findViewById(R.id.tvTalking).isShown());
        }
    }

    /**
     * Job #18: the snapshot of the frame shown (the camera's last frame; no video comes) is saved to
     * the album with a popup that opens it; a recording that got no frames is reported failed.
     */
    @Test
    public void snapshotOfTheShownFrameGoesToTheAlbumAndAnEmptyRecordingIsDropped() throws Exception {
        String uid = "TNPUSAQ-001801-ABCDE";
        boundCamera("13800001801", uid);
        MainActivity home = open(MainActivity.class);
        View card = cameraCard(home);
        showsFrame(uid);
        card.performClick();
        CameraPlayerV2Activity player = follow(home, CameraPlayerV2Activity.class);
        streamStarts(player, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File album = new File(FileUtils.getDcimDir());

        player.findViewById(R.id.btnSnapshot).performClick();
        awaitTrue(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(player.getString(R.string.save_photo_msg), ((TextView) popup.findViewById(R.id.tvSaveMsg)).getText().toString());
        assertEquals(1, album.listFiles((dir, name) -> name.endsWith(".jpg")).length);
        popup.findViewById(R.id.btnEnterAlbum).performClick();
        assertFalse(awaitNextStarted(player, AlbumActivity.class).getBooleanExtra("IS_VIDEO", true));

        player.findViewById(R.id.btnRecord).performClick();
        assertTrue(player.findViewById(R.id.recLayout).isShown());
        Thread.sleep(2100);
        player.findViewById(R.id.btnRecord).performClick();
        idle();
        assertEquals(player.getString(R.string.camera_record_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(player.findViewById(R.id.recLayout).isShown());
        assertEquals(0, album.listFiles((dir, name) -> !name.endsWith(".jpg")).length);
    }

    /** Job #22: alerts the camera uploaded, grouped by day; a video alert opens its downloaded clip. */
    @Test
    public void theCamerasAlertsAreListedByDayAndAVideoAlertOpensItsClip() throws Exception {
        String uid = "TNPUSAQ-002201-ABCDE";
        boundCamera("13800002201", uid);
        long now = System.currentTimeMillis();
        byte[] clip = "the clip the camera uploaded".getBytes();
        StandInServer.addAlert(uid, now - 60000, 0, 1, "", upload("alert/" + uid + "/1.mp4", clip));
        StandInServer.addAlert(uid, now - 26 * 3600000L, 0, 2, "", "");
        MainActivity home = open(MainActivity.class);
        View card = cameraCard(home);
        awaitTrue(() -> AlertManager.getInstance().getAlertDays(Collections.singletonList(uid), new ArrayList<>(Collections.singletonList(-1))).size() == 2);
        card.performClick();
        CameraPlayerV2Activity player = follow(home, CameraPlayerV2Activity.class);
        // The stream starts: a player left loading times out every 30 s (wall clock) on its timer
        // thread and reconnects, for a camera a later test no longer has.
        streamStarts(player, 0);

        PinnedHeaderListView alerts = player.findViewById(R.id.pinnedListView);
        awaitTrue(() -> alerts.getAdapter().getCount() == 4);
        assertEquals(TimeUtil.formatMonthDay(now - 60000), text(alerts, 0, R.id.textItem));
        assertEquals(TimeUtil.formatTime(now - 60000), text(alerts, 1, R.id.messageItemTime));
        assertEquals(player.getString(R.string.checked_move), text(alerts, 1, R.id.messageItemSmg));
        assertEquals(TimeUtil.formatMonthDay(now - 26 * 3600000L), text(alerts, 2, R.id.textItem));
        assertEquals(player.getString(R.string.checked_human), text(alerts, 3, R.id.messageItemSmg));

        alerts.performItemClick(alerts.getAdapter().getView(1, null, alerts), 1, 0);
        Intent played = awaitNextStarted(player, MessageAlertVideoPlayActivity.class);
        assertArrayEquals(clip, Files.readAllBytes(new File(played.getStringExtra("path")).toPath()));
    }

    static String text(PinnedHeaderListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static String upload(String name, byte[] body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(StandInServer.baseUrl() + "/upload/" + name).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, put.getResponseCode());
        return put.getURL().toString();
    }
}
