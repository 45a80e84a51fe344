/*
 * Puts a timelapse on the back end for a camera model that supports it, then downloads it from the
 * timelapse list, plays it and deletes it. The setup runs in order: publish the model feature,
 * bind the camera and wait for the device list. Then the CloudApi calls create and list the
 * timelapse, and a three-second video is uploaded where its play URL points. The player's subtitle
 * must show the one-hour span and the length it reads. Deleting must empty both the back end's
 * listing and the on-screen list. callback turns a CloudCallback into an AtomicReference that
 * BackendTest.await can wait on.
 */
package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.album.AlbumTest;
import com.dorvania.yicamera.activity.user.UserMessageActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.fragment.AlertCentreTest;
import com.dorvania.yicamera.fragment.AlertFragment;
import com.dorvania.yicamera.fragment.TimelapsedFragment;
import com.dorvania.yicamera.util.TimeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** A finished timelapse downloaded from the timelapse list, played and deleted. */
public class TimelapseVideoTest extends ScreenTest {
    private static final String CAMERA = "TNPUSAQ-004701-ABCDE";

    @Test
    public void aFinishedTimelapseIsDownloadedPlayedAndDeleted() throws Exception {
        // Marks the model prefix of CAMERA as supporting lapse video, which hasLapseVideoDevice
        // below depends on.
        StandInServer.publishModel("TNPUS", new JSONObject("{\"lapse_video\": {\"support\": \"y\"}}"));
        signIn("13800004701");
        BackendTest.bindCamera(CAMERA);
        // The refresh's own callback is ignored; the wait below checks the device manager's state
        // instead.
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (success, code, data) -> { });
        awaitTrue(() -> DevicesManager.getInstance().hasLapseVideoDevice() && DevicesManager.getInstance().hasPlatformDevice());
        // End time in seconds; the timelapse spans the hour before it, as the subtitle check
        // expects.
        long end = System.currentTimeMillis() / 1000;
        AtomicReference<Boolean> started = new AtomicReference<>();
        // This call with end and "3600" is what puts a timelapse on the back end; the listing
        // below reads its first entry.
        CloudApi.verifyCode(CAMERA, String.valueOf(end), "3600", callback(started));
        BackendTest.await(started);
        AtomicReference<List<TimelapsedPhotography>> onServer = new AtomicReference<>();
        CloudApi.getTimelapseList(CAMERA, 0, end + 60, "", 0, 100, callback(onServer));
        String url = BackendTest.await(onServer).get(0).videoPlayUrl;
        // The upload path is everything after "/upload/", which is 8 characters long. For example,
        // ".../upload/lapse/a.mp4" gives "lapse/a.mp4".
        AlbumTest.upload(url.substring(url.indexOf("/upload/") + 8), AlbumTest.makeVideo(3));
        // Every media source reports 3000 ms, shown as the "00:03" awaited below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // Opens the message screen on the timelapse page with the extras this test gives it.
        Intent fromSettings = new Intent(RuntimeEnvironment.getApplication(), UserMessageActivity.class)
                .putExtra("alertPageType", 2).putExtra("canReturn", true);
        UserMessageActivity screen = open(UserMessageActivity.class, fromSettings);
        AlertFragment alerts = (AlertFragment) screen.getSupportFragmentManager().findFragmentById(R.id.flUserMsgTip);
        TimelapsedFragment timelapses = AlertCentreTest.child(alerts, TimelapsedFragment.class);
        RecyclerView list = timelapses.getView().findViewById(R.id.cameraAlertList);
        AlertCentreTest.awaitRows(list, 1);
        AlertCentreTest.row(list, 1).performClick();

        Intent played = awaitNextStarted(screen, TimelapsedAlertVideoPlayActivity.class);
        TimelapsedPhotography item = played.getParcelableExtra("alertInfo");
        assertTrue(new File(item.filePath).length() > 0);
        TimelapsedAlertVideoPlayActivity player = open(TimelapsedAlertVideoPlayActivity.class, played);
        // The span is formatted from milliseconds, so the second values are multiplied by 1000.
        assertEquals(TimeUtil.formatToTimeStyle((end - 3600) * 1000L) + " - " + TimeUtil.formatToTimeStyle(end * 1000L),
                ((TextView) player.findViewById(R.id.tvSubtitle)).getText().toString());
        awaitTrue(() -> "00:03".contentEquals(((TextView) player.findViewById(R.id.videoTotalTime)).getText()));

        player.getMenuItem(R.id.delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        awaitTrue(player::isFinishing);
        // Cleared so the await waits for the new listing instead of returning the old one.
        onServer.set(null);
        CloudApi.getTimelapseList(CAMERA, 0, end + 60, "", 0, 100, callback(onServer));
        assertTrue(BackendTest.await(onServer).isEmpty());
        AlertCentreTest.awaitRows(list, 0);
    }

    /**
     * Only onSuccess fills the reference, so a failed call leaves it null.
     */
    static <T> CloudCallback<T> callback(AtomicReference<T> into) {
        return new CloudCallback<T>() {
            @Override
            public void onSuccess(int code, T result) {
                into.set(result);
            }
        };
    }
}
