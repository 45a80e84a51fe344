/*
 * Carries a camera's video backup settings and the total, free and camera-used sizes of two
 * stores, a router SD card and an extra SD card. It can be filled from a device ioctrl response
 * through copyFromResponse, from a JSON string through parseJson, or from a Parcel. It is written
 * back out through toJson or writeToParcel. parseJson and toJson use the same snake_case keys,
 * which mirror the response struct's field names, so toJson output reads back through parseJson.
 */
package com.dorvania.yicamera.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.tutk.IOTC.AVIOCTRLDEFs;

import org.json.JSONObject;

public class VideoBackupInfo implements Parcelable {

    /**
     * isMiRouter, isSdcard and enable are ints as the device sends them, not booleans.
     */
    public int isMiRouter;//经由小米路由器
    public int isSdcard;//是否为SD卡
    public int enable;//是否开启备份
    public int resolution;//备份分辨率
    public int backupPeriod;//备份周期
    public int userPath;//用户路径
    public long routerSdTotalSize;
    public long routerSdFreeSize;
    public long routerSdCamUsedSize;
    public long extraSdTotalSize;
    public long extraSdFreeSize;
    public long extraSdCamUsedSize;

    public void copyFromResponse(AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp resp) {
        // Plain field-by-field copy, and resp must be non-null.
        isMiRouter = resp.is_mi_router;
        isSdcard = resp.is_sd;
        enable = resp.enable;
        resolution = resp.resolution;
        backupPeriod = resp.backup_period;
        userPath = resp.user_path;
        routerSdTotalSize = resp.router_sd_total_size;
        routerSdFreeSize = resp.router_sd_free_size;
        routerSdCamUsedSize = resp.router_sd_cam_used_size;
        extraSdTotalSize = resp.extra_sd_total_size;
        extraSdFreeSize = resp.extra_sd_free_size;
        extraSdCamUsedSize = resp.extra_sd_cam_used_size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in CREATOR.createFromParcel: six ints, then six
        // longs.
        dest.writeInt(this.isMiRouter);
        dest.writeInt(this.isSdcard);
        dest.writeInt(this.enable);
        dest.writeInt(this.resolution);
        dest.writeInt(this.backupPeriod);
        dest.writeInt(this.userPath);
        dest.writeLong(this.routerSdTotalSize);
        dest.writeLong(this.routerSdFreeSize);
        dest.writeLong(this.routerSdCamUsedSize);
        dest.writeLong(this.extraSdTotalSize);
        dest.writeLong(this.extraSdFreeSize);
        dest.writeLong(this.extraSdCamUsedSize);
    }

    public VideoBackupInfo() {
    }

    public static final Creator<VideoBackupInfo> CREATOR = new Creator<VideoBackupInfo>() {
        @Override
        public VideoBackupInfo createFromParcel(Parcel source) {
            // Builds through the no-arg constructor and reads the fields back in writeToParcel's
            // order.
            VideoBackupInfo item = new VideoBackupInfo();
            item.isMiRouter = source.readInt();
            item.isSdcard = source.readInt();
            item.enable = source.readInt();
            item.resolution = source.readInt();
            item.backupPeriod = source.readInt();
            item.userPath = source.readInt();
            item.routerSdTotalSize = source.readLong();
            item.routerSdFreeSize = source.readLong();
            item.routerSdCamUsedSize = source.readLong();
            item.extraSdTotalSize = source.readLong();
            item.extraSdFreeSize = source.readLong();
            item.extraSdCamUsedSize = source.readLong();
            return item;
        }

        @Override
        public VideoBackupInfo[] newArray(int size) {
            return new VideoBackupInfo[size];
        }
    };

    @Override
    public String toString() {


        // Sizes are printed used, free, total for each store, under backupRouter and backupExtDisk
        // labels rather than the field names.
        return "isMiRouter:" + isMiRouter +
                " isSdcard:" + isSdcard +
                " enable:" + enable +
                " resolution:" + resolution +
                " backupPeriod:" + backupPeriod +
                " userPath:" + userPath +
                " backupRouterCamUsedSize:" + routerSdCamUsedSize +
                " backupRouterFreeSize:" + routerSdFreeSize +
                " backupRouterTotalSize:" + routerSdTotalSize +
                " backupExtDiskCamUsedSize:" + extraSdCamUsedSize +
                " backupExtDiskFreeSize:" + extraSdFreeSize +
                " backupExtDiskTotalSize:" + extraSdTotalSize;
    }


    public boolean parseJson(String json) {
        // Returns false only if something throws, which here is the JSONObject constructor
        // rejecting the string. That happens before any field is assigned, so a failed parse
        // leaves the old values untouched.
        boolean isSatisfy = true;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Missing keys read as 0 through optInt and optLong rather than failing.
            isMiRouter = jsonObject.optInt("is_mi_router");
            isSdcard = jsonObject.optInt("is_sd");
            enable = jsonObject.optInt("enable");
            resolution = jsonObject.optInt("resolution");
            backupPeriod = jsonObject.optInt("backup_period");
            userPath = jsonObject.optInt("user_path");
            routerSdTotalSize = jsonObject.optLong("router_sd_total_size");
            routerSdFreeSize = jsonObject.optLong("router_sd_free_size");
            routerSdCamUsedSize = jsonObject.optLong("router_sd_cam_used_size");
            extraSdTotalSize = jsonObject.optLong("extra_sd_total_size");
            extraSdFreeSize = jsonObject.optLong("extra_sd_free_size");
            extraSdCamUsedSize = jsonObject.optLong("extra_sd_cam_used_size");
        } catch (Exception e) {
            e.printStackTrace();
            isSatisfy = false;
        }
        return isSatisfy;
    }

    public JSONObject toJson() {
        // put declares JSONException; if it were thrown, the catch keeps whatever was already
        // added and the object is still returned.
        JSONObject mJSONObject = new JSONObject();
        try {
            mJSONObject.put("is_mi_router", isMiRouter);
            mJSONObject.put("is_sd", isSdcard);
            mJSONObject.put("enable", enable);
            mJSONObject.put("resolution", resolution);
            mJSONObject.put("backup_period", backupPeriod);
            mJSONObject.put("user_path", userPath);
            mJSONObject.put("router_sd_total_size", routerSdTotalSize);
            mJSONObject.put("router_sd_free_size", routerSdFreeSize);
            mJSONObject.put("router_sd_cam_used_size", routerSdCamUsedSize);
            mJSONObject.put("extra_sd_total_size", extraSdTotalSize);
            mJSONObject.put("extra_sd_free_size", extraSdFreeSize);
            mJSONObject.put("extra_sd_cam_used_size", extraSdCamUsedSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mJSONObject;
    }

}
