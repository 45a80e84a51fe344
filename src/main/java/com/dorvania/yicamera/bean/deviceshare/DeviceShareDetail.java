/*
 * Describes one user a device is shared with. fromJson builds it from a JSON object whose keys
 * differ from the field names. It also implements Parcelable, so instances travel in a Parcel
 * through writeToParcel, the Parcel constructor and CREATOR.
 */
package com.dorvania.yicamera.bean.deviceshare;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DeviceShareDetail implements Parcelable {

    public String nickname;
    public String userId;
    public String avatarUrl;
    public long inviteTime;
    public long lastAccessTime;
    public int accessCount;
    public String permission;


    public static DeviceShareDetail fromJson(JSONObject json) {
        // A null object gives null. Otherwise optInt, optLong and optString fill absent keys with
        // 0 or an empty string, so a partial object still yields a detail. Keys map as
        // "accessright" to permission, "image" to avatarUrl and "sharedtime" to inviteTime.
        DeviceShareDetail deviceShareDetail = json == null ? null : new DeviceShareDetail();
        if (deviceShareDetail != null) {
            deviceShareDetail.accessCount = json.optInt("accesscount");
            deviceShareDetail.permission = json.optString("accessright");
            deviceShareDetail.nickname = json.optString("nickname");
            deviceShareDetail.avatarUrl = json.optString("image");
            deviceShareDetail.userId = json.optString("userid");
            deviceShareDetail.inviteTime = json.optLong("sharedtime");
            deviceShareDetail.lastAccessTime = json.optLong("lastaccesstime");
        }
        return deviceShareDetail;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly: userId, nickname, avatarUrl,
     * permission, then the two longs and the int. Reordering either side shifts every later
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.nickname);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.permission);
        dest.writeLong(this.inviteTime);
        dest.writeLong(this.lastAccessTime);
        dest.writeInt(this.accessCount);
    }

    public DeviceShareDetail() {
    }

    protected DeviceShareDetail(Parcel in) {
        // Protected, so code outside the package and its subclasses rebuilds instances through
        // CREATOR rather than calling this directly.
        this.userId = in.readString();
        this.nickname = in.readString();
        this.avatarUrl = in.readString();
        this.permission = in.readString();
        this.inviteTime = in.readLong();
        this.lastAccessTime = in.readLong();
        this.accessCount = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to unparcel the class. The anonymous Creator is
     * raw-typed and returns Object, so createFromParcel and newArray delegate to the typed helpers
     * fromParcel and toArray.
     */
    public static final Parcelable.Creator<DeviceShareDetail> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return toArray(size);
        }

        public DeviceShareDetail fromParcel(Parcel source) {
            return new DeviceShareDetail(source);
        }

        public DeviceShareDetail[] toArray(int size) {
            return new DeviceShareDetail[size];
        }
    };

    @Override
    public String toString() {
        // Prints inviteTime under the label sharedTime and permission under the label accessRight,
        // and leaves out avatarUrl.
        return "DeviceShareDetail{" +
                "nickName='" + nickname + '\'' +
                ", userId='" + userId + '\'' +
                ", sharedTime=" + inviteTime +
                ", lastAccessTime=" + lastAccessTime +
                ", accessCount=" + accessCount +
                ", accessRight='" + permission + '\'' +
                '}';
    }
}
