/*
 * Exercises sharing between two accounts. In one test an owner binds a camera and invites a
 * friend, who sees a pending invitation, accepts it and then finds the camera listed as shared. In
 * the other an owner creates a group and adds a member, who then sees that group. Each test
 * registers the second account first so the owner can address it, and calling logIn again switches
 * the current session.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.bean.deviceshare.InvitationLink;
import com.dorvania.yicamera.bean.gson.CreateGroupResponse;
import com.dorvania.yicamera.bean.gson.GroupMembersInfo;
import com.dorvania.yicamera.bean.gson.GroupsInfo;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ShareAndGroupTest extends BackendTest {

    /**
     * Keeps only the data, ignoring success and the error code.
     */
    static <T> DeviceShareManager.ResultCallback<T> into(AtomicReference<T> result) {
        return (success, errorCode, data) -> result.set(data);
    }

    @Test
    public void anInvitedUserAcceptsAndSeesTheSharedCamera() throws Exception {
        // The friend signs up first so the invitation can name an existing user.
        String friend = logIn("13800000008").getUserName();
        logIn("13800000007");
        bindCamera("TNPUSAQ-000127-ABCDE");
        AtomicReference<InvitationLink> link = new AtomicReference<>();
        // The invitation goes to the friend's user name; the test only waits for a link to come
        // back.
        DeviceShareManager.getInstance().sendDeviceShareMessage("TNPUSAQ-000127-ABCDE", "en", "", 1, friend, into(link));
        await(link);

        // Logging in again makes the friend the current user for the calls that follow.
        logIn("13800000008");
        AtomicReference<List<InvitationInfoInvitee>> invitations = new AtomicReference<>();
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee(into(invitations));
        InvitationInfoInvitee invitation = await(invitations).get(0);
        assertEquals("TNPUSAQ-000127-ABCDE", invitation.uid);
        // An unanswered invitation has status 1.
        assertEquals(1, invitation.status);
        AtomicReference<Boolean> accepted = new AtomicReference<>();
        DeviceShareManager.getInstance().acceptDeviceShareInvitation(invitation.shareToken, true, into(accepted));
        assertTrue(await(accepted));

        assertEquals(20000, DeviceRegistryTest.refresh());
        DeviceInfo shared = DevicesManager.getInstance().findDeviceByUid("TNPUSAQ-000127-ABCDE");
        // After the invitation is accepted, the refreshed list holds the camera with shareType 1
        // and not as a favourite.
        assertEquals(1, shared.shareType);
        assertFalse(shared.favorite);
        invitations.set(null);
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee(into(invitations));
        // Once accepted, the invitation no longer appears in the invitee's list.
        assertTrue(await(invitations).isEmpty());
    }

    @Test
    public void aGroupOwnerAddsAMemberWhoThenSeesTheGroup() {
        String member = logIn("13800000010").getUserName();
        logIn("13800000009");
        AtomicReference<CreateGroupResponse> created = new AtomicReference<>();
        UserGroupManager.getInstance().createGroup("Class 3", CloudApiSwitchTest.into(created));
        // The group id comes back as a number and is passed on as a string.
        String groupId = String.valueOf(await(created).getGroup().getId());
        AtomicReference<Integer> added = new AtomicReference<>();
        UserGroupManager.getInstance().addGroupMember(groupId, member, "Lin", "", UserSessionTest.resultOf(added, new AtomicReference<>()));
        assertEquals(20000, (int) await(added));
        AtomicReference<GroupMembersInfo> members = new AtomicReference<>();
        UserGroupManager.getInstance().getUserGroupMembers(groupId, CloudApiSwitchTest.into(members));
        // The group holds the owner and the new member, with the member second under the nickname
        // given when they were added.
        assertEquals(2, await(members).getMembers().size());
        assertEquals("Lin", members.get().getMembers().get(1).getMemNickName());

        // The member signs back in to read the groups from their own side.
        logIn("13800000010");
        AtomicReference<GroupsInfo> groups = new AtomicReference<>();
        UserGroupManager.getInstance().getUserGroupInfo(false, true, CloudApiSwitchTest.into(groups));
        assertEquals("Class 3", await(groups).getGroups().get(0).getGroupName());
    }
}
