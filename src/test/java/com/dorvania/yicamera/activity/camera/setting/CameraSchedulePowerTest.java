/*
 * Sets a scheduled power-on time through the wheel picker dialog and checks what the server device
 * info keeps, including on a phone set to an Arabic locale. pickPowerOnAtHalfPastSeven opens the
 * schedule screen from the hub, opens the picker and uses wheels to collect its WheelViews in
 * depth-first child order. It then turns the first wheel to 7 and the second to 30 and confirms.
 * onServer fetches the saved ServerDeviceInfo and waits until the callback has filled it.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static com.dorvania.yicamera.activity.camera.setting.CameraOptionsTest.description;
import static com.dorvania.yicamera.activity.camera.setting.CameraOptionsTest.dialogView;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.camera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.DateTimePickerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import kankan.wheel.widget.WheelView;
import standin.backend.StandInServer;

/** Scheduled power on and off of a camera, kept in its server device info. */
public class CameraSchedulePowerTest extends ScreenTest {

    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    static ServerDeviceInfo onServer(String uid) {
        // Only onSuccess fills the holder; awaitTrue waits until it is no longer null.
        AtomicReference<ServerDeviceInfo> info = new AtomicReference<>();
        DevicesManager.getInstance().fetchServerDeviceInfo(uid, new CloudCallback<ServerDeviceInfo>() {
            @Override
            public void onSuccess(int code, ServerDeviceInfo data) {
                info.set(data);
            }
        });
        awaitTrue(() -> info.get() != null);
        return info.get();
    }

    static void wheels(View view, List<WheelView> into) {
        // Walks the view tree depth-first and adds wheels in child order, so list order follows
        // layout order.
        if (view instanceof WheelView) {
            into.add((WheelView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                wheels(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** Picks 07:30 as the power-on time on the schedule screen of the camera's settings and confirms it. */
    static CameraSchedulePowerActivity pickPowerOnAtHalfPastSeven(CameraSettingActivity hub) {
        hub.findViewById(R.id.llCameraTimingPowerOnOff).performClick();
        CameraSchedulePowerActivity schedule = follow(hub, CameraSchedulePowerActivity.class);

        schedule.findViewById(R.id.llCameraSchedulePowerOn).performClick();
        idle();
        View picker = dialogView(schedule, "mPickerDialogOn");
        List<WheelView> wheels = new ArrayList<>();
        wheels(picker, wheels);
        // Item 7 on the first wheel and item 30 on the second give the 07:30 the tests expect, so
        // items count from zero in steps of one.
        wheels.get(0).setCurrentItem(7);
        wheels.get(1).setCurrentItem(30);
        ((DateTimePickerView) picker.findViewById(R.id.datePickerView)).getTvRight().performClick();
        return schedule;
    }

    @Test
    public void powerOnTimePickedOnTheWheelsIsSavedOnTheServerAndTheSwitchTurnsBothOff() throws Exception {
        String uid = "TNPUSAQ-002901-ABCDE";
        camera("13800002901", uid, "{time_poweron: {support: y}}");
        CameraSchedulePowerActivity schedule = pickPowerOnAtHalfPastSeven(openSettings(uid));
        // Only the time part after the space is checked; whatever precedes it in the description
        // is not.
        awaitTrue(() -> description(schedule, R.id.llCameraSchedulePowerOn).endsWith(" 07:30"));
        ServerDeviceInfo saved = onServer(uid);
        assertEquals(1, saved.powerOnSchedule.enable);
        // The saved time string must end in 0730; the characters before it are left open.
        assertTrue(saved.powerOnSchedule.time.endsWith("0730"));
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.llSchedulePowerSubItems).getVisibility());

        // The main switch turns both schedules off, but the saved power-on time stays 0730.
        schedule.findViewById(R.id.llCameraSchedulePower).performClick();
        awaitTrue(() -> schedule.findViewById(R.id.llSchedulePowerSubItems).getVisibility() == View.GONE);
        saved = onServer(uid);
        assertEquals(0, saved.powerOnSchedule.enable);
        assertEquals(0, saved.powerOffSchedule.enable);
        assertTrue(saved.powerOnSchedule.time.endsWith("0730"));
    }

    @Test
    public void aTimePickedOnAPhoneWithArabicDigitsIsSentInLatinDigits() throws Exception {
        Locale phone = Locale.getDefault();
        // Switches the default locale so number formatting uses Arabic digits; the finally block
        // restores the phone's locale for the tests that follow.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            String uid = "TNPUSAQ-002902-ABCDE";
            StandInServer.publishModel("TNPUS", new JSONObject("{time_poweron: {support: y}}"));
            userWithCameras("u2902@example.com", 10000, uid);
            // This user signs in through the login screen and reaches the hub from the camera
            // card's gear.
            pickPowerOnAtHalfPastSeven(gear(signInThroughLoginScreen(USA, "u2902@example.com", "Secret#123"), uid));
            awaitTrue(() -> onServer(uid).powerOnSchedule.enable == 1);
            // Six digits and then 0730, all from ASCII 0-9, so any Arabic-Indic digit in the sent
            // time fails the match.
            assertTrue(onServer(uid).powerOnSchedule.time.matches("[0-9]{6}0730"));
        } finally {
            Locale.setDefault(phone);
        }
    }
}
