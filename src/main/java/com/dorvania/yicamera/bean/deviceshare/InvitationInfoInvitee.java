package com.dorvania.yicamera.bean.deviceshare;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * A device-share invitation received by this user. The first group of fields are the invitation
 * as the server and the invitation store keep it; the screens read the same invitation under the
 * names of the second group (messageId = id, status = state, timestamp and inviteTime =
 * createdTime in seconds, icon = img, token = shareToken, inviterName = nickname, readState =
 * read), which fromJson fills alike. dateTitle is set only on the date header rows of the message
 * list.
 */
public class InvitationInfoInvitee {
    public String id;
    public String uid;
    public int type;
    public int state;
    public String shareToken;
    public String shareBy;
    public String shareTo;
    public int expireIn;
    public long createdTime;
    public long updatedTime;
    public String userId;
    public String nickname;
    public String img;
    public int read;

    public String messageId;
    public int status;
    public long timestamp;
    public long inviteTime;
    public String icon;
    public String token;
    public String inviterName;
    public int readState;
    public String dateTitle;

    /**
     * Returns null for null input. Missing numbers become 0 and missing strings become empty.
     */
    public static InvitationInfoInvitee fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        InvitationInfoInvitee invitee = new InvitationInfoInvitee();
        invitee.id = invitee.messageId = json.optString("id");
        invitee.uid = json.optString("uid");
        invitee.type = json.optInt("type");
        invitee.state = invitee.status = json.optInt("state");
        invitee.shareToken = invitee.token = json.optString("share_token");
        invitee.shareBy = json.optString("share_by");
        invitee.shareTo = json.optString("share_to");
        invitee.expireIn = json.optInt("expire_in");
        invitee.createdTime = invitee.timestamp = invitee.inviteTime = json.optLong("created_time");
        invitee.updatedTime = json.optLong("updated_time");
        invitee.userId = json.optString("userid");
        invitee.nickname = invitee.inviterName = json.optString("nickname");
        invitee.img = invitee.icon = json.optString("image");
        return invitee;
    }

    /**
     * Newest invitation first, by creation time.
     */
    public static class InviteeComparator implements Comparator<InvitationInfoInvitee> {
        @Override
        public int compare(InvitationInfoInvitee a, InvitationInfoInvitee b) {
            return Long.compare(b.createdTime, a.createdTime);
        }
    }

    /**
     * Newest invitation first, by invitation time.
     */
    public static class InvitationComparator implements Comparator<InvitationInfoInvitee> {
        @Override
        public int compare(InvitationInfoInvitee a, InvitationInfoInvitee b) {
            return Long.compare(b.inviteTime, a.inviteTime);
        }
    }
}
