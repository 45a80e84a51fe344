/*
 * Drives a camera player opened from a home card through its preset, cruise, panorama and
 * time-lapse controls. Each test checks the result in two places: the player's own views, and the
 * device info held for the camera by uid or the back end's time-lapse list. The tests move the
 * main looper forward by hand with idle, idleFor and awaitTrue, so a timed step is only seen after
 * the clock has been advanced. The helpers find fragments in the bottom panel, collect wheel views
 * from a picker and fetch the time-lapse list synchronously.
 */
package com.dorvania.yicamera.activity.camera;

import static com.dorvania.yicamera.activity.camera.CameraPlayerTest.boundCamera;
import static com.dorvania.yicamera.activity.camera.CameraPlayerTest.camera;
import static com.dorvania.yicamera.activity.camera.CameraPlayerTest.openFromCard;
import static com.dorvania.yicamera.activity.camera.CameraPlayerTest.signInWithCamera;
import static com.dorvania.yicamera.activity.camera.CameraPlayerTest.streamStarts;
import static com.dorvania.yicamera.activity.camera.CameraPlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.user.UserMessageActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.fragment.CruiseModeDialogFragment;
import com.dorvania.yicamera.fragment.CruiseSettingFragment;
import com.dorvania.yicamera.fragment.CruiseTimeDialogFragment;
import com.dorvania.yicamera.fragment.WheelPickerDialogFragment;
import com.dorvania.yicamera.view.DateTimePickerView;
import com.dorvania.yicamera.view.zjSwitch;
import com.tutk.IOTC.AVIOCTRLDEFs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kankan.wheel.widget.WheelView;

/**
 * The pan-tilt, panorama and time-lapse tabs of the player (CameraPlayerBottomFragment) of a camera
 * whose model has those abilities, opened from its card; see CameraPlayerTest for the stream.
 */
public class CameraPlayerV2Test extends ScreenTest {

    /** A fragment of the player's bottom panel. */
    static <T extends Fragment> T child(CameraPlayerV2Activity player, Class<T> type) {
        // Looks in the fragment placed in R.id.message_content and searches only that fragment's
        // child manager. If no fragment is in the container yet, the lookup fails before the
        // search starts.
        return child(player.getSupportFragmentManager().findFragmentById(R.id.message_content).getChildFragmentManager(), type);
    }

    /**
     * Returns the first fragment of the given type, in the order getFragments lists them. Only
     * direct children are checked, so a dialog owned by a child fragment needs that child's own
     * manager, as the cruise dialogs below use.
     */
    static <T extends Fragment> T child(FragmentManager fragments, Class<T> type) {
        for (Fragment f : fragments.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // A missing fragment fails the test with the class name, not with a null later on.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * A preset added from the pan-tilt tab (with a picture of the frame shown) and a cruise
     * switched on, set to full view and to 8-18 h are kept by the camera, and a new player reads
     * them back.
     */
    @Test
    public void aPresetAndACruiseSetOnTheCameraAreReadBackWhenThePlayerOpensAgain() throws Exception {
        String uid = "TNPUSAQ-001901-ABCDE";
        // The capability strings passed here decide which tabs and controls the player shows.
        // Preset and cruise controls need them to be present.
        MainActivity home = signInWithCamera("cam1901@example.com", uid, "move_control", "preset", "panorama_cruise", "preset_cruise", "allday_cruise", "defined_cruise", "motion_track");
        CameraPlayerV2Activity player = openFromCard(home);
        streamStarts(player, 0);

        player.findViewById(R.id.addPresetImage).performClick();
        awaitTrue(() -> player.getString(R.string.preset_success).equals(ShadowToast.getTextOfLatestToast()));
        // This reference is kept and read again after each later step, so every assert sees the
        // camera's fields as they are at that moment.
        AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp onCamera = camera(uid).getCameraInfo().deviceInfo;
        // A single added preset is stored on the camera as a list holding just 1.
        assertEquals(Arrays.asList(1), onCamera.presets);

        player.findViewById(R.id.tab_3).performClick();
        player.findViewById(R.id.cruise_switch).performClick();
        // The switch's command only reaches the camera once queued main-looper work has run.
        idle();
        assertEquals(1, onCamera.pizInfo.curiseState);
        CruiseSettingFragment cruise = child(player, CruiseSettingFragment.class);
        player.findViewById(R.id.cruise_mode_ll).performClick();
        idle();
        // The mode dialog is owned by CruiseSettingFragment, not by the panel, so it is found
        // through that fragment's child manager.
        DialogFragment mode = child(cruise.getChildFragmentManager(), CruiseModeDialogFragment.class);
        mode.getDialog().findViewById(R.id.fullview_cruise_rl).performClick();
        mode.getDialog().findViewById(R.id.tv_ok).performClick();
        idle();
        assertEquals(1, onCamera.pizInfo.cruiseMode);
        player.findViewById(R.id.cruise_time_ll).performClick();
        idle();
        DialogFragment time = child(cruise.getChildFragmentManager(), CruiseTimeDialogFragment.class);
        time.getDialog().findViewById(R.id.custom_time_cruise_rl).performClick();
        time.getDialog().findViewById(R.id.tv_ok).performClick();
        idle();
        // Times are stored as seconds from midnight: 8 * 3600 = 28800 for 08:00 and 18 * 3600 =
        // 64800 for 18:00. A new player shows them back as 08:00-18:00.
        assertEquals(8 * 3600, onCamera.pizInfo.startTime);
        assertEquals(18 * 3600, onCamera.pizInfo.endTime);
        // The first player is finished and idled before a second one opens from the same home, so
        // the second one reads state only from the camera.
        player.finish();
        idle();

        CameraPlayerV2Activity again = openFromCard(home);
        streamStarts(again, 0);
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.presetRecyclerView)).getAdapter().getItemCount());
        // With one preset in the list, the empty placeholder must be hidden.
        assertFalse(again.findViewById(R.id.rlPresetEmpty).isShown());
        assertTrue(((zjSwitch) again.findViewById(R.id.cruise_switch)).isChecked());
        assertEquals(again.getString(R.string.cruise_setting_cruise_mode_full), text(again, R.id.cruise_mode_specific));
        assertEquals("08:00-18:00", text(again, R.id.cruise_time_specific));
    }

    /** The capture's progress follows the camera's sweep; its end offers the panorama list. */
    @Test
    public void aPanoramaCaptureFollowsTheSweepAndLeadsToThePanoramaList() throws Exception {
        String uid = "TNPUSAQ-002001-ABCDE";
        boundCamera("13800002001", uid, "move_control", "panorama_photo");
        CameraPlayerV2Activity player = openFromCard();
        streamStarts(player, 0);
        // The player asks the back end for the alarm-video switch when it resumes (none set reads as
        // on); its answer decides whether a capture may start.
        Field alarmVideoOn = CameraPlayerV2Activity.class.getDeclaredField("panoramaEnabled");
        // getDeclaredField also finds non-public fields, and setAccessible lets the read below
        // succeed whatever the field's access is.
        alarmVideoOn.setAccessible(true);
        // The lambda cannot throw a checked exception, so a failed reflective read is rethrown as
        // an AssertionError.
        awaitTrue(() -> {
            try {
                return alarmVideoOn.getBoolean(player);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        View capture = player.findViewById(R.id.startPanoramaCapture);
        capture.performClick();
        idle();
        ProgressBar progress = player.findViewById(R.id.panoramicProgress);
        assertTrue(progress.isShown());
        assertEquals(player.getString(R.string.camera_panorama_capture_ready), text(player, R.id.panoramicText));
        // The capture button stays disabled for the whole sweep, so a second capture cannot start
        // while one is running.
        assertFalse(capture.isEnabled());
        // Half a second of main-looper time moves the bar to 25 and changes the text from ready to
        // in-progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(25, progress.getProgress());
        assertEquals(player.getString(R.string.camera_panorama_capture_ing), text(player, R.id.panoramicText));
        // Eight more seconds take the sweep past its end. The bar is hidden and the button is
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(progress.isShown());
        assertTrue(capture.isEnabled());

        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btnEnterPanorama).performClick();
        // The panorama path opens the message screen with alertPageType 1. The time-lapse path
        // below uses 2, and 0 would mean the extra is missing.
        assertEquals(1, awaitNextStarted(player, UserMessageActivity.class).getIntExtra("alertPageType", 0));
    }

    /**
     * Without a cloud plan a one-day shoot is held to 12 h; starting records the time-lapse
     * on the back end and the camera, stopping ends both and offers the time-lapse videos.
     */
    @Test
    public void aTimelapseWithoutCloudPlanIsHeldToTwelveHoursThenStartedAndStopped() throws Exception {
        String uid = "TNPUSAQ-002101-ABCDE";
        boundCamera("13800002101", uid, "move_control", "lapse_video+");
        CameraPlayerV2Activity player = openFromCard();
        streamStarts(player, 0);
        // tab_4 holds the time-lapse controls.
        player.findViewById(R.id.tab_4).performClick();

        player.findViewById(R.id.llTimelapsedShootDuration).performClick();
        idle();
        WheelPickerDialogFragment picker = child(player, WheelPickerDialogFragment.class);
        List<WheelView> wheels = wheels(picker.getView(), new ArrayList<>());
        // Index 1 of the first wheel, the first WheelView found in layout order, is the one-day
        // choice. Without a cloud plan, the confirmed length still reads 12 h 0 min.
        wheels.get(0).setCurrentItem(1);
        ((DateTimePickerView) picker.getView().findViewById(R.id.datePickerView)).getTvRight().performClick();
        idle();
        assertEquals("12" + player.getString(R.string.camera_setting_power_schedule_hour) + "0" + player.getString(R.string.camera_setting_power_schedule_minute),
                text(player, R.id.tvShootTimeSelect));
        // The interval keeps its default of 5 seconds, because only the duration is changed.
        assertEquals("5" + player.getString(R.string.camera_setting_power_schedule_second), text(player, R.id.tvTimelapsedSelect));

        long end = System.currentTimeMillis() / 1000 + 12 * 3600;
        player.findViewById(R.id.ivTimeLapsedEnable).performClick();
        awaitTrue(() -> player.getString(R.string.camera_timelapse_stop).equals(text(player, R.id.ivTimeLapsedEnable)));
        assertTrue(player.findViewById(R.id.ivTimelapsing).isShown());
        // This passes whether no dialog was ever shown or the last one has been closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); // no loading dialog left
        List<TimelapsedPhotography> onServer = timelapses(uid);
        assertEquals(1, onServer.size());
        assertEquals(end, onServer.get(0).endTime, 2);
        // A running time-lapse is stored with state 4. After stopping, the test waits for 5.
        assertEquals(4, onServer.get(0).state);

        player.findViewById(R.id.ivTimeLapsedEnable).performClick();
        idle();
        // Stopping first asks for confirmation, and the dialog's right button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        awaitTrue(() -> player.getString(R.string.camera_timelapse_start).equals(text(player, R.id.ivTimeLapsedEnable)));
        awaitTrue(() -> timelapses(uid).get(0).state == 5);
        assertFalse(player.findViewById(R.id.ivTimelapsing).isShown());
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btnEnterPanorama).performClick();
        assertEquals(2, awaitNextStarted(player, UserMessageActivity.class).getIntExtra("alertPageType", 0));
    }

    /**
     * Walks the view tree depth first, visiting children in index order, and adds every WheelView
     * to found. The same list is returned, so callers pass in an empty one. A WheelView's own
     * children are not searched.
     */
    static List<WheelView> wheels(View view, List<WheelView> found) {
        if (view instanceof WheelView) {
            found.add((WheelView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                wheels(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static List<TimelapsedPhotography> timelapses(String uid) {
        AtomicReference<List<TimelapsedPhotography>> items = new AtomicReference<>();
        // Only onSuccess is overridden, so a failing call never sets the list and the wait below
        // is not satisfied.
        CloudApi.getTimelapseList(uid, 0, 0, "", 0, 100, new CloudCallback<List<TimelapsedPhotography>>() {
            @Override
            public void onSuccess(int code, List<TimelapsedPhotography> result) {
                items.set(result);
            }
        });
        // awaitTrue keeps running the looper until the callback has delivered, so the fetch reads
        // as synchronous to its callers.
        awaitTrue(() -> items.get() != null);
        return items.get();
    }
}
