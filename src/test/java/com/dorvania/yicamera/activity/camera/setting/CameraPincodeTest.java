/*
 * Exercises the PIN lock screen in its set, check and clear modes, which are chosen by the
 * pincodeType extra or by the hub's PIN row. Entry goes through type(), which writes the whole PIN
 * into the editable cell and waits until no dialog shows, so each entry finishes its back-end
 * round trip before the next. Setting takes the same PIN twice. Checking counts wrong tries, and
 * after five it disables entry; a check screen opened later still shows the lock.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.camera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.openSettings;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.returnTo;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.withUid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.PinCodeGridPasswordView;
import com.dorvania.yicamera.view.zjSwitch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The PIN lock of a camera: set, checked, cleared against the back end, and frozen. */
public class CameraPincodeTest extends ScreenTest {

    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    /** Types six digits into the PIN cells, as the keyboard does, and waits for the back end. */
    static void type(CameraPincodeSettingActivity screen, String pin) {
        PinCodeGridPasswordView cells = screen.findViewById(R.id.pswProtectionView);
        EditText field = null;
        // Keeps the last EditText child found; if there is none, field stays null and the
        // assertion below throws.
        for (int i = 0; i < cells.getChildCount(); i++) {
            field = cells.getChildAt(i) instanceof EditText ? (EditText) cells.getChildAt(i) : field;
        }
        assertTrue("the PIN cells take input", field.isEnabled());
        // Setting all six digits at once stands in for typing them one by one.
        field.setText(pin);
        // A hidden or absent latest dialog marks the end of the back-end call the entry started.
        awaitTrue(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    static String error(Activity screen) {
        TextView error = screen.findViewById(R.id.pswProtectionError);
        // Returns an empty string while the error line is hidden, so callers can compare the text
        // directly.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    static CameraPincodeSettingActivity openCheck(String uid) {
        // The checkPincode extra opens the screen in check mode, the way a caller asking for the
        // PIN would.
        return open(CameraPincodeSettingActivity.class, withUid(CameraPincodeSettingActivity.class, uid).putExtra("pincodeType", "checkPincode"));
    }

    @Test
    public void pinSetOnTheHubIsCheckedAgainstTheServerAndClearedThere() throws Exception {
        String uid = "TNPUSAQ-003201-ABCDE";
        camera("13800003201", uid, "{}");
        CameraSettingActivity hub = openSettings(uid);
        // The hub shows a dialog while it loads the camera, so the PIN switch is read only after
        // it closes.
        awaitTrue(() -> !ShadowDialog.getLatestDialog().isShowing());
        zjSwitch pinSwitch = (zjSwitch) ((LabelLayout) hub.findViewById(R.id.llPincode)).getIndicatorView();
        assertFalse(pinSwitch.isChecked());

        hub.findViewById(R.id.llPincode).performClick();
        CameraPincodeSettingActivity set = follow(hub, CameraPincodeSettingActivity.class);
        // The first entry sets the PIN and the second confirms it; the screen finishes only after
        // the matching second entry.
        type(set, "135790");
        type(set, "135790");
        assertTrue(set.isFinishing());
        returnTo(hub, set);
        assertTrue(pinSwitch.isChecked());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.llPincodeSetting).getVisibility());

        CameraPincodeSettingActivity check = openCheck(uid);
        type(check, "111111");
        // After one wrong entry, the error is pincode_protect_input_times formatted with 1 and 4.
        assertEquals(check.getString(R.string.pincode_protect_input_times, 1, 4), error(check));
        type(check, "135790");
        assertTrue(check.isFinishing());
        // A correct entry ends the check screen with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());

        // With a PIN already on, the same row now opens a screen where one correct entry clears
        // it.
        hub.findViewById(R.id.llPincode).performClick();
        CameraPincodeSettingActivity clear = follow(hub, CameraPincodeSettingActivity.class);
        type(clear, "135790");
        returnTo(hub, clear);
        assertEquals(View.GONE, hub.findViewById(R.id.llPincodeSetting).getVisibility());
        // A freshly opened hub reads the state again, showing that the clear reached the back end.
        CameraSettingActivity again = openSettings(uid);
        awaitTrue(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((zjSwitch) ((LabelLayout) again.findViewById(R.id.llPincode)).getIndicatorView()).isChecked());
    }

    @Test
    public void fiveWrongPinsFreezeTheEntryAlsoOnTheNextCheck() throws Exception {
        String uid = "TNPUSAQ-003202-ABCDE";
        camera("13800003202", uid, "{}");
        CameraPincodeSettingActivity set = open(CameraPincodeSettingActivity.class,
                withUid(CameraPincodeSettingActivity.class, uid).putExtra("pincodeType", "setPincode"));
        type(set, "135790");
        type(set, "135790");
        assertTrue(set.isFinishing());

        CameraPincodeSettingActivity check = openCheck(uid);
        // Five wrong entries in a row trigger the freeze; the error text takes the int 30 and the
        // cells are disabled, but the screen stays open.
        for (int i = 0; i < 5; i++) {
            type(check, "111111");
        }
        assertEquals(check.getString(R.string.pincode_protect_freeze_time, 30), error(check));
        assertFalse(check.findViewById(R.id.pswProtectionView).isEnabled());
        assertFalse(check.isFinishing());

        CameraPincodeSettingActivity later = openCheck(uid);
        // A new screen instance still shows the lock, now through pincode_protect_locked with the
        // long 30L, so the freeze is held beyond the screen that caused it.
        assertEquals(later.getString(R.string.pincode_protect_locked, 30L), error(later));
        assertFalse(later.findViewById(R.id.pswProtectionView).isEnabled());
    }
}
