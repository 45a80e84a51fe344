/*
 * Represents one share invitation: its id, type, state, share token, sender, recipient, created
 * and updated times, and the user's profile. fromJson parses it from a JSON object, and it is
 * carried in a Parcel through writeToParcel, the Parcel constructor and CREATOR. Its natural
 * ordering puts the most recently updated invitation first. The two parcel methods must list all
 * eleven fields in the same order.
 */
package com.dorvania.yicamera.bean.deviceshare;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class InvitationInfoInviter implements Parcelable, Comparable {
    public String invitationId;
    public int type;
    public int status;
    public String shareToken;
    public String shareBy;
    public String shareTo;
    public long inviteTime;
    public long updatedTime;
    public String userId;
    public String nickname;
    public String avatarUrl;

    public static InvitationInfoInviter fromJson(JSONObject json) {

        // A null object gives null. Keys map as "id" to invitationId, "state" to status and
        // "created_time" to inviteTime. Absent int and long keys become 0 and absent string keys
        // become empty strings.
        InvitationInfoInviter inviter = json == null ? null : new InvitationInfoInviter();
        if (inviter != null) {
            inviter.invitationId = json.optString("id");
            inviter.type = json.optInt("type");
            inviter.status = json.optInt("state");
            inviter.shareToken = json.optString("share_token");
            inviter.shareBy = json.optString("share_by");
            inviter.shareTo = json.optString("share_to");
            inviter.inviteTime = json.optLong("created_time");
            inviter.updatedTime = json.optLong("updated_time");
            inviter.userId = json.optString("userid");
            inviter.nickname = json.optString("nickname");
            inviter.avatarUrl = json.optString("image");
        }
        return inviter;
    }

    @Override
    public int compareTo(Object another) {
        // The raw Comparable casts its argument, so comparing against any other type throws
        // ClassCastException.
        return compareByUpdatedTime((InvitationInfoInviter) another);
    }

    // newest update first
    public int compareByUpdatedTime(InvitationInfoInviter another) {
        // With updated times 5 for this and 9 for another, the result is 1, so the invitation
        // updated at 9 sorts first; equal times give 0.
        return this.updatedTime > another.updatedTime ? -1 : this.updatedTime < another.updatedTime ? 1 : 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings, ints and longs are interleaved here, and the Parcel constructor reads them back
        // in this sequence. Swapping two entries on one side would make a later read take data
        // written for a different field or type.
        dest.writeString(this.invitationId);
        dest.writeInt(this.type);
        dest.writeInt(this.status);
        dest.writeString(this.shareToken);
        dest.writeString(this.shareBy);
        dest.writeString(this.shareTo);
        dest.writeLong(this.inviteTime);
        dest.writeLong(this.updatedTime);
        dest.writeString(this.userId);
        dest.writeString(this.nickname);
        dest.writeString(this.avatarUrl);
    }

    public InvitationInfoInviter() {
    }

    protected InvitationInfoInviter(Parcel in) {
        this.invitationId = in.readString();
        this.type = in.readInt();
        this.status = in.readInt();
        this.shareToken = in.readString();
        this.shareBy = in.readString();
        this.shareTo = in.readString();
        this.inviteTime = in.readLong();
        this.updatedTime = in.readLong();
        this.userId = in.readString();
        this.nickname = in.readString();
        this.avatarUrl = in.readString();
    }

    /**
     * The raw-typed Creator returns Object, so its two overrides delegate to the typed fromParcel
     * and toArray helpers; Android finds this static field when it unparcels the class.
     */
    public static final Parcelable.Creator<InvitationInfoInviter> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return toArray(size);
        }

        public InvitationInfoInviter fromParcel(Parcel source) {
            return new InvitationInfoInviter(source);
        }

        public InvitationInfoInviter[] toArray(int size) {
            return new InvitationInfoInviter[size];
        }
    };
}
