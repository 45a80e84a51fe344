/*
 * Plays an alert's video from the messages tab, end to end. The first test uploads a four-second
 * video, files an alert for it on the back end and opens it from the alert list. It then checks
 * the downloaded file byte for byte, the shown length, the copy saved to DCIM and the deletion the
 * back end records. The second test files an alert whose picture and video the back end stores
 * encrypted. It checks that the list thumbnail is decoded and the downloaded video begins with the
 * original bytes. Both tests reach the list through the same chain of fragments and
 * AlertCentreTest helpers.
 */
package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.album.AlbumTest;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.fragment.AlertCentreTest;
import com.dorvania.yicamera.fragment.CameraListFragmentTest;
import com.dorvania.yicamera.fragment.AlertFragment;
import com.dorvania.yicamera.fragment.MessageFragment;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import standin.backend.StandInServer;

/** Watching an alert's video from the messages tab. */
public class AlertVideoPlayTest extends ScreenTest {
    /**
     * Camera id bound to the signed-in account; the same id names the upload path and the alert.
     */
    private static final String CAMERA = "TNPUSAQ-004501-ABCDE";

    @Test
    public void anAlertVideoIsDownloadedPlayedSavedToTheAlbumAndDeleted() throws Exception {
        String user = signIn("13800004501").getUserName();
        BackendTest.bindCamera(CAMERA);
        byte[] video = AlbumTest.makeVideo(4);
        String url = AlbumTest.upload("alert/" + CAMERA + "/1.mp4", video);
        // The alert is dated a minute in the past, and the same millisecond value later names the
        // saved file and bounds the deleted-alert query.
        long time = System.currentTimeMillis() - 60000;
        StandInServer.addAlert(CAMERA, time, 0, 1, "", url);
        // Every media source reports 4000 ms, which the player shows as the "00:04" awaited below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));

        MainActivity home = open(MainActivity.class);
        // The alert list is opened only after the device list holds the one bound camera, so the
        // alert can be shown for it.
        awaitTrue(() -> DevicesManager.getInstance().getDevices().size() == 1);
        home.findViewById(R.id.rbMessageTab).performClick();
        AlertFragment alerts = (AlertFragment) home.getSupportFragmentManager().findFragmentByTag("alert");
        RecyclerView list = AlertCentreTest.child(alerts, MessageFragment.class).getView().findViewById(R.id.cameraAlertList);
        AlertCentreTest.awaitRows(list, 1);
        AlertCentreTest.row(list, 1).performClick();

        // The intent's "path" extra is where the video was downloaded before the player started;
        // its bytes must equal the upload.
        Intent played = awaitNextStarted(home, MessageAlertVideoPlayActivity.class);
        assertArrayEquals(video, Files.readAllBytes(new File(played.getStringExtra("path")).toPath()));
        MessageAlertVideoPlayActivity player = open(MessageAlertVideoPlayActivity.class, played);
        awaitTrue(() -> "00:04".contentEquals(((TextView) player.findViewById(R.id.videoTotalTime)).getText()));

        player.findViewById(R.id.alertSave).performClick();
        // The save button writes to the DCIM directory under a name built from the alert time by
        // TimeUtil.formatFileTime.
        File saved = new File(FileUtils.getDcimDir(), TimeUtil.formatFileTime(time) + ".mp4");
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));

        player.getMenuItem(R.id.delete).performClick();
        idle();
        // idle() lets the confirm dialog appear; its right button confirms the delete, and the
        // player then finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        awaitTrue(player::isFinishing);
        AtomicReference<List<AlertInfo>> deleted = new AtomicReference<>();
        // The query window is the alert time in seconds plus or minus 60. For example, a time of
        // 1,700,000,000,000 ms gives 1,699,999,940 to 1,700,000,060, with up to 100 results.
        HttpClientFactory.getClient(false).getDeletedAlerts(user, time / 1000 - 60, time / 1000 + 60, 100, new CloudCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(int code, List<AlertInfo> result) {
                deleted.set(result);
            }
        });
        // BackendTest.await blocks until the callback filled the reference; exactly one deleted
        // alert must be reported.
        assertEquals(1, BackendTest.await(deleted).size());
        // The deleted record's picture field is expected to carry the URL that was passed to
        // addAlert.
        assertEquals(url, deleted.get().get(0).picture);
    }

    /** Point 8: media the camera encrypted with its key are decrypted for the list and the player. */
    @Test
    public void anAlertTheCameraEncryptedShowsItsPictureAndPlaysItsVideo() throws Exception {
        // As on a phone, bytes that are no picture decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Signs in with the camera already bound, using empty settings objects.
        MainActivity home = CameraListFragmentTest.signedInWithCamera("ida@example.com", "TNPUSAQ-004502-ABCDE", "{}", "{}");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // An 80x60 RGB image encoded as JPEG by ImageIO gives picture bytes that decode as a real
        // image.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        byte[] video = AlbumTest.makeVideo(4);
        // The back end stores both media encrypted with the camera's key, so the list and the
        // player only get them by decrypting.
        StandInServer.addEncryptedAlert("TNPUSAQ-004502-ABCDE", System.currentTimeMillis() - 60000, 0, 1, picture.toByteArray(), video);

        home.findViewById(R.id.rbMessageTab).performClick();
        AlertFragment alerts = (AlertFragment) home.getSupportFragmentManager().findFragmentByTag("alert");
        RecyclerView list = AlertCentreTest.child(alerts, MessageFragment.class).getView().findViewById(R.id.cameraAlertList);
        AlertCentreTest.awaitRows(list, 1);
        ImageView thumbnail = AlertCentreTest.row(list, 1).findViewById(R.id.messageItemAlertImg);
        // the picture cropped to the thumbnail's 96x54 (the placeholder is 64x36)
        awaitTrue(() -> thumbnail.getDrawable().getIntrinsicWidth() == 96 && thumbnail.getDrawable().getIntrinsicHeight() == 54);
        AlertCentreTest.row(list, 1).performClick();
        Intent played = awaitNextStarted(home, MessageAlertVideoPlayActivity.class);
        byte[] downloaded = Files.readAllBytes(new File(played.getStringExtra("path")).toPath());
        // Only the first video.length bytes are compared, so the check still passes if the
        // decrypted file runs longer than the original.
        assertArrayEquals(video, Arrays.copyOf(downloaded, video.length));
        open(MessageAlertVideoPlayActivity.class, played);
    }
}
