/*
 * Checks how the model of a camera being paired gets chosen, either by scanning its code on the
 * type screen or by tapping a type in the grid. A valid code for the current region sets
 * FirmwareChecker's model, returns RESULT_OK and moves on to the reset-wait screen. A code for
 * another region shows a dialog naming that region and can log the user out into the matching
 * login. The two helpers open the scanner with the camera permission granted and feed it a decoded
 * code.
 */
package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import standin.backend.StandInServer;

/** Telling the app which camera is being paired: scan its code or pick its type. */
public class CameraModelScanTest extends ScreenTest {

    @Test
    public void scannedCameraCodeSetsTheModelAndGoesOnToReset() {
        signIn("13800001301");
        // The country is set after signing in, because the region check compares the scanned code
        // against it.
        RegionHelper.setCountry("USA");
        Activity scan = openScannerFromTypeSelect();
        // deliverResult returns whether the scanner view took the result. A false here means the
        // activity never received the code.
        assertTrue(scan(scan, "H5US0000000000180101"));

        assertEquals("h20", FirmwareChecker.deviceModel);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        awaitNextStarted(scan, WaitConnectionActivity.class);
    }

    @Test
    public void pickedH30GoesThroughPowerOnToReset() {
        signIn("13800001302");
        RegionHelper.setCountry("USA");
        Activity types = open(CameraTypeSelectActivity.class);
        RecyclerView grid = types.findViewById(R.id.rvCameraType);
        // The second-to-last grid item is the one that sets appId to h30. Adding or reordering
        // types changes which entry this picks.
        grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 2).itemView.performClick();

        assertEquals("h30", FirmwareChecker.appId);
        Activity preConnect = follow(types, PreConnectActivity.class);
        preConnect.findViewById(R.id.btnNext).performClick();
        awaitNextStarted(preConnect, WaitConnectionActivity.class);
    }

    /** A US camera too old for another region: the user is sent to log in again in the USA. */
    @Test
    public void cameraOfAnotherRegionNamesItAndReopensLoginThere() {
        signIn("13800001303");
        // With EU set, the US code below counts as belonging to another region.
        RegionHelper.setCountry("EU");
        Activity scan = openScannerFromTypeSelect();
        assertTrue(scan(scan, "H4US0000000000170101"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.tvAntsDialogContent)).getText().toString();
        // The message must name the camera's region, and the failure message shows the actual
        // text.
        assertTrue(message, message.contains("United States") && !message.contains("China"));
        dialog.findViewById(R.id.btnAntsDialogRight).performClick();

        // Confirming logs the user out before the login screen opens.
        assertFalse(UserManager.getInstance().getUser().isLoggedIn());
        Intent login = awaitNextStarted(scan, LoginPlatformInternationalActivity.class);
        assertEquals("United States", login.getStringExtra("LoginAreaKey"));
        // Opening that login with the intent's LoginAreaKey switches the app's region to the USA.
        open(LoginPlatformInternationalActivity.class, login);
        assertTrue(RegionHelper.isUsa());
    }

    /**
     * A camera for mainland China scanned in the international app names the app it needs. No view
     * leads to the type screen (only the scanner's dialog action 1, never set, opens it), so the
     * test opens it after signing in.
     */
    @Test
    public void aMainlandChinaCameraInTheInternationalAppNamesTheAppForMainlandChina() {
        StandInServer.addUser("ivan@example.com", "Secret#123");
        // Sign-in goes through the login screen with the USA region, as the international app
        // does.
        signInThroughLoginScreen(USA, "ivan@example.com", "Secret#123");
        Activity scan = openScannerFromTypeSelect();
        assertTrue(scan(scan, "H5CN0000000000180101"));
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAntsDialogContent)).getText().toString();
        assertEquals("This camera is for mainland China. Please use the app for mainland China.", message);
    }

    /** The type screen's scan entry, with the camera permission granted, and the scanner it opens. */
    private static Activity openScannerFromTypeSelect() {
        // The permission is granted before the click, so the scan entry opens the scanner directly
        // instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity types = open(CameraTypeSelectActivity.class);
        types.findViewById(R.id.tvCameraTypeQrScan).performClick();
        return follow(types, AppVersionQRCodeScanActivity.class);
    }

    /** The phone camera decoding this code in the scanner's view. */
    static boolean scan(Activity scanner, String code) {
        boolean delivered = ((ZXingScannerView) scanner.findViewById(R.id.scannerView))
                .deliverResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        // The scanner's reaction, such as setting the model, a dialog or a next screen, happens on
        // queued work, so idle runs it before callers check anything.
        idle();
        return delivered;
    }
}
