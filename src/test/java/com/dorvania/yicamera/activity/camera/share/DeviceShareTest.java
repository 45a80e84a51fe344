/*
 * Drives the camera-sharing screens end to end, each test being a run of users signing in and out
 * against the backend. The static helpers do backend steps such as binding a camera, inviting,
 * accepting and refreshing devices, and they wait on flags their callbacks set. The screen helpers
 * wait until a list row or dialog exists before touching it. The signed-in user is shared state:
 * every helper that calls signIn changes it, so tests sign the owner in again before opening the
 * owner's screens.
 */
package com.dorvania.yicamera.activity.camera.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.login.UserScanLoginActivity;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.ads.DeviceShareDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.dorvania.yicamera.bean.gson.CreateGroupResponse;
import com.dorvania.yicamera.bean.gson.GroupMembersInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import standin.backend.StandInServer;

/** Sharing a camera: whom it is shared with, sharing it, changing or revoking a share, accepting one, scanning. */
public class DeviceShareTest extends ScreenTest {

    /**
     * Runs before each test, so every test here starts with the country set to USA, whatever an
     * earlier test set.
     */
    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    /** The owner's camera, bound and loaded; the owner stays signed in. */
    static String ownCamera(String owner, String uid) throws Exception {
        // Leaves the owner signed in; helpers such as accept switch the user, so a test calls
        // signIn(owner) again before opening the owner's screens.
        signIn(owner);
        BackendTest.bindCamera(uid);
        // Returns the uid unchanged, so a test can declare and bind the camera in one line.
        return uid;
    }

    /** Invites a friend as the app's share screens do (access type 2, by user id). */
    static void invite(String uid, String friendUserId) {
        // A one-slot array, because the callback lambda cannot assign a local; the wait ends only
        // once the callback reports success, so a failed send keeps it waiting.
        boolean[] sent = new boolean[1];
        DeviceShareManager.getInstance().sendDeviceShareMessage(uid, null, null, 2, friendUserId, (ok, code, link) -> sent[0] = ok);
        awaitTrue(() -> sent[0]);
    }

    /** The friend signs in and accepts every pending invitation. */
    static void accept(String friendMobile) {
        signIn(friendMobile);
        boolean[] done = new boolean[1];
        // Each pending invitation is accepted by its share token; a null list would throw inside
        // the callback, and an empty one leaves done false so the wait never ends.
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee((ok, code, list) -> {
            for (int i = 0; i < list.size(); i++) {
                DeviceShareManager.getInstance().acceptDeviceShareInvitation(list.get(i).shareToken, true, (ok2, code2, data) -> done[0] = ok2);
            }
        });
        // Every acceptance callback writes the same flag, so with several invitations the wait can
        // end after the first success while others are still running; the tests give each invitee
        // one invitation.
        awaitTrue(() -> done[0]);
    }

    static void loadDevices(String uid) {
        // The refresh callback is ignored; completion is judged instead by the uid appearing in
        // the manager's device list.
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, code, data) -> { });
        awaitTrue(() -> DevicesManager.getInstance().findDeviceByUid(uid) != null);
    }

    static <T extends Activity> T openFor(Class<T> screen, String uid) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("uid", uid));
    }

    /** The row at this adapter position, once the list has laid it out. */
    static View row(RecyclerView list, int position) {
        // Waits until the item exists, no adapter update is pending and a view holder is bound,
        // since findViewHolderForAdapterPosition returns null for rows not laid out; a position
        // that never appears keeps it waiting.
        awaitTrue(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position
                && !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        // Casts the found view, so the id must name a TextView inside this row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a button of the dialog the screen shows last. */
    static void tapDialog(FragmentActivity screen, int button) {
        // Waits for the dialog to be attached before its view is used; the idle after the click
        // lets the work the button starts run before the test goes on.
        awaitTrue(() -> screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment").getView().findViewById(button).performClick();
        idle();
    }

    static List<DeviceShareDetail> sharedDetails(String uid) {
        // An Object[] holds the generic list from the callback; the wait is on non-null, so an
        // empty list still ends it.
        Object[] details = new Object[1];
        DeviceShareManager.getInstance().getDeviceShareDetails(uid, (ok, code, list) -> details[0] = list);
        awaitTrue(() -> details[0] != null);
        @SuppressWarnings("unchecked")
        List<DeviceShareDetail> list = (List<DeviceShareDetail>) details[0];
        return list;
    }

    @Test
    public void theOwnerSeesWhomTheCameraIsSharedWithAndCancelsAPendingInvitation() throws Exception {
        // Each invitee's user id is fetched by signing that user in first, before the owner signs
        // in and binds the camera.
        String accepting = signIn("13800003902").getUserName();
        String pending = signIn("13800003903").getUserName();
        String uid = ownCamera("13800003901", "TNPUSAQ-003901-ABCDE");
        invite(uid, accepting);
        invite(uid, pending);
        accept("13800003902");
        signIn("13800003901");
        loadDevices(uid);

        DeviceShareActivity shares = openFor(DeviceShareActivity.class, uid);
        RecyclerView list = shares.findViewById(R.id.recyclerView);
        // Two shares give four rows: the accepted invitee at position 1 and the pending one at 3,
        // with the other positions not being shares.
        awaitTrue(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("13800003902", text(row(list, 1), R.id.tvNickname));
        View waiting = row(list, 3);
        assertEquals("13800003903", text(waiting, R.id.tvNickname));
        // The waiting state is a format string, so only the text before its first % is compared; a
        // format such as "X %s" gives the prefix "X ".
        assertTrue(text(waiting, R.id.tvInvitationState).startsWith(shares.getString(R.string.device_share_state_waiting_accept).split("%")[0]));

        waiting.findViewById(R.id.ibDeviceShareInvitationDelete).performClick();
        // Confirms the delete; the list then drops to two rows, keeping the accepted share.
        tapDialog(shares, R.id.btnAntsDialogRight);
        awaitTrue(() -> list.getAdapter().getItemCount() == 2);
        // Checks the backend side: the invitee whose invitation was cancelled has no pending
        // invitation left.
        signIn("13800003903");
        Object[] invitations = new Object[1];
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee((ok, code, data) -> invitations[0] = data);
        awaitTrue(() -> invitations[0] != null);
        assertTrue(((List<?>) invitations[0]).isEmpty());
    }

    @Test
    public void theOwnerSharesByAccountByQrCodeAndWithARecentFriend() throws Exception {
        String friend = signIn("13800004002").getUserName();
        String uid = ownCamera("13800004001", "TNPUSAQ-004001-ABCDE");
        loadDevices(uid);

        DeviceShareWaySelectActivity ways = openFor(DeviceShareWaySelectActivity.class, uid);
        ways.findViewById(R.id.llShareToYiUser).performClick();
        DeviceShare2YiAccountActivity byAccount = follow(ways, DeviceShare2YiAccountActivity.class);
        ((EditText) byAccount.findViewById(R.id.actvShareAccount)).setText("13800004002");
        byAccount.findViewById(R.id.btnShare).performClick();
        // Sharing by account goes through a confirm dialog, after which the share list opens with
        // the new pending invitee at row 3.
        tapDialog(byAccount, R.id.btnOk);
        DeviceShareActivity shares = follow(byAccount, DeviceShareActivity.class);
        RecyclerView list = shares.findViewById(R.id.recyclerView);
        awaitTrue(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("13800004002", text(row(list, 3), R.id.tvNickname));

        DeviceShareWaySelectActivity again = openFor(DeviceShareWaySelectActivity.class, uid);
        // Row 1 of the way-select list now holds the friend just invited, shown by user id.
        View recent = row(again.findViewById(R.id.recyclerView), 1);
        assertEquals(friend, text(recent, R.id.tvUserId));
        recent.findViewById(R.id.btnOneKeyInvite).performClick();
        // One-key invite reports success only by toast, so the test waits for that text.
        awaitTrue(() -> again.getString(R.string.camera_share_device_success).equals(ShadowToast.getTextOfLatestToast()));

        again.findViewById(R.id.llInviteWithQRCode).performClick();
        DeviceShareQRCodeActivityGen qr = follow(again, DeviceShareQRCodeActivityGen.class);
        ImageView code = qr.findViewById(R.id.qrcode_image);
        awaitTrue(() -> code.getVisibility() == View.VISIBLE);
        // The QR image is decoded back to text to check that it carries a share-token link.
        String link = decode(((BitmapDrawable) code.getDrawable()).getBitmap());
        assertTrue(link, link.contains("/share?share_token="));
    }

    @Test
    public void sharingWithOneselfOrAnUnknownAccountIsRefused() throws Exception {
        String uid = ownCamera("13800004003", "TNPUSAQ-004003-ABCDE");
        DeviceShare2YiAccountActivity byAccount = openFor(DeviceShare2YiAccountActivity.class, uid);
        EditText account = byAccount.findViewById(R.id.actvShareAccount);
        account.setText("13800004003");
        byAccount.findViewById(R.id.btnShare).performClick();
        // Sharing with one's own account and with an unregistered account are each refused with
        // their own toast.
        awaitTrue(() -> byAccount.getString(R.string.camera_share_device_oneself_error).equals(ShadowToast.getTextOfLatestToast()));
        account.setText("13800004099");
        byAccount.findViewById(R.id.btnShare).performClick();
        awaitTrue(() -> byAccount.getString(R.string.camera_share_device_search_friend_error).equals(ShadowToast.getTextOfLatestToast()));
        // No confirm dialog means neither attempt reached the sharing step.
        assertNull(byAccount.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment"));
    }

    /** The text of a QR code the app drew. */
    public static String decode(Bitmap bitmap) throws Exception {
        // getPixels fills a row-major ARGB array whose stride is the width, so a 300 by 300 bitmap
        // gives 90000 ints, the layout RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The PURE_BARCODE hint tells the reader that the image holds only the code, as the app
        // draws it; an unreadable image makes decode throw, failing the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void theOwnerChangesAFriendsRightsThenRevokesTheShare() throws Exception {
        String friend = signIn("13800004102").getUserName();
        String uid = ownCamera("13800004101", "TNPUSAQ-004101-ABCDE");
        invite(uid, friend);
        accept("13800004102");
        signIn("13800004101");
        loadDevices(uid);

        DeviceShareActivity shares = openFor(DeviceShareActivity.class, uid);
        RecyclerView list = shares.findViewById(R.id.recyclerView);
        // Row 1 is the empty view until the shares load, then the friend's share (type 3).
        awaitTrue(() -> list.getAdapter().getItemViewType(1) == 3);
        row(list, 1).performClick();
        DeviceShareDetailActivity detail = follow(shares, DeviceShareDetailActivity.class);
        // The permission switch is the LabelLayout's indicator view and starts unchecked for a
        // fresh share.
        zjSwitch control = (zjSwitch) ((LabelLayout) detail.findViewById(R.id.llPermissionControl)).getIndicatorView();
        assertFalse(control.isChecked());
        control.performClick();
        awaitTrue(() -> detail.getString(R.string.device_share_msg_right_alter_successful).equals(ShadowToast.getTextOfLatestToast()));
        // The changed right is read back from the backend, not from the screen.
        assertEquals("11", sharedDetails(uid).get(0).permission);

        detail.findViewById(R.id.btnDeviceShareCancel).performClick();
        tapDialog(detail, R.id.btnAntsDialogRight);
        // Revoking closes the detail screen, after which the backend lists no shares for the
        // camera.
        awaitTrue(detail::isFinishing);
        assertTrue(sharedDetails(uid).isEmpty());
    }

    @Test
    public void theInviteeAcceptsFromTheShareMessagesAndGetsTheCamera() throws Exception {
        String friend = signIn("13800004202").getUserName();
        String uid = ownCamera("13800004201", "TNPUSAQ-004201-ABCDE");
        invite(uid, friend);
        // Here the invitee accepts through the message screens instead of the accept helper.
        signIn("13800004202");

        NotificationActivity notifications = open(NotificationActivity.class);
        RecyclerView channels = notifications.findViewById(R.id.recyclerView);
        // Row 0 of the notification channels counts as loaded once it has a subtitle view; tapping
        // it opens the share messages.
        awaitTrue(() -> row(channels, 0).findViewById(R.id.tvSubTitle) != null);
        row(channels, 0).performClick();
        DeviceShareMessageActivity messages = follow(notifications, DeviceShareMessageActivity.class);
        // Message rows start at position 1.
        View message = row(messages.findViewById(R.id.recyclerView), 1);
        assertEquals("13800004201", text(message, R.id.tvUserNickName));
        message.performClick();
        DeviceShareResultActivity result = follow(messages, DeviceShareResultActivity.class);
        assertEquals("13800004201", text(result.getWindow().getDecorView(), R.id.tvInviterName));
        result.findViewById(R.id.btnInvitationAccept).performClick();

        // Accepting opens home on the camera tab and stores the invitation with status 2; after a
        // refresh the device list marks the camera as shared.
        Intent home = awaitNextStarted(result, MainActivity.class);
        assertEquals(R.id.rbCameraTab, home.getIntExtra("main_fragment", 0));
        assertEquals(2, DeviceShareDbManager.getInstance().getAllInvitations().get(0).status);
        loadDevices(uid);
        assertTrue(DevicesManager.getInstance().findDeviceByUid(uid).isShared());
    }

    /** A code the phone camera read, delivered to the scan screen as the scanner does. */
    static DeviceShareQRCodeScanActivity scan(String content) {
        DeviceShareQRCodeScanActivity scanner = open(DeviceShareQRCodeScanActivity.class);
        // The result goes straight to the scanner view instead of coming from a camera frame; the
        // assertion fails if the view does not take it, and idle lets the screen act on it.
        assertTrue(((ZXingScannerView) scanner.findViewById(R.id.scannerView))
                .deliverResult(new Result(content, null, null, BarcodeFormat.QR_CODE)));
        idle();
        return scanner;
    }

    @Test
    public void scannedShareLinksGroupInvitesAndLoginCodesLeadOn() throws Exception {
        String member = signIn("13800004302").getUserName();
        String uid = ownCamera("13800004301", "TNPUSAQ-004301-ABCDE");
        // The owner draws the share code and creates a group while still signed in; the member
        // signs in only afterwards.
        DeviceShareQRCodeActivityGen qr = openFor(DeviceShareQRCodeActivityGen.class, uid);
        ImageView code = qr.findViewById(R.id.qrcode_image);
        awaitTrue(() -> code.getVisibility() == View.VISIBLE);
        String link = decode(((BitmapDrawable) code.getDrawable()).getBitmap());
        CreateGroupResponse[] group = new CreateGroupResponse[1];
        UserGroupManager.getInstance().createGroup("Home", new CloudCallback<CreateGroupResponse>() {
            @Override
            public void onSuccess(int c, CreateGroupResponse created) {
                group[0] = created;
            }
        });
        awaitTrue(() -> group[0] != null);
        signIn("13800004302");

        // A scanned share link opens the accept screen with the QR share way, and that intent is
        // then opened by hand so the member can accept.
        DeviceShareQRCodeScanActivity scanner = scan(link);
        Intent accept = awaitNextStarted(scanner, DeviceShareResultActivity.class);
        assertEquals("DEVICE_SHARE_WAY_QRCODE", accept.getStringExtra("DEVICE_SHARE_WAY"));
        DeviceShareResultActivity result = open(DeviceShareResultActivity.class, accept);
        result.findViewById(R.id.btnInvitationAccept).performClick();
        awaitTrue(result::isFinishing);
        loadDevices(uid);

        // A group-entry code joins a fixed word, the owner's account and the group id with &;
        // confirming the dialog makes the member join and closes the scanner.
        scanner = scan("YiHomeGroupEntryApplication&13800004301&" + group[0].getGroup().getId());
        tapDialog(scanner, R.id.btnAntsDialogRight);
        awaitTrue(scanner::isFinishing);
        GroupMembersInfo[] members = new GroupMembersInfo[1];
        signIn("13800004301");
        UserGroupManager.getInstance().getUserGroupMembers(String.valueOf(group[0].getGroup().getId()), new CloudCallback<GroupMembersInfo>() {
            @Override
            public void onSuccess(int c, GroupMembersInfo info) {
                members[0] = info;
            }
        });
        awaitTrue(() -> members[0] != null);
        // The owner lists the group's members and expects the one who joined to be second.
        assertEquals(member, String.valueOf(members[0].getMembers().get(1).getMemUserId()));

        String login = "US0123456789abcdef0123456789abcd";
        // A code made of 1& and a login string opens the scan-login screen, with the part after 1&
        // as SCAN_RESULT.
        scanner = scan("1&" + login);
        assertEquals(login, awaitNextStarted(scanner, UserScanLoginActivity.class).getStringExtra("SCAN_RESULT"));
    }

    /** From the My tab's scan icon: a login code of another region names the code's region. */
    @Test
    public void aLoginCodeOfAnotherRegionNamesItsRegion() {
        StandInServer.addUser("hana@example.com", "Secret#123");
        MainActivity home = signInThroughLoginScreen(USA, "hana@example.com", "Secret#123");
        // Camera permission is granted before the scan icon is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.rbMyTab).performClick();
        home.findViewById(R.id.ivAddShareCamera).performClick();
        DeviceShareQRCodeScanActivity scanner = follow(home, DeviceShareQRCodeScanActivity.class);
        assertTrue(((ZXingScannerView) scanner.findViewById(R.id.scannerView))
                .deliverResult(new Result("1&EU0123456789abcdef0123456789abcd", null, null, BarcodeFormat.QR_CODE)));
        awaitTrue(() -> scanner.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        String message = text(scanner.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment").getView(), R.id.tvAntsDialogContent);
        assertEquals("This QR code is for Europe. Please set the app region to Europe and try again.", message);
        // This code differs from the earlier login code only in its leading EU; it gets a region
        // dialog and starts no screen.
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }
}
