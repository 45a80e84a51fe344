/*
 * Tests leaving a camera that another account shared. sharedWithMe builds the share by switching
 * the signed-in account between owner and friend and driving the share manager's send, list and
 * accept calls in that order, then refreshing the friend's device list. Each test opens the
 * shared-camera settings screen for that uid, taps remove and confirms. The first expects the
 * screen to go home with the friend's server list empty. The second deletes the device from the
 * owner's account first and expects the failure toast while the screen stays open.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static com.dorvania.yicamera.activity.camera.setting.CameraOptionsTest.description;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.confirm;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.serverList;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.withUid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.config.RegionHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Leaving a camera another user shared with me. */
public class CameraSharedSettingTest extends ScreenTest {

    @Before
    public void usaRegion() {
        // Set before every test so the region does not depend on what an earlier test left behind.
        RegionHelper.setCountry("USA");
    }

    /** The owner shares the camera with the friend, who accepts and is signed in with it listed. */
    static void sharedWithMe(String owner, String friend, String uid) throws Exception {
        // The friend signs in first only to learn its user name, which the owner's invitation is
        // addressed to.
        String friendId = signIn(friend).getUserName();
        signIn(owner);
        // Runs while the owner is signed in, so the camera is bound to the owner's account.
        BackendTest.bindCamera(uid);
        AtomicReference<Object> sent = new AtomicReference<>();
        // The callback stores the code rather than ok, so the wait below ends on any answer,
        // whether the send succeeded or not.
        DeviceShareManager.getInstance().sendDeviceShareMessage(uid, "en", "", 1, friendId, (ok, code, link) -> sent.set(code));
        awaitTrue(() -> sent.get() != null);

        // The invitee list is fetched without a user argument, so the friend must be the signed-in
        // user before asking for it.
        signIn(friend);
        AtomicReference<List<InvitationInfoInvitee>> invitations = new AtomicReference<>();
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee((ok, code, list) -> invitations.set(list));
        awaitTrue(() -> invitations.get() != null);
        AtomicReference<Boolean> accepted = new AtomicReference<>();
        // Only the first invitation is accepted, so this relies on the friend having this one
        // pending invitation.
        DeviceShareManager.getInstance().acceptDeviceShareInvitation(invitations.get().get(0).shareToken, true, (ok, code, done) -> accepted.set(ok));
        awaitTrue(() -> accepted.get() != null);
        // A one-element array lets the lambda set a flag, because captured locals must be
        // effectively final.
        boolean[] listed = {false};
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, code, data) -> listed[0] = true);
        // Waits for both the refresh callback and the uid in the list, so the helper returns only
        // once the shared camera is really listed.
        awaitTrue(() -> listed[0] && DevicesManager.getInstance().findDeviceByUid(uid) != null);
    }

    @Test
    public void leftCameraIsGoneFromMyListOnTheServerAndTheScreenReturnsHome() throws Exception {
        String uid = "TNPUSAQ-003301-ABCDE";
        sharedWithMe("13800003301", "13800003302", uid);
        // withUid builds the intent carrying this uid, and the name row must show that uid before
        // anything is tapped.
        CameraSharedSettingActivity shared = open(CameraSharedSettingActivity.class, withUid(CameraSharedSettingActivity.class, uid));
        assertEquals(uid, description(shared, R.id.llCameraName));

        shared.findViewById(R.id.btnCameraRemove).performClick();
        // Lets the confirmation dialog attach before confirm looks it up and taps its right
        // button.
        idle();
        confirm(shared);
        awaitNextStarted(shared, MainActivity.class);
        assertTrue(shared.isFinishing());
        assertTrue(serverList().isEmpty());
    }

    @Test
    public void leavingAShareTheOwnerAlreadyEndedShowsTheFailureAndStays() throws Exception {
        String uid = "TNPUSAQ-003302-ABCDE";
        sharedWithMe("13800003303", "13800003304", uid);
        CameraSharedSettingActivity shared = open(CameraSharedSettingActivity.class, withUid(CameraSharedSettingActivity.class, uid));
        // Meanwhile the owner's phone removes the camera from his account.
        signIn("13800003303");
        // Only onSuccess is overridden, so a failed delete leaves gone null and the wait below
        // does not end.
        AtomicReference<Integer> gone = new AtomicReference<>();
        // The owner's user name comes from the current user, which is why the owner was signed in
        // just before this call.
        HttpClientFactory.getClient(false).deleteDevice(UserManager.getInstance().getUser().getUserName(), uid, new CloudCallback<Void>() {
            @Override
            public void onSuccess(int code, Void v) {
                gone.set(code);
            }
        });
        awaitTrue(() -> gone.get() != null);
        // The friend is signed in again so the removal tapped below is sent as the friend while
        // the device is already gone.
        signIn("13800003304");

        shared.findViewById(R.id.btnCameraRemove).performClick();
        idle();
        confirm(shared);
        // Awaited rather than asserted at once because the failed answer arrives asynchronously.
        awaitTrue(() -> shared.getString(R.string.failed_to_remove_device).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shared.isFinishing());
    }
}
