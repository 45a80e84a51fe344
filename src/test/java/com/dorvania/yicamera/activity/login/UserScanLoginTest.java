package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job #8: the signed-in user approves the login that another device's QR code asks for. */
public class UserScanLoginTest extends ScreenTest {

    @Test
    public void approvingTheScannedLoginClosesTheScreenWithoutAnError() {
        signIn("13800000081");
        // As DeviceShareQRCodeScanActivity opens it for a code "1&<region + 30 characters>".
        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), UserScanLoginActivity.class)
                .putExtra("SCAN_RESULT", "US0123456789abcdef0123456789abcd");
        Activity confirm = open(UserScanLoginActivity.class, scanned);
        confirm.findViewById(R.id.btn_login).performClick();

        awaitTrue(confirm::isFinishing);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
