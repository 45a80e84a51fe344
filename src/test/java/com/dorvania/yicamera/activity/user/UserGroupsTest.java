/*
 * Tests user groups across several accounts: signIn switches the current user, so owner, teacher
 * and parent take turns, and each acts either through the screens or directly through
 * DeviceShareManager and UserGroupManager. Direct calls report back through callback, which writes
 * the success result into a one-element array that the caller then polls with awaitTrue. The
 * helpers createGroup and settingInfo wrap that pattern. confirmDialog, tapConfirm and row wait
 * for a dialog fragment or a laid-out list row before touching it, because the screens load
 * asynchronously.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.cloud.CloudVideoActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.gson.CreateGroupResponse;
import com.dorvania.yicamera.bean.gson.GetGroupAuthResponse;
import com.dorvania.yicamera.bean.gson.GetGroupSettingInfoResponse;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.LabelLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** User groups: groups and their cameras, settings and members, authorisation. */
public class UserGroupsTest extends ScreenTest {
    /**
     * The camera UID is shared by the owner's binding, the share, the group link and the UID extra
     * checked at the end.
     */
    private static final String CAMERA = "TNPUSAQ-007701-ABCDE";

    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    @Test
    public void aGroupIsCreatedAuthorisedAndGivenASharedCamera() throws Exception {
        // The teacher's user name is read first, so the owner, signed in next, can share the
        // camera with that account.
        String teacher = signIn("13800007702").getUserName();
        signIn("13800007701");
        BackendTest.bindCamera(CAMERA);
        boolean[] done = new boolean[1];
        // The flag is set from the share callback's ok, so the wait passes only on a successful
        // share.
        DeviceShareManager.getInstance().sendDeviceShareMessage(CAMERA, null, null, 2, teacher, (ok, code, link) -> done[0] = ok);
        awaitTrue(() -> done[0]);
        signIn("13800007702");
        // The invitee accepts the first invitation in its list; the callback reuses the same flag
        // and sets it back to false, which the next line waits for.
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee((ok, code, list) -> DeviceShareManager.getInstance()
                .acceptDeviceShareInvitation(list.get(0).shareToken, true, (ok2, code2, data) -> done[0] = false));
        awaitTrue(() -> !done[0]);
        // Refreshing the device list is needed before the screens can offer the shared camera; the
        // test waits until the camera can be found by its UID.
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, code, data) -> { });
        awaitTrue(() -> DevicesManager.getInstance().findDeviceByUid(CAMERA) != null);

        UserGroupsActivity groups = open(UserGroupsActivity.class);
        groups.getMenuItem(R.id.add).performClick();
        // The add button opens the name dialog; confirming it creates the group and moves on to
        // its device screen, which shows the empty view first.
        confirmDialog(groups, "Class 3");
        UserGroupsDevicesActivity devices = follow(groups, UserGroupsDevicesActivity.class);
        awaitTrue(() -> devices.findViewById(R.id.llMasterEmpty).getVisibility() == View.VISIBLE);
        assertEquals("Class 3", devices.getTitle().toString());

        // Linking a camera to a group that has no authorisation goes through the authorisation
        // form first, and its save leads on to the camera picker.
        devices.findViewById(R.id.tvAssociate).performClick();
        UserGroupsAuthActivity auth = follow(devices, UserGroupsAuthActivity.class);
        fillAuthForm(auth, "Sunny Kindergarten");
        auth.findViewById(R.id.btnSave).performClick();
        UserGroupsAssociateDevListActivity picker = follow(auth, UserGroupsAssociateDevListActivity.class);
        row(picker, 0).performClick();
        picker.findViewById(R.id.btnAssociate).performClick();

        // The device screen is opened again with the same intent, so it reloads and shows the
        // newly linked camera.
        UserGroupsDevicesActivity linked = open(UserGroupsDevicesActivity.class, devices.getIntent());
        View camera = row(linked, 0);
        assertEquals(CAMERA, ((TextView) camera.findViewById(R.id.tvCameraName)).getText().toString());
        camera.performClick();
        // Tapping a linked camera opens cloud video with the camera's UID in USER_GROUP_DEV_UID.
        assertEquals(CAMERA, awaitNextStarted(linked, CloudVideoActivity.class).getStringExtra("USER_GROUP_DEV_UID"));
    }

    @Test
    public void theOwnerAcceptsAJoinRequestRenamesTheGroupAndHandsItOver() {
        String parent = signIn("13800007802").getUserName();
        signIn("13800007801");
        String groupId = createGroup("Class 4");
        signIn("13800007802");
        boolean[] applied = new boolean[1];
        // Signed in as the parent, the test asks to join the owner's group; the owner signs back
        // in before opening the settings.
        UserGroupManager.getInstance().addGroupMember(groupId, parent, "Lin", "Lin's mother", callback(r -> applied[0] = true));
        awaitTrue(() -> applied[0]);
        signIn("13800007801");

        UserGroupsSettingActivity settings = open(UserGroupsSettingActivity.class, groupIntent(UserGroupsSettingActivity.class, groupId));
        TextView requests = (TextView) ((LabelLayout) settings.findViewById(R.id.llGroupJoinRequest)).getDescriptionView();
        // The join-request row shows the number of pending requests, here "1".
        awaitTrue(() -> "1".equals(requests.getText().toString()));
        assertEquals(View.VISIBLE, requests.getVisibility());
        settings.findViewById(R.id.llGroupJoinRequest).performClick();
        UserGroupApplyActivity apply = follow(settings, UserGroupApplyActivity.class);
        assertEquals("Lin's mother", ((TextView) row(apply, 0).findViewById(R.id.tvDes)).getText().toString());
        row(apply, 0).findViewById(R.id.ivAccept).performClick();
        RecyclerView applicants = apply.findViewById(R.id.recyclerView);
        // Accepting removes the applicant from the list, which leaves it empty.
        awaitTrue(() -> applicants.getAdapter().getItemCount() == 0);

        settings.findViewById(R.id.llGroupName).performClick();
        confirmDialog(settings, "Class 4B");
        TextView name = (TextView) ((LabelLayout) settings.findViewById(R.id.llGroupName)).getDescriptionView();
        awaitTrue(() -> "Class 4B".contentEquals(name.getText()));
        // The new name is checked on the back end as well as on the screen.
        assertEquals("Class 4B", settingInfo(groupId).getGroup().getGroupName());

        settings.findViewById(R.id.llGroupTransfer).performClick();
        UserGroupMemberModifyActivity transfer = follow(settings, UserGroupMemberModifyActivity.class);
        assertEquals("Lin", ((TextView) row(transfer, 0).findViewById(R.id.tvNickName)).getText().toString());
        // Tapping a member's head selects them, and the menu item then asks for a confirmation
        // that hands the group over.
        row(transfer, 0).findViewById(R.id.flHead).performClick();
        transfer.getMenuItem(R.id.remove).performClick();
        tapConfirm(transfer);
        awaitNextStarted(transfer, UserGroupsDevicesActivity.class);
        GetGroupSettingInfoResponse mine = settingInfo(groupId);
        // After the handover the former owner's member type reads 1, and the group counts two
        // members.
        assertEquals(1, mine.getMember().getMemType());
        assertEquals(2, mine.getGroup().getGroupMemCnt());
    }

    @Test
    public void savedAuthorisationDetailsAreShownAndImproved() {
        signIn("13800007901");
        String groupId = createGroup("Class 5");
        boolean[] saved = new boolean[1];
        // The authorisation is saved through the API; its second value is empty, and that field is
        // not checked later.
        UserGroupManager.getInstance().updateGroupAuthInfo(groupId, "Sunny Kindergarten", "", "Class 5", "Ms Wu", "021-5550100",
                callback(r -> saved[0] = true));
        awaitTrue(() -> saved[0]);

        UserGroupsSettingActivity settings = open(UserGroupsSettingActivity.class, groupIntent(UserGroupsSettingActivity.class, groupId));
        // The authorisation row only becomes visible once saved details have loaded.
        awaitTrue(() -> settings.findViewById(R.id.llGroupAuth).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.llGroupAuth).performClick();
        UserGroupsAuthShowActivity show = follow(settings, UserGroupsAuthShowActivity.class);
        TextView teacher = show.findViewById(R.id.tvTeacherNameContent);
        awaitTrue(() -> "Ms Wu".contentEquals(teacher.getText()));
        assertEquals("Sunny Kindergarten", ((TextView) show.findViewById(R.id.tvRegisterNameContent)).getText().toString());

        show.getMenuItem(R.id.improve).performClick();
        UserGroupsAuthActivity edit = follow(show, UserGroupsAuthActivity.class);
        // The edit form opens pre-filled with the saved details, so only the teacher's name is
        // changed.
        assertEquals("Class 5", ((EditText) edit.findViewById(R.id.etClassName)).getText().toString());
        ((EditText) edit.findViewById(R.id.etTeacherName)).setText("Mr Li");
        edit.findViewById(R.id.btnSave).performClick();
        awaitNextStarted(edit, UserGroupsDevicesActivity.class);
        GetGroupAuthResponse[] auth = new GetGroupAuthResponse[1];
        UserGroupManager.getInstance().getGroupAuthInfo(groupId, callback(r -> auth[0] = r));
        awaitTrue(() -> auth[0] != null);
        // The changed contact is saved while the organisation name keeps its earlier value.
        assertEquals("Mr Li", auth[0].getGroupAuthInfo().getClassContactName());
        assertEquals("Sunny Kindergarten", auth[0].getGroupAuthInfo().getOrgName());
    }

    private static String createGroup(String name) {
        CreateGroupResponse[] created = new CreateGroupResponse[1];
        UserGroupManager.getInstance().createGroup(name, callback(r -> created[0] = r));
        awaitTrue(() -> created[0] != null);
        // The group id comes back as a number and is turned into the string form that the group
        // calls and the USER_GROUP_GROUPID extra use.
        return String.valueOf(created[0].getGroup().getId());
    }

    private static GetGroupSettingInfoResponse settingInfo(String groupId) {
        GetGroupSettingInfoResponse[] info = new GetGroupSettingInfoResponse[1];
        UserGroupManager.getInstance().getGroupSettingInfo(groupId, callback(r -> info[0] = r));
        awaitTrue(() -> info[0] != null);
        return info[0];
    }

    private static Intent groupIntent(Class<? extends Activity> screen, String groupId) {
        // Settings and device screens read the group from the USER_GROUP_GROUPID extra.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("USER_GROUP_GROUPID", groupId);
    }

    private static void fillAuthForm(Activity form, String org) {
        ((EditText) form.findViewById(R.id.etRegisterName)).setText(org);
        ((EditText) form.findViewById(R.id.etClassName)).setText("Class 3");
        ((EditText) form.findViewById(R.id.etTeacherName)).setText("Ms Wu");
        ((EditText) form.findViewById(R.id.etTeacherContact)).setText("021-5550100");
    }

    /** Types into the name dialog the screen shows and confirms it. */
    private static void confirmDialog(FragmentActivity screen, String text) {
        // The dialog fragment is added asynchronously, so the test waits for its tag before using
        // its view.
        awaitTrue(() -> screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        View dialog = screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment").getView();
        ((EditText) dialog.findViewById(R.id.inputText)).setText(text);
        dialog.findViewById(R.id.btnAntsDialogRight).performClick();
        // idle lets the confirm click's work run before the caller continues.
        idle();
    }

    private static void tapConfirm(FragmentActivity screen) {
        awaitTrue(() -> screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment").getView()
                .findViewById(R.id.btnAntsDialogRight).performClick();
        idle();
    }

    /** The row at this position of the screen's list, once laid out. */
    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Waits until the adapter holds more than position items and the row has a view holder,
        // because findViewHolderForAdapterPosition returns null for rows that are not laid out.
        awaitTrue(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position
                && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A one-method interface, so callers can pass a lambda that stores the result in a holder.
     */
    private interface Result<T> {
        void set(T result);
    }

    /**
     * Only onSuccess is overridden, so a failed call never reaches the Result and the holder keeps
     * its initial value.
     */
    private static <T> CloudCallback<T> callback(Result<T> into) {
        return new CloudCallback<T>() {
            @Override
            public void onSuccess(int code, T result) {
                into.set(result);
            }
        };
    }
}
