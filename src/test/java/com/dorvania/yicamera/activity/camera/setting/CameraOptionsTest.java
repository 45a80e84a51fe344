/*
 * Drives the picture, device and sound options of one camera through its settings screens and
 * checks each change on the camera's own device info, and for the time zone also on the server.
 * The helpers here are imported by the other setting tests. A test first creates a signed-in
 * camera with CameraSettingTest.camera or hubOfNewUser and opens the hub. It then follows a row to
 * its screen, acts, and runs idle() before reading state back through onCamera. ABILITIES marks
 * every ability the tested rows need as supported, so those rows are present.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.camera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.hubOfNewUser;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.openSettings;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.returnTo;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.withUid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.DeviceDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** Picture, device and sound options of one camera, from its settings hub. */
public class CameraOptionsTest extends ScreenTest {

    /**
     * Eight keys, each flagged support y; camera() waits until the device reports exactly that
     * many abilities.
     */
    private static final String ABILITIES = "{status_led: {support: y}, image_rotation: {support: y}, night_led: {support: y},"
            + " mic: {support: y}, light_switch: {support: y}, talk_single: {support: y}, talk_two: {support: y}, gestures: {support: y}}";

    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    /** What the camera itself now holds. */
    static SMsgAVIoctrlDeviceInfoResp onCamera(String uid) {
        // Finds the loaded device by uid, converts it to its P2P form and reads the deviceInfo of
        // the camera CameraManagerProxy keeps for it; an unknown uid makes findDeviceByUid return
        // null and the chain throw.
        return CameraManagerProxy.getCamera(DevicesManager.getInstance().findDeviceByUid(uid).toP2PDevice()).getCameraInfo().deviceInfo;
    }

    static CameraSettingBaseActivity openBase(String uid) {
        return baseOf(openSettings(uid));
    }

    static CameraSettingBaseActivity baseOf(CameraSettingActivity hub) {
        // follow returns the screen this click started, so the click must come first.
        hub.findViewById(R.id.llCameraSetting).performClick();
        return follow(hub, CameraSettingBaseActivity.class);
    }

    static String description(FragmentActivity screen, int row) {
        // Only rows built as LabelLayout work here; any other view fails the cast.
        return ((TextView) ((LabelLayout) screen.findViewById(row)).getDescriptionView()).getText().toString();
    }

    static View dialogView(FragmentActivity screen, String tag) {
        // The fragment exists only after the click that shows it; looking it up earlier yields
        // null and the call throws.
        return ((android.support.v4.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    static void dragTo(SeekBar bar, int progress) {
        // setProgress alone saves nothing; the screen saves when a drag ends, so the bar's
        // context, which must be the activity acting as its listener, is told the touch stopped.
        bar.setProgress(progress);
        ((SeekBar.OnSeekBarChangeListener) bar.getContext()).onStopTrackingTouch(bar);
        // Lets the posted command reach the camera before the caller asserts.
        idle();
    }

    @Test
    public void pictureOptionsOnTheSettingsScreenReachTheCameraAndTheServer() throws Exception {
        String uid = "TNPUSAQ-002501-ABCDE";
        camera("13800002501", uid, ABILITIES);
        CameraSettingBaseActivity base = openBase(uid);

        // Light, reverse and night vision are one-tap toggles; the decode row instead opens a
        // dialog in which H265 is picked and confirmed.
        base.findViewById(R.id.llLight).performClick();
        base.findViewById(R.id.llReverse).performClick();
        base.findViewById(R.id.llNightVisionH18).performClick();
        base.findViewById(R.id.llDecodeType).performClick();
        dialogView(base, "DecodeTypeDialogFragment").findViewById(R.id.rl_h265_mode).performClick();
        dialogView(base, "DecodeTypeDialogFragment").findViewById(R.id.btnAntsDialogRight).performClick();
        idle();
        // After one tap each, the three toggles read 1 on the camera, and the H265 choice arrives
        // as encode type 2.
        assertEquals(1, onCamera(uid).close_light);
        assertEquals(1, onCamera(uid).reverse_mode);
        assertEquals(1, onCamera(uid).day_night_mode);
        assertEquals(2, onCamera(uid).v1_encode_type);
        assertEquals(base.getString(R.string.camera_setting_video_decode_h265), description(base, R.id.llDecodeType));

        base.findViewById(R.id.llTimeZone).performClick();
        CameraTimeZoneActivity zones = follow(base, CameraTimeZoneActivity.class);
        ListView list = zones.findViewById(R.id.timeZoneListView);
        // Clicks position 3 with a freshly built row view; the same index 3 is later looked up in
        // timezone_id to check what the server holds.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        returnTo(base, zones);
        // The success toast is awaited before the server is asked, so the fetch sees the saved
        // zone.
        awaitTrue(() -> base.getString(R.string.timezone_setting_success).equals(ShadowToast.getTextOfLatestToast()));
        AtomicReference<ServerDeviceInfo> onServer = new AtomicReference<>();
        // The result arrives only through onSuccess; the AtomicReference carries it out of the
        // callback and stays null until then.
        DevicesManager.getInstance().fetchServerDeviceInfo(uid, new CloudCallback<ServerDeviceInfo>() {
            @Override
            public void onSuccess(int code, ServerDeviceInfo info) {
                onServer.set(info);
            }
        });
        // A fetch that never succeeds leaves the reference null and makes this wait run out.
        awaitTrue(() -> onServer.get() != null);
        assertEquals(base.getResources().getStringArray(R.array.timezone_id)[3], onServer.get().timezone);
    }

    @Test
    public void theDecodeTypeTheCameraHoldsShowsOnReopen() throws Exception {
        // The camera comes through a fresh sign-in on a new phone, and the decode type is later
        // checked on a second screen opened from the same hub.
        CameraSettingActivity hub = hubOfNewUser(USA, "dana@example.com", "TNPUSAQ-002503-ABCDE", 10000);
        CameraSettingBaseActivity base = baseOf(hub);
        base.findViewById(R.id.llDecodeType).performClick();
        dialogView(base, "DecodeTypeDialogFragment").findViewById(R.id.rl_h265_mode).performClick();
        dialogView(base, "DecodeTypeDialogFragment").findViewById(R.id.btnAntsDialogRight).performClick();
        idle();
        // Leaving and reopening means the row on the new screen must show the type the camera now
        // holds.
        base.onBackPressed();
        CameraSettingBaseActivity again = baseOf(hub);
        assertEquals(again.getString(R.string.camera_setting_video_decode_h265), description(again, R.id.llDecodeType));
    }

    @Test
    public void theResolutionRowNamesThePickedResolution() throws Exception {
        CameraSettingBaseActivity base = baseOf(hubOfNewUser(USA, "erin@example.com", "TNPUSAQ-002504-ABCDE", 2));
        base.findViewById(R.id.llResolution).performClick();
        CameraResolutionActivity picker = follow(base, CameraResolutionActivity.class);
        picker.findViewById(R.id.llResolution1080P).performClick();
        // Backing out of the picker ends it with a result that returnTo hands to the settings
        // screen.
        picker.onBackPressed();
        returnTo(base, picker);
        // The expected text is read from the picker row's own title, so no resolution label is
        // written into the test.
        String picked = ((LabelLayout) picker.findViewById(R.id.llResolution1080P)).getTitleView().getText().toString();
        // Awaited because the row text changes only after the result has been processed.
        awaitTrue(() -> picked.equals(description(base, R.id.llResolution)));
        assertEquals(View.VISIBLE, base.findViewById(R.id.llResolution).getVisibility());
    }

    @Test
    public void lensLightInfraredAndGestureScreensSetTheCamera() throws Exception {
        String uid = "TNPUSAQ-002502-ABCDE";
        camera("13800002502", uid, ABILITIES);
        // The camera starts in gesture mode 1, and one tap on the smart gesture switch leaves it
        // at 2.
        StandInServer.setCamera(uid, new JSONObject("{v2_extend_gesture_mode: 1}"));
        CameraSettingActivity hub = openSettings(uid);
        // The interaction row gets its click listener only once the hub has loaded the camera, so
        // clicking earlier would do nothing.
        awaitTrue(() -> hub.findViewById(R.id.llInteraction).hasOnClickListeners());
        hub.findViewById(R.id.llInteraction).performClick();
        CameraIntelligentGestureActivity gesture = follow(hub, CameraIntelligentGestureActivity.class);
        gesture.findViewById(R.id.smartGesture).performClick();
        idle();
        assertEquals(2, onCamera(uid).v2_extend_gesture_mode);

        hub.findViewById(R.id.llCameraSetting).performClick();
        CameraSettingBaseActivity base = follow(hub, CameraSettingBaseActivity.class);
        base.findViewById(R.id.llLdcModeH20).performClick();
        CameraLdcPercentActivity ldc = follow(base, CameraLdcPercentActivity.class);
        // A drag ending at 60 lands on ldc_mode unchanged as 60.
        dragTo(ldc.findViewById(R.id.ldcModePercentSeekBar), 60);
        assertEquals(60, onCamera(uid).ldc_mode);

        base.findViewById(R.id.llLightSwitch).performClick();
        CameraLightSwitchActivity light = follow(base, CameraLightSwitchActivity.class);
        light.findViewById(R.id.llAuto).performClick();
        light.onBackPressed();
        returnTo(base, light);
        // Choosing auto stores 2, and the row subtitle is entry 2 of array_light_switch.
        assertEquals(2, onCamera(uid).switch_light);
        assertEquals(base.getResources().getStringArray(R.array.array_light_switch)[2],
                ((LabelLayout) base.findViewById(R.id.llLightSwitch)).getSubtitleView().getText().toString());

        // The infrared row is an H21 one; the screen opened as its caller starts it.
        CameraInfraredSettingActivity infrared = open(CameraInfraredSettingActivity.class, withUid(CameraInfraredSettingActivity.class, uid));
        // A single tap on the open-infrared row sets day_night_mode to 3 and selects its icon.
        infrared.findViewById(R.id.rlOpenInfrared).performClick();
        idle();
        assertEquals(3, onCamera(uid).day_night_mode);
        assertTrue(infrared.findViewById(R.id.ivOpenInfrared).isSelected());
    }

    @Test
    public void talkModeMicrophoneVolumeAndBeepsReachTheCamera() throws Exception {
        String uid = "TNPUSAQ-002601-ABCDE";
        camera("13800002601", uid, ABILITIES);
        CameraSettingBaseActivity base = openBase(uid);
        base.findViewById(R.id.llMicVolume).performClick();
        // The mic volume tap comes before the talk mode is picked; both values below are read
        // together after the dialog is confirmed.
        base.findViewById(R.id.llTalkMode).performClick();
        dialogView(base, "TalkModeDialogFragment").findViewById(R.id.rl_conversation_mode).performClick();
        dialogView(base, "TalkModeDialogFragment").findViewById(R.id.btnAntsDialogRight).performClick();
        idle();
        assertEquals(101, onCamera(uid).mic_mode);
        assertEquals(2, onCamera(uid).speak_mode);
        assertEquals(base.getString(R.string.talk_mode_phone), description(base, R.id.llTalkMode));
        // The talk mode is also kept in the local device store, read here as the only stored
        // device.
        assertTrue(DeviceDbManager.getInstance().getAllDevices().get(0).talkMode);

        // The volume row is an H21 one; the screen opened as its caller starts it.
        CameraVolumeSettingActivity volume = open(CameraVolumeSettingActivity.class, withUid(CameraVolumeSettingActivity.class, uid));
        // The beep row is one tap, turning v2_beep_mode to 1 and checking its switch; a drag to 40
        // becomes v2_speaker_volume 40.
        dragTo(volume.findViewById(R.id.volumeSeekBar), 40);
        volume.findViewById(R.id.llBeepMode).performClick();
        idle();
        assertEquals(40, onCamera(uid).v2_speaker_volume);
        assertEquals(1, onCamera(uid).v2_beep_mode);
        assertTrue(((zjSwitch) ((LabelLayout) volume.findViewById(R.id.llBeepMode)).getIndicatorView()).isChecked());
    }
}
