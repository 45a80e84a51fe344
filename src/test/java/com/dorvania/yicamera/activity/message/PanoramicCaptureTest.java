/*
 * Runs a panoramic capture from the camera player to the message list, then checks the saved and
 * deleted results. The test starts a sweep and polls the popup that announces the finished
 * capture. Its enter button leads to the panoramic list. There the capture's image is checked to
 * be four camera tiles stitched side by side. The test then saves the image to DCIM from the
 * viewer and deletes it in the list's edit mode, and the back end reports it as deleted.
 * sweepAllowed reads the player's private flag by reflection so the sweep is started only once the
 * player allows it.
 */
package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.activity.user.UserMessageActivity;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.fragment.AlertCentreTest;
import com.dorvania.yicamera.fragment.AlertFragment;
import com.dorvania.yicamera.fragment.CameraListFragmentTest;
import com.dorvania.yicamera.fragment.PanoramicFragment;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Panoramic captures listed, stitched, viewed, saved and deleted. */
public class PanoramicCaptureTest extends ScreenTest {
    private static final String CAMERA = "TNPUSAQ-004601-ABCDE";

    /** The camera uploads the capture of a sweep started in the player; the player's notice leads to it. */
    @Test
    public void aFinishedSweepIsListedStitchedFromItsTilesViewedSavedAndDeleted() throws Exception {
        // The first settings object marks move control and panorama photo as supported, which the
        // player needs to offer a sweep.
        MainActivity home = CameraListFragmentTest.signedInWithCamera("joy@example.com", CAMERA,
                "{move_control: {support: y}, panorama_photo: {support: y}}", "{}");
        card(home, CAMERA).performClick();
        CameraPlayerV2Activity player = follow(home, CameraPlayerV2Activity.class);
        // The player may start a sweep once the back end answered its alarm-video switch.
        awaitTrue(() -> sweepAllowed(player));
        player.findViewById(R.id.startPanoramaCapture).performClick();
        // One-element array so the lambda below can hand the found enter button out to the test.
        View[] enter = new View[1];
        awaitTrue(() -> {
            // Each poll moves the main looper two seconds ahead, so delayed work that brings up
            // the popup gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return shown != null && (enter[0] = shown.getContentView().findViewById(R.id.btnEnterPanorama)) != null;
        });
        enter[0].performClick();

        UserMessageActivity screen = follow(player, UserMessageActivity.class);
        AlertFragment alerts = (AlertFragment) screen.getSupportFragmentManager().findFragmentById(R.id.flUserMsgTip);
        PanoramicFragment panoramas = AlertCentreTest.child(alerts, PanoramicFragment.class);
        RecyclerView list = panoramas.getView().findViewById(R.id.cameraAlertList);
        AlertCentreTest.awaitRows(list, 1);
        AlertCentreTest.row(list, 1);
        // The capture's timestamp and image path are read from the fragment's list before the
        // stitched file is checked.
        long time = panoramas.alertMessages.get(0).timestamp;
        File panorama = new File(panoramas.alertMessages.get(0).getImagePath(screen));
        // Polls until the first item's status is 3, after which the stitched file is read.
        awaitTrue(() -> panoramas.alertMessages.get(0).status == 3);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds only the image size is filled into the options, and no bitmap is
        // built.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(panorama.getPath(), size);
        // the camera's tiles, a 160x90 picture for each quarter of the turn, side by side
        assertEquals(4 * 160, size.outWidth);
        assertEquals(90, size.outHeight);

        AlertCentreTest.row(list, 1).performClick();
        PanoramicCaptureViewerActivity viewer = follow(screen, PanoramicCaptureViewerActivity.class);
        viewer.findViewById(R.id.panoramicSave).performClick();
        // The saved copy lands in DCIM under the capture time formatted by
        // TimeUtil.formatFileTime, and must match the stitched file byte for byte.
        File saved = new File(FileUtils.getDcimDir(), TimeUtil.formatFileTime(time) + ".jpg");
        assertArrayEquals(Files.readAllBytes(panorama.toPath()), Files.readAllBytes(saved.toPath()));
        viewer.finish();

        // The edit button puts the list into selection mode; the row click then selects the
        // capture and the delete text removes it after confirmation.
        alerts.getView().findViewById(R.id.imageEdit).performClick();
        AlertCentreTest.row(list, 1).performClick();
        screen.findViewById(R.id.alertDeleteText).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        AlertCentreTest.awaitRows(list, 0);
        AtomicReference<List<AlertInfo>> deleted = new AtomicReference<>();
        String user = UserManager.getInstance().getUser().getUserName();
        // Same window as elsewhere: the capture time in seconds plus or minus 60, up to 100
        // results.
        HttpClientFactory.getClient(false).getDeletedAlerts(user, time / 1000 - 60, time / 1000 + 60, 100, new CloudCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(int code, List<AlertInfo> result) {
                deleted.set(result);
            }
        });
        assertEquals(1, BackendTest.await(deleted).size());
    }

    /**
     * A missing or unreadable field raises AssertionError, so the test fails at once instead of
     * polling forever.
     */
    private static boolean sweepAllowed(CameraPlayerV2Activity player) {
        try {
            Field allowed = CameraPlayerV2Activity.class.getDeclaredField("panoramaEnabled");
            allowed.setAccessible(true);
            return allowed.getBoolean(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
