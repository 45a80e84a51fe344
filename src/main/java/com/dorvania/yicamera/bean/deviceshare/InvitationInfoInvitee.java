package com.dorvania.yicamera.bean.deviceshare;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * A device-share invitation received by this user, as the server and the invitation store keep
 * it; timestamp is its creation time in seconds. dateTitle is set only on the date header rows of
 * the message list.
 */
public class InvitationInfoInvitee {
    public String id;
    public String uid;
    public int type;
    public int status;
    public String shareToken;
    public String shareBy;
    public String shareTo;
    public int expireIn;
    public long timestamp;
    public long updatedTime;
    public String userId;
    public String nickname;
    public String img;
    public int read;
    public String dateTitle;

    /**
     * Returns null for null input. Missing numbers become 0 and missing strings become empty.
     */
    public static InvitationInfoInvitee fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        InvitationInfoInvitee invitee = new InvitationInfoInvitee();
        invitee.id = json.optString("id");
        invitee.uid = json.optString("uid");
        invitee.type = json.optInt("type");
        invitee.status = json.optInt("state");
        invitee.shareToken = json.optString("share_token");
        invitee.shareBy = json.optString("share_by");
        invitee.shareTo = json.optString("share_to");
        invitee.expireIn = json.optInt("expire_in");
        invitee.timestamp = json.optLong("created_time");
        invitee.updatedTime = json.optLong("updated_time");
        invitee.userId = json.optString("userid");
        invitee.nickname = json.optString("nickname");
        invitee.img = json.optString("image");
        return invitee;
    }

    /**
     * Newest invitation first, by creation time.
     */
    public static class InviteeComparator implements Comparator<InvitationInfoInvitee> {
        @Override
        public int compare(InvitationInfoInvitee a, InvitationInfoInvitee b) {
            return Long.compare(b.timestamp, a.timestamp);
        }
    }

    /**
     * Newest invitation first, by invitation time.
     */
    public static class InvitationComparator implements Comparator<InvitationInfoInvitee> {
        @Override
        public int compare(InvitationInfoInvitee a, InvitationInfoInvitee b) {
            return Long.compare(b.timestamp, a.timestamp);
        }
    }
}
