/*
 * Covers the camera tab, from an empty list to bound cameras of different models. Each test sets
 * up users, cameras and alerts through BackendTest and StandInServer, then signs in either
 * directly or through the login screen. Cards are found by name with ScreenTest helpers such as
 * card, cameraNames, gear and follow. Because loads finish asynchronously, the waits poll until
 * the recycler shows what is expected. signedInWithCamera is the shared way for other tests to
 * reach a signed-in MainActivity with one configured camera.
 */
package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerActivity;
import com.dorvania.yicamera.activity.camera.connection.ConfigWifiActivity;
import com.dorvania.yicamera.activity.camera.connection.SwitchWifiActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraChangeNameActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.activity.camera.connection.WaitConnectionActivity;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import standin.backend.StandInServer;

/** The camera tab: the help row with no cameras, then a bound camera's card after a pull to refresh, and its offline state. */
public class CameraListFragmentTest extends ScreenTest {

    @Test
    public void helpRowStartsPairingAndPullToRefreshShowsTheBoundCamera() throws Exception {
        signIn("13800000101");
        MainActivity home = open(MainActivity.class);
        View list = home.getSupportFragmentManager().findFragmentByTag("camera").getView();
        RecyclerView recycler = list.findViewById(R.id.recyclerView);

        // With no cameras, the help row is the only row.
        awaitTrue(() -> home.getString(R.string.noplay_help_title).equals(firstRowName(recycler)));
        assertEquals(1, recycler.getAdapter().getItemCount());
        // Tapping the help row must start WaitConnectionActivity.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        awaitNextStarted(home, WaitConnectionActivity.class);

        // The camera is bound after the tab has loaded, so its card can appear only through the
        // pull-to-refresh below.
        BackendTest.bindCamera("TNPUSAQ-000101-ABCDE");
        ((RecyclerViewPullToRefresh) list.findViewById(R.id.recyclerRefresh)).refresh();
        awaitTrue(() -> "TNPUSAQ-000101-ABCDE".equals(firstRowName(recycler)));
        assertEquals(1, recycler.getAdapter().getItemCount());
        // The card of a newly bound camera keeps its offline overlay hidden.
        assertEquals(View.GONE, recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.viewOffline).getVisibility());
    }

    @Test
    public void alertDotOnTheCardOpensTheMessagesTabAndClears() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800000102");
        BackendTest.bindCamera("TNPUSAQ-000102-ABCDE");
        // An alert one minute old must give the card its red message dot and give the messages tab
        // a right-hand compound drawable (index 2).
        StandInServer.addAlert("TNPUSAQ-000102-ABCDE", System.currentTimeMillis() - 60000, 0, 1, "", "");
        MainActivity home = open(MainActivity.class);
        RecyclerView recycler = home.getSupportFragmentManager().findFragmentByTag("camera").getView().findViewById(R.id.recyclerView);
        awaitTrue(() -> "TNPUSAQ-000102-ABCDE".equals(firstRowName(recycler)) && messageIcon(recycler) == R.drawable.ic_list_camera_msg_red_dot);
        RadioButton messageTab = home.findViewById(R.id.rbMessageTab);
        assertNotNull(messageTab.getCompoundDrawables()[2]);

        // Tapping the card's message button must switch to the messages tab, clear both dots, and
        // store this camera's uid under ALERT_MESSAGE_DEVICE_DID.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCameraMsg).performClick();
        assertTrue(messageTab.isChecked());
        assertNull(messageTab.getCompoundDrawables()[2]);
        assertEquals(R.drawable.ic_list_camera_msg, messageIcon(recycler));
        assertEquals("TNPUSAQ-000102-ABCDE", PreferenceHelper.getInstance().getString("ALERT_MESSAGE_DEVICE_DID"));
    }

    /**
     * A new user's "common" camera of a model with these abilities, bound and set (StandInServer.setCamera)
     * by the camera side, shown on the camera tab after a sign-in on the login screen.
     */
    public static MainActivity signedInWithCamera(String account, String uid, String abilities, String camera) throws Exception {
        RegionHelper.setCountry("USA");
        // The model is keyed by the uid's first five characters; for TNPUSAQ-000103-ABCDE that is
        // TNPUS.
        StandInServer.publishModel(uid.substring(0, 5), new JSONObject(abilities));
        userWithCameras(account, 10000, uid);
        // setCamera runs after the user and the binding exist.
        StandInServer.setCamera(uid, new JSONObject(camera));
        MainActivity home = signInThroughLoginScreen(USA, account, "Secret#123");
        // Returns only once the camera's card is listed.
        awaitTrue(() -> cameraNames(home).contains(uid));
        return home;
    }

    @Test
    public void aCameraTheCameraSideSetOfflineShowsOfflineOnItsCardAfterARefresh() throws Exception {
        MainActivity home = signedInWithCamera("erin@example.com", "TNPUSAQ-000103-ABCDE", "{}", "{}");
        // The camera is marked offline after the list already shows it, so only a refresh can
        // bring the change in.
        StandInServer.setCamera("TNPUSAQ-000103-ABCDE", new JSONObject("{online: false}"));
        RecyclerViewPullToRefresh refresh = home.findViewById(R.id.recyclerRefresh);
        awaitTrue(() -> {
            // Refreshes on every poll until the offline overlay shows.
            refresh.refresh();
            return card(home, "TNPUSAQ-000103-ABCDE").findViewById(R.id.viewOffline).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, card(home, "TNPUSAQ-000103-ABCDE").findViewById(R.id.tvCameraStatusOffline).getVisibility());
    }

    /** H20 and H21 cameras are listed; the H21 card opens its player, its settings switch its Wi-Fi. */
    @Test
    public void otherModelsAreListedAndAnH21OpensItsPlayerAndSwitchesWifi() throws Exception {
        // The first camera is bound through userWithCameras and the second through bindToUser, and
        // cameraNames must list them in that order.
        String userid = userWithCameras("dana@example.com", 5, "TNPUSAQ-000103-HTWEN");
        StandInServer.bindToUser(userid, "TNPUSAQ-000104-HTWON", 2);
        MainActivity home = signInThroughLoginScreen(USA, "dana@example.com", "Secret#123");
        awaitTrue(() -> cameraNames(home).equals(Arrays.asList("TNPUSAQ-000103-HTWEN", "TNPUSAQ-000104-HTWON")));
        View h21 = card(home, "TNPUSAQ-000104-HTWON");

        h21.performClick();
        // The card must open CameraPlayerActivity with the camera's uid as the uid extra.
        assertEquals("TNPUSAQ-000104-HTWON", awaitNextStarted(home, CameraPlayerActivity.class).getStringExtra("uid"));
        CameraSettingActivity settings = gear(home, "TNPUSAQ-000104-HTWON");
        View switchWifi = settings.findViewById(R.id.llNetworkSwitchWifi);
        // Waits for the switch-Wi-Fi row to be shown before tapping it.
        awaitTrue(switchWifi::isShown);
        switchWifi.performClick();
        SwitchWifiActivity intro = follow(settings, SwitchWifiActivity.class);
        intro.findViewById(R.id.btnSwitchWifi).performClick();
        // The config screen must receive the switchWifi extra as true; the getter reads false if
        // the extra is absent.
        assertTrue(awaitNextStarted(intro, ConfigWifiActivity.class).getBooleanExtra("switchWifi", false));
    }

    /** A rename seen from the list: back on the camera tab after a rename, the card shows the new name. */
    @Test
    public void renamedCameraShowsItsNewNameBackOnTheList() throws Exception {
        userWithCameras("fred@example.com", 10000, "TNPUSAQ-000105-ABCDE");
        MainActivity home = signInThroughLoginScreen(USA, "fred@example.com", "Secret#123");
        awaitTrue(() -> cameraNames(home).equals(Arrays.asList("TNPUSAQ-000105-ABCDE")));
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        card(home, "TNPUSAQ-000105-ABCDE").findViewById(R.id.tvCameraSetting).performClick();
        // Paired with callActivityOnResume below, so home goes through a pause and a resume around
        // the rename, the way it does when the user comes back to it.
        system.callActivityOnPause(home);
        CameraSettingActivity settings = follow(home, CameraSettingActivity.class);
        settings.findViewById(R.id.llCameraName).performClick();
        Activity rename = follow(settings, CameraChangeNameActivity.class);
        ((EditText) rename.findViewById(R.id.edtNickName)).setText("Garden");
        rename.findViewById(R.id.btnSave).performClick();
        // Waits until the rename screen is finishing after the save.
        awaitTrue(rename::isFinishing);

        system.callActivityOnResume(home);
        idle();
        // After the resume, the only card must be named Garden rather than the uid.
        assertEquals(Arrays.asList("Garden"), cameraNames(home));
    }

    /** Each card's Messages button opens the messages tab on that camera's alerts, not the first camera's. */
    @Test
    public void eachCardsMessagesButtonListsThatCamerasAlerts() throws Exception {
        userWithCameras("gina@example.com", 10000, "TNPUSAQ-000106-FRONT", "TNPUSAQ-000107-GARDN");
        StandInServer.addAlert("TNPUSAQ-000106-FRONT", System.currentTimeMillis() - 120000, 0, 1, "", "");
        StandInServer.addAlert("TNPUSAQ-000107-GARDN", System.currentTimeMillis() - 60000, 0, 1, "", "");
        MainActivity home = signInThroughLoginScreen(USA, "gina@example.com", "Secret#123");
        awaitTrue(() -> cameraNames(home).size() == 2);
        RecyclerView cards = home.findViewById(R.id.recyclerView);

        // Each pass goes back to the camera tab first, because the message button leaves the
        // screen on the messages tab.
        for (int card = 0; card < 2; card++) {
            home.findViewById(R.id.rbCameraTab).performClick();
            String name = cameraNames(home).get(card);
            cards.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.tvCameraMsg).performClick();
            MessageFragment messages = AlertCentreTest.child(home.getSupportFragmentManager().findFragmentByTag("alert"), MessageFragment.class);
            RecyclerView alerts = messages.getView().findViewById(R.id.cameraAlertList);
            // Expects two items, the header plus one alert, and that alert must carry this card's
            // name. A list still showing the other camera's alert keeps the wait going.
            awaitWhileTimePasses(() -> alerts.getAdapter().getItemCount() == 2 && name.equals(AlertCentreTest.rowText(alerts, 1, R.id.messageNickname)));
        }
    }

    private static int messageIcon(RecyclerView recycler) {
        TextView message = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCameraMsg);
        // Reads the message button's top compound drawable (index 1) as its resource id, through
        // Robolectric's shadow.
        return shadowOf(message.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    private static String firstRowName(RecyclerView recycler) {
        RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(0);
        // Returns null while no holder exists at position 0, so callers can poll before the list
        // has any rows.
        return row == null ? null : String.valueOf(((TextView) row.itemView.findViewById(R.id.tvCameraName)).getText());
    }
}
