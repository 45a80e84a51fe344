package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.album.AlbumTest;
import com.dorvania.yicamera.activity.user.UserMessageActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.fragment.AlertCentreTest;
import com.dorvania.yicamera.fragment.AlertFragment;
import com.dorvania.yicamera.fragment.PanoramicFragment;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;
import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import standin.backend.StandInServer;

/** Panoramic captures listed, stitched, viewed, saved and deleted (job #46). */
public class PanoramicCaptureTest extends ScreenTest {
    private static final String CAMERA = "TNPUSAQ-004601-ABCDE";

    @Test
    public void aCaptureIsStitchedFromItsTilesViewedSavedAndDeletedFromTheList() throws Exception {
        StandInServer.publishModel("TNPUS", new JSONObject("{\"panorama_photo\": {\"support\": \"y\"}}"));
        String user = signIn("13800004601").getUserName();
        BackendTest.bindCamera(CAMERA);
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (success, code, data) -> { });
        awaitTrue(() -> DevicesManager.getInstance().hasPanoramaPhotoDevice());
        long time = System.currentTimeMillis() - 60000;
        StandInServer.addAlert(CAMERA, time, 3, 1, AlbumTest.upload("panorama/1.tar", tiles(3, 64, 48)), "");

        Intent fromPlayer = new Intent(RuntimeEnvironment.getApplication(), UserMessageActivity.class).putExtra("alertPageType", 1);
        UserMessageActivity screen = open(UserMessageActivity.class, fromPlayer);
        AlertFragment alerts = (AlertFragment) screen.getSupportFragmentManager().findFragmentById(R.id.flUserMsgTip);
        PanoramicFragment panoramas = AlertCentreTest.child(alerts, PanoramicFragment.class);
        RecyclerView list = panoramas.getView().findViewById(R.id.cameraAlertList);
        AlertCentreTest.awaitRows(list, 1);
        AlertCentreTest.row(list, 1);
        File panorama = new File(panoramas.alertMessages.get(0).getImagePath(screen));
        awaitTrue(() -> panoramas.alertMessages.get(0).status == 3);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(panorama.getPath(), size);
        assertEquals(3 * 64, size.outWidth);
        assertEquals(48, size.outHeight);

        AlertCentreTest.row(list, 1).performClick();
        PanoramicCaptureViewerActivity viewer = follow(screen, PanoramicCaptureViewerActivity.class);
        viewer.findViewById(R.id.panoramicSave).performClick();
        File saved = new File(FileUtils.getDcimDir(), TimeUtil.formatFileTime(time) + ".jpg");
        assertArrayEquals(Files.readAllBytes(panorama.toPath()), Files.readAllBytes(saved.toPath()));
        viewer.finish();

        alerts.getView().findViewById(R.id.imageEdit).performClick();
        AlertCentreTest.row(list, 1).performClick();
        screen.findViewById(R.id.alertDeleteText).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        AlertCentreTest.awaitRows(list, 0);
        AtomicReference<List<AlertInfo>> deleted = new AtomicReference<>();
        HttpClientFactory.getClient(false).getDeletedAlerts(user, time / 1000 - 60, time / 1000 + 60, 100, new CloudCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(int code, List<AlertInfo> result) {
                deleted.set(result);
            }
        });
        assertEquals(1, BackendTest.await(deleted).size());
    }

    /** The camera's capture: a tar of this many JPEG tiles. */
    static byte[] tiles(int count, int width, int height) throws Exception {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(tar);
        for (int i = 0; i < count; i++) {
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            TarEntry entry = new TarEntry("tile" + i + ".jpg");
            entry.setSize(jpg.size());
            out.putNextEntry(entry);
            out.write(jpg.toByteArray());
            out.closeEntry();
        }
        out.close();
        return tar.toByteArray();
    }
}
