/*
 * Signs a user in through the login screen and grants the camera permission, then scans two login
 * codes. Each scan goes from the My tab through the QR scanner to the login confirmation, where it
 * taps Log in. The first code is one the back end issued through askQrLogin, so the confirmation
 * closes with no toast. The second is a code the back end never issued, so the confirmation closes
 * with the fail_to_login toast. scanAndLogIn drives the screens in a fixed order and returns the
 * confirmation so the caller can wait for it to finish.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareQRCodeScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import standin.backend.StandInServer;

/** The signed-in user approves the login that another device's QR code asks for; a code no device showed is refused. */
public class UserScanLoginTest extends ScreenTest {

    @Test
    public void theLoginAnotherDeviceAskedForIsApprovedAndAnUnknownOneRefused() {
        StandInServer.addUser("judy@example.com", "Secret#123");
        MainActivity home = signInThroughLoginScreen(USA, "judy@example.com", "Secret#123");
        // Granted before the first scan, so the scanner screen opens both times with the camera
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Activity approved = scanAndLogIn(home, StandInServer.askQrLogin("US"));
        awaitTrue(approved::isFinishing);
        // A null latest toast means no toast has been shown so far in this test, so the approval
        // raised no error.
        assertNull(ShadowToast.getTextOfLatestToast());

        Activity refused = scanAndLogIn(home, "US0123456789abcdef0123456789abcd");
        awaitTrue(refused::isFinishing);
        // Only the latest toast is checked, which is why the approved scan above must have left
        // none.
        assertEquals(refused.getString(R.string.fail_to_login), ShadowToast.getTextOfLatestToast());
    }

    /** The My tab's scan mark, the phone camera reading the login code "1&code", then Log in on the confirmation. */
    private static Activity scanAndLogIn(MainActivity home, String code) {
        home.findViewById(R.id.rbMyTab).performClick();
        // The scan mark lives in the view of the fragment tagged "user", which the tab click above
        // brings in.
        home.getSupportFragmentManager().findFragmentByTag("user").getView().findViewById(R.id.ivAddShareCamera).performClick();
        // follow waits for the scanner that the click started. The result is then handed straight
        // to its scanner view as a QR_CODE, with the "1&" prefix ahead of the code.
        DeviceShareQRCodeScanActivity scanner = follow(home, DeviceShareQRCodeScanActivity.class);
        ((ZXingScannerView) scanner.findViewById(R.id.scannerView)).deliverResult(new Result("1&" + code, null, null, BarcodeFormat.QR_CODE));
        Activity confirm = follow(scanner, UserScanLoginActivity.class);
        confirm.findViewById(R.id.btn_login).performClick();
        return confirm;
    }
}
