/*
 * Follows the help path after a binding fails: the diagnosis button appears, granting the camera
 * permission opens the scanner, and a scanned code opens the diagnosis screen. Picking the Wi-Fi
 * problem passes diagnosis type "1" to the proposal, whose next button leads through four Wi-Fi
 * check pages to the reset screen and then back to waiting for the camera.
 */
package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.base.LinkRouter;
import com.dorvania.yicamera.config.RegionHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Help after a failed pairing: diagnosis, the Wi-Fi checks, resetting the camera. */
public class PairingHelpTest extends ScreenTest {

    @Test
    public void failedBindingLeadsThroughDiagnosisAndWifiChecksToAFreshStart() {
        signIn("13800001401");
        RegionHelper.setCountry("USA");
        PairingTest.onWifi("Home");
        // LinkRouter is reset so that no state left by an earlier test steers the binding screen.
        LinkRouter.getInstance().reset();
        // A bind key and switchWifi false make the screen act as a fresh pairing that is waiting
        // to bind.
        Intent pending = new Intent(RuntimeEnvironment.getApplication(), ConnectionForBarcodeActivity.class)
                .putExtra("bindkey", "0123456789abcdef").putExtra("switchWifi", false);
        Activity binding = open(ConnectionForBarcodeActivity.class, pending);
        View diagnose = binding.findViewById(R.id.problemDiagnosis);
        // The diagnosis button only appears once binding has failed, so the test waits for it.
        awaitTrue(() -> diagnose.getVisibility() == View.VISIBLE);
        diagnose.performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(binding).getNextStartedActivity().getAction());
        // The screen asked for the camera permission with request code 103, and the granted answer
        // has to come back with that same code to reach the scanner.
        binding.onRequestPermissionsResult(103, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        Activity scanner = follow(binding, AppVersionQRCodeScanActivity.class);
        CameraModelScanTest.scan(scanner, "H5US0000000000180101");
        Activity diagnosis = follow(scanner, BindDiagnosisActivity.class);
        diagnosis.findViewById(R.id.diagnosis_error_wifi).performClick();
        Intent proposalIntent = awaitNextStarted(diagnosis, ProposalSolutionActivity.class);
        assertEquals("1", proposalIntent.getStringExtra("diagnosisType"));
        Activity proposal = open(ProposalSolutionActivity.class, proposalIntent);
        proposal.findViewById(R.id.btnNext).performClick();

        Activity wifiChecks = follow(proposal, DiagnosisWifiActivity.class);
        // The Wi-Fi check screen has four pages, and the next button on the last one opens the
        // reset screen.
        for (int page = 0; page < 4; page++) {
            wifiChecks.findViewById(R.id.btn_next).performClick();
            idle();
        }
        Activity reset = follow(wifiChecks, ResetCameraActivity.class);
        reset.findViewById(R.id.btnNext).performClick();
        awaitNextStarted(reset, WaitConnectionActivity.class);
    }
}
