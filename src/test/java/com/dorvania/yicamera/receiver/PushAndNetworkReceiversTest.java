/*
 * Drives the app's broadcast receivers the way the push SDKs and the system would. Each test sends
 * a broadcast to the running application and idles the main looper so the receiver runs, then
 * inspects the activity it started through the application's shadow. Push tests first create a
 * user who owns one camera on the back end and sign in through the login screen, so the receivers
 * see a signed-in owner who matches the push's userid. The network test changes the shadowed Wi-Fi
 * state before each connectivity broadcast, because the receiver reads that state when the
 * broadcast arrives. The last test only checks that each action reaches its receiver, without
 * running any receiver.
 */
package com.dorvania.yicamera.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.RadioButton;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.mxReceiver;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.base.AlertMessageState;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.deviceshare.DeviceMessagePushInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.SyncEvent;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.syvolin.camera.sdk.AntsCamera;
import com.tencent.android.tpush.XGPushClickedResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import rx.Subscription;
import standin.backend.StandInServer;

/** Push messages from Xiaomi and XG, network changes with the p2p info kept per network. */
public class PushAndNetworkReceiversTest extends ScreenTest {
    /**
     * Camera uid shared by the push tests, put both into the pushes and into the account the user
     * signs in to.
     */
    private static final String CAMERA = "TNPUSAQ-008601-ABCDE";

    @Before
    public void usaRegion() {
        // Runs before each test, so every sign-in and region-dependent lookup here uses the USA
        // region.
        RegionHelper.setCountry("USA");
    }

    /** A Xiaomi push the user taps, delivered as the SDK's broadcast: an alert opens its camera's player at the alert, a share its invitation. */
    @Test
    public void aTappedXiaomiPushOpensTheAppAtWhatItPointsTo() throws Exception {
        String owner = userWithCameras("u8601@example.com", 10000, CAMERA);
        // Rounded down to whole seconds and set a minute back, because the push carries the time
        // in seconds: a clock of 1700000060123 ms gives 1699999940000, which is sent as
        // "1699999940", and the player must receive 1699999940000 again.
        long time = System.currentTimeMillis() / 1000 * 1000 - 60000;
        // The back end holds an alert at that exact time, so the player has an alert to open at.
        StandInServer.addAlert(CAMERA, time, 0, 1, "", "");
        close(signInThroughLoginScreen(USA, "u8601@example.com", "Secret#123"));

        Application app = RuntimeEnvironment.getApplication();
        Bundle alert = new Bundle();
        alert.putString("userid", owner);
        alert.putString("type", "alert");
        alert.putString("uid", CAMERA);
        alert.putString("eventtype", "motion");
        alert.putString("time", String.valueOf(time / 1000));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("extra", alert));
        idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only these two flags are compared, masked out of the intent's flags, so the started main
        // screen must replace the task rather than join an existing one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        MainActivity home = open(MainActivity.class, main);
        assertTrue(((RadioButton) home.findViewById(R.id.rbMessageTab)).isChecked());
        Intent[] player = new Intent[1];
        // A one-slot array lets the lambda keep the intent; once it holds one, the left side
        // short-circuits so later polls don't take and drop further started activities.
        awaitWhileTimePasses(() -> player[0] != null || (player[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(CAMERA, player[0].getStringExtra("uid"));
        assertEquals(time, player[0].getLongExtra("alert_time", 0));

        // A share push for the same camera and owner, sent while the app is still signed in.
        Bundle share = new Bundle();
        share.putString("userid", owner);
        share.putString("type", "share");
        share.putString("uid", CAMERA);
        share.putString("eventtype", "invite");
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("extra", share));
        idle();
        // The main screen opened from the broadcast's intent must go on to start the notification
        // screen, carrying the share as a serialized extra.
        DeviceMessagePushInfo shown = (DeviceMessagePushInfo) awaitNextStarted(open(MainActivity.class, shadowOf(app).getNextStartedActivity()),
                NotificationActivity.class).getSerializableExtra("DEVICE_PUSH_MESSAGE");
        assertEquals(CAMERA, shown.getUid());
        assertEquals("invite", shown.getEventType());
    }

    /** An XG alert notification, delivered as the SDK's feedback broadcast: tapped it opens its camera's messages, cleared nothing; signed out, the area picker. */
    @Test
    public void aTappedXgAlertOpensTheMessageTabOfItsCameraOrTheAreaPickerWhenSignedOut() throws Exception {
        String owner = userWithCameras("u8701@example.com", 10000, CAMERA);
        close(signInThroughLoginScreen(USA, "u8701@example.com", "Secret#123"));
        Application app = RuntimeEnvironment.getApplication();
        // The time field is in seconds, and the receiver must keep it in milliseconds: 1700000000
        // becomes 1700000000000 below.
        String alert = "{\"type\": \"alert\", \"userid\": \"" + owner + "\", \"uid\": \"" + CAMERA + "\", \"eventtype\": \"motion\", \"time\": \"1700000000\"}";
        // Clearing the notification must start nothing; this is checked before the tap so a
        // wrongly started activity is not mistaken for the tap's.
        xgFeedback(alert, XGPushClickedResult.NOTIFACTION_DELETED_TYPE);
        assertNull(shadowOf(app).getNextStartedActivity());
        xgFeedback(alert, XGPushClickedResult.NOTIFACTION_CLICKED_TYPE);
        assertEquals(1700000000000L, XGMessageReceiver.getAlertTime());
        MainActivity home = open(MainActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(((RadioButton) home.findViewById(R.id.rbMessageTab)).isChecked());
        // The alert's camera is left in shared state for the message tab to pick up.
        assertEquals(CAMERA, AlertMessageState.placeholder);

        close(home);
        signOut();
        // With the account signed out and the saved country emptied, a login push must lead to the
        // area picker instead of the main screen.
        PreferenceHelper.getInstance().putString("LoginSelectedCountry", "");
        // Sent without an action type, unlike the pushes sent through xgFeedback.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK")
                .putExtra("custom_content", "{\"type\": \"login\", \"userid\": \"" + owner + "\"}"));
        idle();
        assertEquals(LoginAreaSelectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("login", XGMessageReceiver.getType());
    }

    @Test
    public void aTappedXgCloudPushOpensItsPage() throws Exception {
        String owner = userWithCameras("u8702@example.com", 10000, CAMERA);
        close(signInThroughLoginScreen(USA, "u8702@example.com", "Secret#123"));
        Application app = RuntimeEnvironment.getApplication();
        // A cloud push with a message type and a page address; the main screen it opens must start
        // the web view on that address.
        String cloud = "{\"type\": \"cloud\", \"userid\": \"" + owner + "\", \"uid\": \"" + CAMERA + "\", \"msgtype\": \"2\", \"url\": \"http://pay.vendor.example/plan\"}";
        xgFeedback(cloud, XGPushClickedResult.NOTIFACTION_CLICKED_TYPE);
        MainActivity home = open(MainActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("http://pay.vendor.example/plan", awaitNextStarted(home, WebViewActivity.class).getStringExtra("path"));
    }

    /** An XG notification's feedback, as the SDK broadcasts it when the user taps or clears one. */
    private static void xgFeedback(String customContent, int actionType) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK")
                .putExtra("custom_content", customContent).putExtra("action_type", (long) actionType));
        // Runs the main looper until it is idle, so the receiver has run and started its activity
        // before the caller asserts.
        idle();
    }

    @Test
    public void aChangeOfNetworkResetsTheCamerasToTheP2pModeLearntOnThatNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        joinWifi("02:00:00:00:89:01");
        // Loaded before signing in and fetching devices, so the per-network P2P info is in place
        // when the camera object is made.
        CameraManagerProxy.loadP2pInfo(app);
        signIn("13800008901");
        BackendTest.bindCamera("TNPUSAQ-008901-ABCDE");
        DevicesManager.getInstance().refreshDevices(app, (ok, code, data) -> { });
        awaitTrue(() -> DevicesManager.getInstance().findDeviceByUid("TNPUSAQ-008901-ABCDE") != null);
        AntsCamera camera = CameraManagerProxy.getCamera(DevicesManager.getInstance().findDeviceByUid("TNPUSAQ-008901-ABCDE").toP2PDevice());
        // The camera reports a relay connection while the phone is on the first network, so RELAY
        // is the mode learnt there.
        camera.getAntsCameraListener().receiveP2pTypeInfo("RELAY", 40);
        int[] syncs = new int[1];
        // Counts SyncEvents posted on the bus; it is unsubscribed in finally so the counter does
        // not outlive this test.
        Subscription subscription = RxBus.getInstance().observe(SyncEvent.class).subscribe(e -> syncs[0]++);
        try {
            // A network with no learnt mode: one sync is posted and the camera falls back to plain
            // P2P.
            joinWifi("02:00:00:00:89:02");
            idle();
            assertEquals(1, syncs[0]);
            assertEquals("P2P", camera.getSessionInfo().modeDes);

            // Back on the first network: a second sync follows, and the RELAY mode learnt there is
            // restored.
            joinWifi("02:00:00:00:89:01");
            idle();
            assertEquals(2, syncs[0]);
            assertEquals("RELAY", camera.getSessionInfo().modeDes);
        } finally {
            subscription.unsubscribe();
        }
    }

    /** A broadcast of each action its SDK delivers pushes with reaches the receiver declared for it. */
    @Test
    public void theActionsOfEachPushSdkReachItsReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        assertReachedBy(MiMessageReceiver.class, new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE"),
                new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED"), new Intent("com.xiaomi.mipush.ERROR"));
        assertReachedBy(XGMessageReceiver.class, new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE"),
                new Intent("com.tencent.android.tpush.action.FEEDBACK"));
        // Sent with the app's package name as its category; a filter matches only when it lists
        // every category the intent carries, so a match also proves the receiver's filter has that
        // category.
        assertReachedBy(mxReceiver.class, new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(app.getPackageName()));
    }

    private static void assertReachedBy(Class<?> receiver, Intent... broadcasts) {
        for (Intent broadcast : broadcasts) {
            // Asks the shadow for every registered receiver whose filter matches the broadcast;
            // the action names the failure.
            assertTrue(broadcast.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast)
                    .stream().anyMatch(receiver::isInstance));
        }
    }

    /** The phone joins the Wi-Fi network of this BSSID and the system announces the change. */
    private static void joinWifi(String bssid) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, set both as the active network and as the Wi-Fi entry, so
        // either lookup a receiver makes finds it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The networks in these tests differ only in this BSSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Sent last, after the shadowed state is in place, because receivers read that state when
        // they handle the broadcast; joinWifi does not idle, so callers must.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
