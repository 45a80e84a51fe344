/*
 * Moves an already bound camera to another Wi-Fi network. It binds and loads the device first,
 * then goes from the switch screen through the Wi-Fi form to the QR code. That code names the
 * camera with a D field instead of a bind key, and the screen after it offers a direct way back to
 * the home screen.
 */
package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Moving a bound camera to another Wi-Fi network through the QR code. */
public class SwitchWifiTest extends ScreenTest {

    @Test
    public void newWifiCodeNamesTheCameraAndNeedsNoBindKey() throws Exception {
        signIn("13800001501");
        PairingTest.onWifi("Office");
        // The camera is bound on the back end and the device list is refreshed, so the switch
        // screen can find it by uid.
        BackendTest.bindCamera("TNPUSAQ-001501-ABCDE");
        boolean[] loaded = {false};
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, rc, r) -> loaded[0] = ok);
        awaitTrue(() -> loaded[0]);

        Intent fromSettings = new Intent(RuntimeEnvironment.getApplication(), SwitchWifiActivity.class)
                .putExtra("uid", "TNPUSAQ-001501-ABCDE");
        Activity intro = open(SwitchWifiActivity.class, fromSettings);
        intro.findViewById(R.id.btnSwitchWifi).performClick();
        Activity config = follow(intro, ConfigWifiActivity.class);
        ((EditText) config.findViewById(R.id.edtWifiPassword)).setText("Office#456");
        config.findViewById(R.id.btnConfigWifi).performClick();

        Activity code = follow(config, GenerateAndScanBarcodeActivity.class);
        // A # in the password is not escaped, unlike the semicolon in PairingTest. D carries the
        // uid, and no B bind key is included.
        assertEquals("WIFI:T:WPA;S:Office;P:Office#456;D:TNPUSAQ-001501-ABCDE;;", PairingTest.qrText(code));
        code.findViewById(R.id.btnNext).performClick();
        Activity done = follow(code, ConnectionForBarcodeActivity.class);
        View backHome = done.findViewById(R.id.switchWifiSuccess);
        // The back-home button is visible straight away, with no waiting for a binding.
        assertEquals(View.VISIBLE, backHome.getVisibility());
        backHome.performClick();
        awaitNextStarted(done, MainActivity.class);
    }
}
