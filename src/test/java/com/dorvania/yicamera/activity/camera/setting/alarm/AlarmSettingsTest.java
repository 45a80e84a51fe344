/*
 * Exercises the alarm settings of one camera. Each test sets up a signed-in user whose camera's
 * model publishes given abilities, opens CameraAlarmNotifyActivity directly or through the
 * settings hub, and taps rows. It then checks the outcome on a reopened screen, on the back end
 * through the HTTP client, or on the camera through its command helper. Sub-screens are started
 * for a result: followForResult stores each child's request code in requestCodes, and returnTo
 * passes that code and the child's result back to the parent, so the two go in pairs. loaded holds
 * every tap until the screen has applied the back end's answer.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.hubOfNewUser;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.signInOnNewPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingBaseActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.fragment.CameraListFragmentTest;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.view.DecibelScaleLine;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.edmodo.cropper.CropImageView;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.tutk.IOTC.AVIOCTRLDEFs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import standin.backend.StandInServer;

/** Alarm settings of one camera, reached from its settings. */
public class AlarmSettingsTest extends ScreenTest {

    @Before
    public void usaRegion() {
        // Runs before each test, so every test starts with the country set to USA. The CHINA tests
        // pass their region to a helper instead.
        RegionHelper.setCountry("USA");
    }

    /** Alarm abilities a model reports on the camera side, none tied to the cloud service. */
    static final String ALARMS = "{motion_detect: {support: y}, motion_area: {support: y}, motion_sensitivity: {support: y},"
            + " baby_cry: {support: y}, abnormal_voice: {support: y}}";

    /** A signed-in user's camera of a model with these abilities, loaded as the camera list does. */
    static DeviceInfo camera(String mobile, String uid, String abilities) throws Exception {
        signIn(mobile);
        // The model key is the first five characters of the uid, so "TNPUSAQ-003401-ABCDE"
        // publishes for "TNPUS". It is published before binding, so the bound camera carries these
        // abilities.
        StandInServer.publishModel(uid.substring(0, 5), new JSONObject(abilities));
        BackendTest.bindCamera(uid);
        // The callback's result is ignored, and the wait below decides when the refresh is done.
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, code, data) -> { });
        // Polls until the refreshed list holds the device and its isMotionDetect() is true. Every
        // ability set that the tests pass here includes motion_detect.
        awaitTrue(() -> DevicesManager.getInstance().findDeviceByUid(uid) != null
                && DevicesManager.getInstance().findDeviceByUid(uid).isMotionDetect());
        return DevicesManager.getInstance().findDeviceByUid(uid);
    }

    static CameraAlarmNotifyActivity openAlarms(String uid) {
        // Opens the screen with only the uid extra, then waits in loaded before returning it.
        return loaded(open(CameraAlarmNotifyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraAlarmNotifyActivity.class).putExtra("uid", uid)));
    }

    static CameraAlarmNotifyActivity alarmsOf(CameraSettingActivity hub) {
        // Reaches the same screen through the hub's alarm row instead of a direct intent.
        hub.findViewById(R.id.llAlarmSetting).performClick();
        return loaded(follow(hub, CameraAlarmNotifyActivity.class));
    }

    /**
     * The screen once it shows what the back end holds (the frequency row is filled from that
     * answer only) and its loading dialog is gone: a tap before that answer would be overwritten by it.
     */
    static CameraAlarmNotifyActivity loaded(CameraAlarmNotifyActivity alarms) {
        // Both must hold: the frequency row has text, and the latest dialog (the loading one) has
        // closed.
        awaitTrue(() -> !descriptionOf(alarms, R.id.llAlarmFrequency).isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        return alarms;
    }

    static zjSwitch switchOf(Activity screen, int row) {
        // The row's indicator is cast to zjSwitch, so this only works on rows that show a switch.
        return (zjSwitch) ((LabelLayout) screen.findViewById(row)).getIndicatorView();
    }

    /**
     * Maps each child screen to the request code it was started with. followForResult adds entries
     * and returnTo removes them. Because the map is static it is shared by every test in the
     * class.
     */
    private static final Map<Activity, Integer> requestCodes = new HashMap<>();

    /** Opens the screen the parent started for a result, with the intent it was started with. */
    static <T extends Activity> T followForResult(Activity parent, Class<T> next) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The first intent found is kept in started[0]. Each call to
        // getNextStartedActivityForResult takes one entry off the queue, so later polls must not
        // call it again.
        awaitTrue(() -> started[0] != null || (started[0] = shadowOf(parent).getNextStartedActivityForResult()) != null);
        // Fails if the parent started a different screen than the one the test expects.
        assertEquals(next.getName(), started[0].intent.getComponent().getClassName());
        T child = open(next, started[0].intent);
        requestCodes.put(child, started[0].requestCode);
        return child;
    }

    /** Hands the result the sub-screen finished with back to the screen that started it. */
    static void returnTo(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // remove both reads the code and drops the entry, so each child can be returned only once.
        // idle then lets the parent handle the result.
        shadowOf(parent).callOnActivityResult(requestCodes.remove(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    @Test
    public void motionAndBabyCryAlarmsAreSavedOnTheBackEndAndTheCamera() throws Exception {
        DeviceInfo device = camera("13800003401", "TNPUSAQ-003401-ABCDE", ALARMS);
        CameraAlarmNotifyActivity alarms = openAlarms(device.uid);
        alarms.findViewById(R.id.llMovingDetect).performClick();
        alarms.findViewById(R.id.llBabyCry).performClick();
        // The switches flip only after the saves answer, so both are awaited before the screen is
        // reopened.
        awaitTrue(() -> switchOf(alarms, R.id.llMovingDetect).isChecked() && switchOf(alarms, R.id.llBabyCry).isChecked());

        // A fresh screen reads its state from the back end and the camera, so switches that are
        // still on show the save was kept.
        CameraAlarmNotifyActivity again = openAlarms(device.uid);
        awaitTrue(() -> switchOf(again, R.id.llMovingDetect).isChecked());
        assertTrue(switchOf(again, R.id.llBabyCry).isChecked());
    }

    @Test
    public void anAbnormalSoundAlarmTurnedOffStaysOff() throws Exception {
        DeviceInfo device = camera("13800003403", "TNPUSAQ-003403-ABCDE", "{motion_detect: {support: y}, abnormal_voice: {support: y}}");
        CameraAlarmNotifyActivity alarms = openAlarms(device.uid);
        alarms.findViewById(R.id.llMovingDetect).performClick();
        // Each tap waits for its switch to flip and for the latest dialog to close before the next
        // tap is made.
        awaitTrue(() -> switchOf(alarms, R.id.llMovingDetect).isChecked() && !ShadowDialog.getLatestDialog().isShowing());
        alarms.findViewById(R.id.llAbnormalSound).performClick();
        awaitTrue(() -> switchOf(alarms, R.id.llAbnormalSound).isChecked() && !ShadowDialog.getLatestDialog().isShowing());
        // The second tap on the same row turns the abnormal-sound alarm back off.
        alarms.findViewById(R.id.llAbnormalSound).performClick();
        awaitTrue(() -> !switchOf(alarms, R.id.llAbnormalSound).isChecked() && !ShadowDialog.getLatestDialog().isShowing());

        CameraAlarmNotifyActivity again = openAlarms(device.uid);
        awaitTrue(() -> switchOf(again, R.id.llMovingDetect).isChecked());
        assertFalse(switchOf(again, R.id.llAbnormalSound).isChecked());
    }

    @Test
    public void aDetectionTheModelTiesToTheCloudServiceStaysOffWithoutIt() throws Exception {
        // Unlike ALARMS, human_detect here carries ex: y, and this user has paid for no cloud
        // service.
        DeviceInfo device = camera("13800003402", "TNPUSAQ-003402-ABCDE", "{motion_detect: {support: y}, human_detect: {support: y, ex: y}}");
        CameraAlarmNotifyActivity alarms = openAlarms(device.uid);
        alarms.findViewById(R.id.llAlarmPerson).performClick();
        idle();
        assertFalse(switchOf(alarms, R.id.llAlarmPerson).isChecked());
        // The camera's info still holds v2_alarm_mode 0, so the refused tap changed nothing on the
        // camera.
        assertEquals(0, CameraManagerProxy.getCamera(device.toP2PDevice()).getCameraInfo().deviceInfo.v2_alarm_mode);
    }

    @Test
    public void theDrawnRegionLimitsMotionDetectionOnTheCamera() throws Exception {
        DeviceInfo device = camera("13800003501", "TNPUSAQ-003501-ABCDE", ALARMS);
        CameraAlarmNotifyActivity alarms = openAlarms(device.uid);
        alarms.findViewById(R.id.llAlarmRegion).performClick();
        CameraAlarmRegionActivity region = followForResult(alarms, CameraAlarmRegionActivity.class);
        CropImageView crop = region.findViewById(R.id.CropImageView);
        // The crop rectangle is never dragged, so the region saved is the one the screen draws by
        // default, read here before confirming.
        RectF drawn = crop.getActualCropRect();
        region.findViewById(R.id.btnCrop).performClick();
        confirm(region);
        returnTo(alarms, region);

        assertTrue(switchOf(alarms, R.id.llAlarmRegion).isChecked());
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.llAlarmRegionSetting).getVisibility());
        AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg[] onCamera = new AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg[1];
        // Reads the motion configuration back from the camera itself, and answer() stores the
        // reply in onCamera[0].
        CameraManagerProxy.getCamera(device.toP2PDevice()).getCommandHelper().getMotionDetect(answer(onCamera));
        awaitTrue(() -> onCamera[0] != null);
        // Screen coordinates map onto a 1280 by 720 grid, with x scaled by screenHeight and y by
        // screenWidth. For example, with screenHeight 2560 and screenWidth 1440 both factors are
        // 0.5, so left 300 becomes 150 and top 120 becomes 60, stored as -60.
        float toGridX = 1280f / DensityUtil.screenHeight;
        float toGridY = 720f / DensityUtil.screenWidth;
        assertEquals(1, onCamera[0].open);
        assertEquals(5, onCamera[0].resolution);
        assertEquals((int) (drawn.left * toGridX), onCamera[0].top_left_x);
        // The y corners are stored negated, while the x corners are stored as they are.
        assertEquals(-(int) (drawn.top * toGridY), onCamera[0].top_left_y);
        assertEquals((int) (drawn.right * toGridX), onCamera[0].bottom_right_x);
        assertEquals(-(int) (drawn.bottom * toGridY), onCamera[0].bottom_right_y);
    }

    @Test
    public void customPeriodsOnChosenDaysAreSavedAsTheSchedule() throws Exception {
        DeviceInfo device = camera("13800003601", "TNPUSAQ-003601-ABCDE", ALARMS);
        CameraAlarmNotifyActivity alarms = openAlarms(device.uid);
        alarms.findViewById(R.id.llMovingDetect).performClick();
        awaitTrue(() -> switchOf(alarms, R.id.llMovingDetect).isChecked());
        alarms.findViewById(R.id.llAlarmTime).performClick();
        CameraAlarmInternationalTimeSettingActiivty time = followForResult(alarms, CameraAlarmInternationalTimeSettingActiivty.class);
        // The custom row is tapped twice, and only after that does the test wait for the periods
        // screen to start.
        time.findViewById(R.id.internationalCustomTime).performClick();
        time.findViewById(R.id.internationalCustomTime).performClick();
        CameraAlarmCustomizeActivity periods = followForResult(time, CameraAlarmCustomizeActivity.class);
        periods.findViewById(R.id.addCustomizeAlarm).performClick();
        // Robolectric keeps the latest popup window on the application shadow. Its content view
        // holds the two wheels and the repeat row.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) popup.findViewById(R.id.wwStartTime)).setCurrentItem(7);
        ((WheelView) popup.findViewById(R.id.wwEndTime)).setCurrentItem(20);
        // Wheel items 7 and 20 come back below as starttime "7" and endtime "20".
        popup.findViewById(R.id.custormRepeat).performClick();
        CameraAlarmDateChooseActivity days = followForResult(periods, CameraAlarmDateChooseActivity.class);
        ListView list = days.findViewById(R.id.dateChooseListView);
        // Only items 0 and 6 are tapped here, yet the checks below expect every day chosen: the
        // every-day label and repeatday "1,2,3,4,5,6,7".
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(6), 6, 6);
        // Back finishes the day list with its result, and returnTo hands that result to the
        // periods screen.
        days.onBackPressed();
        returnTo(periods, days);
        assertEquals(periods.getString(R.string.camera_alarm_customize_everyday),
                ((TextView) popup.findViewById(R.id.popAlertDateText)).getText().toString());
        popup.findViewById(R.id.customizeSave).performClick();
        // The screens unwind innermost first. Each back press finishes a child, and its returnTo
        // passes the result one level up.
        periods.onBackPressed();
        returnTo(time, periods);
        time.onBackPressed();
        returnTo(alarms, time);

        CameraAlarmNotifyActivity again = openAlarms(device.uid);
        // A reopened screen shows custom_alarm on the time row once it has read the saved
        // schedule.
        awaitTrue(() -> again.getString(R.string.custom_alarm).equals(descriptionOf(again, R.id.llAlarmTime)));
        AlertSwitchInfo[] saved = new AlertSwitchInfo[1];
        // Reads the saved alert info straight from the back end, using the device's did and the
        // user's account.
        HttpClientFactory.getClient(false).getAlertInfo(device.did, UserManager.getInstance().getUser().getUserAccount(),
                new CloudCallback<AlertSwitchInfo>() {
                    @Override
                    public void onSuccess(int code, AlertSwitchInfo info) {
                        saved[0] = info;
                    }
                });
        awaitTrue(() -> saved[0] != null);
        // Flag "3" goes with custom periods, and the next test writes the same value to get the
        // same custom_alarm row.
        assertEquals("3", saved[0].flag);
        // timePeriods is a JSON array held in a string, so it is parsed before its first period is
        // read.
        JSONObject period = new JSONArray(saved[0].timePeriods).getJSONObject(0);
        assertEquals("7", period.getString("starttime"));
        assertEquals("20", period.getString("endtime"));
        assertEquals("1,2,3,4,5,6,7", period.getString("repeatday"));
    }

    @Test
    public void aScheduleSavedOnAnotherPhoneStaysWhenMotionAlertsAreTurnedOnHere() throws Exception {
        String uid = "TNPUSAQ-003603-ABCDE";
        // Published before hubOfNewUser binds the camera, so the camera gets these abilities.
        StandInServer.publishModel(uid.substring(0, 5), new JSONObject(ALARMS));
        CameraSettingActivity hub = hubOfNewUser(USA, "hal@example.com", uid, 1);
        // Builds the same schedule that the previous test saw come back, and writes it straight to
        // the back end as another phone would.
        AlertSwitchInfo schedule = new AlertSwitchInfo();
        schedule.flag = "3";
        schedule.videoFlag = "0";
        schedule.soundFlag = "0";
        schedule.timePeriods = "[{\"starttime\":\"7\",\"endtime\":\"20\",\"repeatday\":\"1,2,3,4,5,6,7\"}]";
        boolean[] saved = {false};
        HttpClientFactory.getClient(false).setAlertInfo(DevicesManager.getInstance().findDeviceByUid(uid).did,
                UserManager.getInstance().getUser().getUserAccount(), schedule, true, new CloudCallback<Void>() {
                    @Override
                    public void onSuccess(int code, Void nothing) {
                        saved[0] = true;
                    }
                });
        awaitTrue(() -> saved[0]);

        CameraAlarmNotifyActivity alarms = alarmsOf(hub);
        // The schedule already shows as custom before anything is tapped on this phone.
        assertEquals(alarms.getString(R.string.custom_alarm), descriptionOf(alarms, R.id.llAlarmTime));
        alarms.findViewById(R.id.llMovingDetect).performClick();
        awaitTrue(() -> switchOf(alarms, R.id.llMovingDetect).isChecked() && !ShadowDialog.getLatestDialog().isShowing());

        // Reopening still shows custom_alarm, so turning on motion alerts left the schedule
        // written from the other phone in place.
        CameraAlarmNotifyActivity again = alarmsOf(hub);
        assertTrue(switchOf(again, R.id.llMovingDetect).isChecked());
        assertEquals(again.getString(R.string.custom_alarm), descriptionOf(again, R.id.llAlarmTime));
    }

    @Test
    public void chosenSensitivityFrequencyAndSoundLevelReturnAndAreApplied() throws Exception {
        DeviceInfo device = camera("13800003701", "TNPUSAQ-003701-ABCDE", ALARMS);
        CameraAlarmNotifyActivity alarms = openAlarms(device.uid);

        alarms.findViewById(R.id.llAlarmSensitivity).performClick();
        CameraAlarmSensitivityActivity sensitivity = followForResult(alarms, CameraAlarmSensitivityActivity.class);
        // drag calls onStopTrackingTouch on the screen itself, which implements the listener, so
        // progress 10 is taken up as if released by the user.
        drag(sensitivity, sensitivity.findViewById(R.id.senseSeekBar), 10);
        sensitivity.onBackPressed();
        returnTo(alarms, sensitivity);
        // Progress 10 of the sensitivity bar reads back as low.
        awaitTrue(() -> alarms.getString(R.string.low).equals(descriptionOf(alarms, R.id.llAlarmSensitivity)));

        alarms.findViewById(R.id.llAlarmFrequency).performClick();
        CameraAlarmFrequencyActivity frequency = followForResult(alarms, CameraAlarmFrequencyActivity.class);
        // Progress 40 of the frequency bar reads back as middle.
        drag(frequency, frequency.findViewById(R.id.frequencySeekBar), 40);
        frequency.onBackPressed();
        returnTo(alarms, frequency);
        assertEquals(alarms.getString(R.string.middle), descriptionOf(alarms, R.id.llAlarmFrequency));

        alarms.findViewById(R.id.llSoundSensitivity).performClick();
        CameraSoundSensitivityActivity sound = followForResult(alarms, CameraSoundSensitivityActivity.class);
        DecibelScaleLine scale = sound.findViewById(R.id.decibelScaleLine);
        // A single ACTION_UP at the horizontal middle of the scale picks a level, which the check
        // below expects to be 65 dB.
        scale.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, scale.getWidth() / 2f, 10, 0));
        sound.onBackPressed();
        returnTo(alarms, sound);
        awaitTrue(() -> String.format(alarms.getString(R.string.camera_setting_decibel_value), 65).equals(descriptionOf(alarms, R.id.llSoundSensitivity)));

        CameraAlarmNotifyActivity again = openAlarms(device.uid);
        // Waits on the frequency row, which is only filled from the back end's answer, and then
        // checks the other two rows.
        awaitTrue(() -> again.getString(R.string.middle).equals(descriptionOf(again, R.id.llAlarmFrequency)));
        assertEquals(again.getString(R.string.low), descriptionOf(again, R.id.llAlarmSensitivity));
        assertEquals(String.format(again.getString(R.string.camera_setting_decibel_value), 65), descriptionOf(again, R.id.llSoundSensitivity));
    }

    @Test
    public void aChinaHourRangeIsKeptAndShownOnReopen() throws Exception {
        // In the CHINA region the time row opens CameraAlarmTimeSettingActivity, while the USA
        // test opens the international screen.
        CameraSettingActivity hub = hubOfNewUser(CHINA, "13800003602", "TNPCHNA-003602-ABCDE", 1);
        CameraAlarmNotifyActivity alarms = alarmsOf(hub);
        alarms.findViewById(R.id.llMovingDetect).performClick();
        awaitTrue(() -> switchOf(alarms, R.id.llMovingDetect).isChecked() && !ShadowDialog.getLatestDialog().isShowing());
        alarms.findViewById(R.id.llAlarmTime).performClick();
        CameraAlarmTimeSettingActivity time = followForResult(alarms, CameraAlarmTimeSettingActivity.class);
        time.findViewById(R.id.llCustomTime).performClick();
        time.findViewById(R.id.llCustomTime).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) popup.findViewById(R.id.startTime)).setCurrentItem(21);
        ((WheelView) popup.findViewById(R.id.endTime)).setCurrentItem(5);
        popup.findViewById(R.id.sureAlarmTime).performClick();
        time.onBackPressed();
        returnTo(alarms, time);
        awaitTrue(() -> "21:00-05:00".equals(descriptionOf(alarms, R.id.llAlarmTime)) && !ShadowDialog.getLatestDialog().isShowing());

        CameraAlarmNotifyActivity again = alarmsOf(hub);
        again.findViewById(R.id.llAlarmTime).performClick();
        // The time screen opened from the reopened alarms shows the same range on its custom row.
        assertEquals("21:00-05:00", descriptionOf(followForResult(again, CameraAlarmTimeSettingActivity.class), R.id.llCustomTime));
    }

    @Test
    public void stoppedWeixinAlertsAreOffOnTheBackEnd() throws Exception {
        // Creates the user with this camera and marks the camera as followed on Weixin, so the hub
        // shows the Weixin switch on.
        StandInServer.followWeixin(userWithCameras("13800003802", 10000, "TNPCHNA-003802-ABCDE"), "TNPCHNA-003802-ABCDE");
        MainActivity home = signInOnNewPhone(CHINA, "13800003802");
        CameraSettingActivity hub = gear(home, "TNPCHNA-003802-ABCDE");
        awaitTrue(() -> hub.findViewById(R.id.llWeixinPublic).getVisibility() == View.VISIBLE && switchOf(hub, R.id.llWeixin).isChecked());
        hub.findViewById(R.id.llWeixinPublic).performClick();
        CameraAlarmWeixinPublicActivity weixin = follow(hub, CameraAlarmWeixinPublicActivity.class);
        // Cancelling asks for confirmation, and the screen finishes only after the dialog's right
        // button is tapped.
        weixin.findViewById(R.id.llWeixinPublicCancel).performClick();
        confirm(weixin);
        awaitTrue(weixin::isFinishing);

        hub.onBackPressed();
        // Opening the gear again builds a new hub, which reloads the Weixin state from the back
        // end.
        CameraSettingActivity again = gear(home, "TNPCHNA-003802-ABCDE");
        awaitTrue(() -> again.findViewById(R.id.llWeixinPublic).getVisibility() == View.VISIBLE);
        assertFalse(switchOf(again, R.id.llWeixin).isChecked());
    }

    /** The camera reports versions that read back night vision and the motion region (point 4), and person detection (5). */
    @Test
    public void nightVisionMotionRegionAndPersonDetectionReadBackAsSetOnReopening() throws Exception {
        String uid = "TNPUSAQ-003502-ABCDE";
        MainActivity home = CameraListFragmentTest.signedInWithCamera("fay@example.com", uid, "{night_led: {support: y}, motion_detect: {support: y},"
                + " motion_area: {support: y}, human_detect: {support: y}}", "{interface_version: 9, hardware_version: 11}");
        CameraSettingActivity hub = gear(home, uid);
        CameraSettingBaseActivity base = next(hub, R.id.llCameraSetting, CameraSettingBaseActivity.class);
        base.findViewById(R.id.llNightVisionH18).performClick();
        idle();
        // Whatever state the tap leaves is recorded, because the check only compares it with the
        // state after reopening.
        boolean nightVision = switchOf(base, R.id.llNightVisionH18).isChecked();
        CameraAlarmNotifyActivity alarms = next(hub, R.id.llAlarmSetting, CameraAlarmNotifyActivity.class);
        alarms.findViewById(R.id.llAlarmPerson).performClick();
        alarms.findViewById(R.id.llAlarmRegion).performClick();
        CameraAlarmRegionActivity region = followForResult(alarms, CameraAlarmRegionActivity.class);
        region.findViewById(R.id.btnCrop).performClick();
        confirm(region);
        returnTo(alarms, region);

        CameraSettingActivity again = gear(home, uid);
        // The reopened hub's night-vision switch must match the state recorded before.
        assertEquals(nightVision, switchOf(next(again, R.id.llCameraSetting, CameraSettingBaseActivity.class), R.id.llNightVisionH18).isChecked());
        CameraAlarmNotifyActivity alarmsAgain = next(again, R.id.llAlarmSetting, CameraAlarmNotifyActivity.class);
        assertTrue(switchOf(alarmsAgain, R.id.llAlarmPerson).isChecked());
        assertTrue(switchOf(alarmsAgain, R.id.llAlarmRegion).isChecked());
    }

    /** Taps the row of the hub and opens the screen it starts. */
    static <T extends Activity> T next(Activity hub, int row, Class<T> screen) {
        // The tap must come before follow, which waits for the screen this row starts.
        hub.findViewById(row).performClick();
        return follow(hub, screen);
    }

    @Test
    public void weixinSubscriptionWithoutWeixinInstalledSaysSo() {
        signIn("13800003801");
        CameraAlarmWeixinPublicActivity weixin = open(CameraAlarmWeixinPublicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraAlarmWeixinPublicActivity.class).putExtra("uid", "TNPUSAQ-003801-ABCDE"));
        // The app is not installed under Robolectric, so the tap shows a toast and starts nothing.
        weixin.findViewById(R.id.llWeixinPublicChange).performClick();
        assertEquals(weixin.getString(R.string.camera_alarm_notify_weixin_not_exist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(weixin).getNextStartedActivity());
    }

    static String descriptionOf(Activity screen, int row) {
        // The row's description view is cast to TextView, and its text is returned as a String.
        return ((TextView) ((LabelLayout) screen.findViewById(row)).getDescriptionView()).getText().toString();
    }

    /** The user lets go of the seek bar at this progress. */
    static void drag(SeekBar.OnSeekBarChangeListener screen, SeekBar bar, int progress) {
        // setProgress alone does not call onStopTrackingTouch, which is why drag calls it by hand
        // next.
        bar.setProgress(progress);
        screen.onStopTrackingTouch(bar);
    }

    /** Taps the right button of the dialog the screen shows last. */
    static void confirm(FragmentActivity screen) {
        // Waits for the dialog fragment, because the screen may add it after the tap that asks for
        // it.
        awaitTrue(() -> screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment").getView()
                .findViewById(R.id.btnAntsDialogRight).performClick();
        // Lets the screen handle the confirmation before the test goes on.
        idle();
    }

    /**
     * Wraps a one-element array as a command callback. onError leaves into[0] null, so a failed
     * command makes the awaiting test time out instead of passing.
     */
    static <T> CameraCommandHelper.OnCommandResponse<T> answer(T[] into) {
        return new CameraCommandHelper.OnCommandResponse<T>() {
            @Override
            public void onResult(T result) {
                into[0] = result;
            }

            @Override
            public void onError(int errorCode) {
            }
        };
    }
}
