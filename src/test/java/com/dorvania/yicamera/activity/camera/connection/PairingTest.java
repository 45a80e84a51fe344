/*
 * Drives the camera pairing screens under Robolectric, one screen at a time. Each test signs in,
 * sets the phone's network state with onWifi, opens a screen and follows the activities it starts,
 * using awaitTrue to wait for asynchronous work before it asserts. qrText turns the QR bitmap on
 * the code screen back into text, and bindKeyIn takes the bind key out of that text. The binding
 * test can then register that exact key with StandInServer before it taps Next. The ScreenTest
 * helpers signIn, open, follow, idle and awaitNextStarted carry the navigation between screens.
 */
package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.share.DeviceShareTest;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.StandInServer;

/**
 * Pairing a new camera: reset, Wi-Fi name and password, the QR code the camera scans,
 * then binding and naming it.
 */
public class PairingTest extends ScreenTest {

    @Test
    public void resetCameraThenWifiPasswordShowsTheWifiCodeWithABindKey() throws Exception {
        signIn("13800001101");
        onWifi("Home");
        // Both location permissions are granted first, so the reset button moves on to the Wi-Fi
        // form without the permission dialog that the third test goes through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity wait = open(WaitConnectionActivity.class);
        wait.findViewById(R.id.btnResetSuccess).performClick();

        ConfigWifiActivity config = follow(wait, ConfigWifiActivity.class);
        // The name field is filled from the SSID that onWifi gave the WifiManager connection.
        assertEquals("Home", ((TextView) config.findViewById(R.id.edtWifiName)).getText().toString());
        ((EditText) config.findViewById(R.id.edtWifiPassword)).setText("Secret;123");
        config.findViewById(R.id.btnConfigWifi).performClick();

        Activity code = follow(config, GenerateAndScanBarcodeActivity.class);
        awaitTrue(() -> qrText(code) != null);
        // The Java literal holds four backslashes, so the regex matches one real backslash before
        // the ';', which means the password's semicolon is escaped in the QR text. The code ends
        // with a B: field of word characters that holds the bind key.
        assertTrue(qrText(code), qrText(code).matches("WIFI:T:WPA;S:Home;P:Secret\\\\;123;B:\\w+;;"));
        // The password is also stored in preferences under WIFI_NAME_PWD_ followed by the SSID,
        // here WIFI_NAME_PWD_Home.
        assertEquals("Secret;123", PreferenceHelper.getInstance().getString("WIFI_NAME_PWD_Home"));
    }

    @Test
    public void cameraReportingTheBindKeyIsBoundAndNamed() throws Exception {
        signIn("13800001201");
        onWifi("Home");
        // Opens the code screen directly with the two extras it reads, skipping the reset and
        // Wi-Fi form screens.
        Intent wifi = new Intent(RuntimeEnvironment.getApplication(), GenerateAndScanBarcodeActivity.class)
                .putExtra("wifiName", "Home").putExtra("wifiPassword", "Secret#123");
        Activity code = open(GenerateAndScanBarcodeActivity.class, wifi);
        awaitTrue(() -> qrText(code) != null);
        // The key comes from the rendered code, so the binding registered here matches what a
        // camera scanning that code would report. It is registered before Next is tapped.
        StandInServer.bindDevice(bindKeyIn(qrText(code)), "TNPUSAQ-001201-ABCDE", 5);
        code.findViewById(R.id.btnNext).performClick();
        Activity binding = follow(code, ConnectionForBarcodeActivity.class);
        Button save = binding.findViewById(R.id.next);
        // Save only becomes visible after the binding screen has its answer, so the test waits for
        // it before naming.
        awaitTrue(() -> save.getVisibility() == View.VISIBLE);
        RecyclerView presets = binding.findViewById(R.id.rvCameraNames);
        // Preset row 1 fills the name field, and the next line checks that it holds "Bedroom".
        presets.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Bedroom", ((EditText) binding.findViewById(R.id.etCameraName)).getText().toString());
        save.performClick();

        // awaitNextStarted only returns the intent, so the success screen is opened by hand from
        // that intent, together with its uid extra.
        Intent success = awaitNextStarted(binding, CameraBindSuccessActivity.class);
        assertEquals("TNPUSAQ-001201-ABCDE", success.getStringExtra("uid"));
        open(CameraBindSuccessActivity.class, success).findViewById(R.id.btnStartUse).performClick();
        idle();
        // Tapping start-use on the success screen also finishes the binding screen below it.
        assertTrue(binding.isFinishing());
        boolean[] refreshed = {false};
        // Reloads the device list from the back end, so the nickname check reads the name the back
        // end stored.
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, rc, r) -> refreshed[0] = ok);
        awaitTrue(() -> refreshed[0]);
        assertEquals("Bedroom", DevicesManager.getInstance().findDeviceByUid("TNPUSAQ-001201-ABCDE").nickName);
    }

    /** Permission answers on the reset screen: a refused location stays, a granted camera opens the scanner. */
    @Test
    public void refusedLocationStaysOnTheResetScreenAndAGrantedCameraOpensTheScanner() throws Exception {
        StandInServer.addUser("erin@example.com", "Secret#123");
        MainActivity home = signInThroughLoginScreen(USA, "erin@example.com", "Secret#123");
        onWifi("Home");
        home.findViewById(R.id.ivAddCamera).performClick();
        Activity wait = follow(home, WaitConnectionActivity.class);

        // Location permission has not been granted here, so the reset button shows a dialog first,
        // and its right button leads to the system request.
        wait.findViewById(R.id.btnResetSuccess).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        idle();
        // Robolectric records a permission request as a started activity with the
        // ACTION_REQUEST_PERMISSIONS action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(wait).getNextStartedActivity().getAction());
        // The refusal is delivered by calling onRequestPermissionsResult directly, with both
        // location permissions denied.
        wait.onRequestPermissionsResult(110, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        // After the refusal nothing else is started and the screen stays open.
        assertNull(shadowOf(wait).getNextStartedActivity());
        assertFalse(wait.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        wait.findViewById(R.id.tvNOVoice).performClick();
        // Unlike location, camera permission is granted, so the tap opens the scanner. The extra
        // defaults to 0, so a missing INTENT_FROM would fail the check against 3.
        assertEquals(3, awaitNextStarted(wait, AppVersionQRCodeScanActivity.class).getIntExtra("INTENT_FROM", 0));
    }

    /** Without Wi-Fi the reset screen asks for it, and its one button leaves the pairing. */
    @Test
    public void withoutWifiTheResetScreenAsksForWifiAndItsButtonLeaves() throws Exception {
        StandInServer.addUser("gil@example.com", "Secret#123");
        MainActivity home = signInThroughLoginScreen(USA, "gil@example.com", "Secret#123");
        // Unlike the other tests, this one never calls onWifi before the reset screen opens.
        home.findViewById(R.id.ivAddCamera).performClick();
        Activity wait = follow(home, WaitConnectionActivity.class);

        // The Wi-Fi prompt is a SimpleDialogFragment, found by its tag.
        View alert = ((SimpleDialogFragment) ((FragmentActivity) wait).getSupportFragmentManager()
                .findFragmentByTag("SimpleDialogFragment")).getView();
        assertEquals(wait.getString(R.string.connect_to_wifi_msg), ((TextView) alert.findViewById(R.id.tvAntsDialogContent)).getText().toString());
        alert.findViewById(R.id.btnAntsDialogRight).performClick();
        idle();
        assertTrue(wait.isFinishing());
    }

    /** The phone on a Wi-Fi network with this name, as the system reports it. */
    public static void onWifi(String ssid) {
        // Sets both the Wi-Fi entry and the active network to a connected Wi-Fi NetworkInfo. It
        // also gives WifiManager a connection with this SSID and enables the GPS provider.
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The text of the QR code the screen shows, as the camera reads it; null while none is shown. */
    static String qrText(Activity screen) {
        ImageView image = screen.findViewById(R.id.ivBarcode);
        // Returns null until a BitmapDrawable is shown, so awaitTrue can poll this until the code
        // appears.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        try {
            // A bitmap that is shown but cannot be decoded becomes an AssertionError, rather than
            // a null that would look like "not yet shown".
            return DeviceShareTest.decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        } catch (Exception e) {
            throw new AssertionError("no readable QR code", e);
        }
    }

    /** The bind key the camera reads from the code. */
    static String bindKeyIn(String qrText) {
        // Takes the first B: field bounded by semicolons. For example "...;P:x;B:ab12;;" gives
        // "ab12". Text without that field fails the test and shows the text as the message.
        Matcher m = Pattern.compile(";B:(\\w+);").matcher(qrText);
        assertTrue(qrText, m.find());
        return m.group(1);
    }
}
