/*
 * Represents one timelapse video: server fields filled by fromJson, plus local download state
 * (size, progress, state, file path) that fromJson does not read. Instances are matched by id in
 * equals and isSameId, so copyFrom can move download state from an older instance onto a freshly
 * parsed one with the same id. An ascending sort through compareTo puts the newest createTime
 * first. Downloads go to <media dir>/timelapsed/<creation date>/<id>.mp4, and the whole object,
 * download state included, can travel through a Parcel.
 */
package com.dorvania.yicamera.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.io.File;

import org.json.JSONObject;

public class TimelapsedPhotography implements Parcelable, Comparable {

    public String id;
    /**
     * createTime is in seconds: getFilePath multiplies it by 1000 before formatting the date
     * folder.
     */
    public long startTime, createTime, updateTime, endTime;
    public int enable;
    public long duration;
    //播放链接
    public String videoPlayUrl;
    public String userId;
    public int state;
    public String devUid;
    public int type;

    //download info
    public long downloadedSize;
    /**
     * These local fields are never set by fromJson; they start as false, 0 or null, and copyFrom
     * moves them between instances.
     */
    public boolean isClicked;
    public boolean isDownloading;
    public int downloadState;//2--downloaded
    public int downloadProgress;
    public String filePath;

    @Override
    public int compareTo(@NonNull Object o) {
        // The cast means comparing with any other type throws ClassCastException.
        return compareCreateTime((TimelapsedPhotography) o);
    }

    public static TimelapsedPhotography fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        // The opt calls give "" for missing strings and 0 for missing numbers, so a partial JSON
        // object still yields an instance.
        TimelapsedPhotography by = new TimelapsedPhotography();
        by.id = json.optString("id");
        by.startTime = json.optLong("startTime");
        by.createTime = json.optLong("createTime");
        by.updateTime = json.optLong("updateTime");
        by.endTime = json.optLong("endTime");
        by.duration = json.optLong("duration");
        by.enable = json.optInt("enable");
        by.videoPlayUrl = json.optString("videoPlayUrl");
        by.userId = json.optString("userId");
        by.state = json.optInt("state");
        by.devUid = json.optString("devUid");
        by.type = json.optInt("type");
        return by;
    }

    public static String getSaveDir(Context context) {
        String saveDir = FileUtils.getMediaDir(context) +
                File.separator + "timelapsed" + File.separator;
        return saveDir;
    }

    //<保存目录>/<创建日期>/<id>.mp4
    public String getFilePath(Context context) {
        // Example: a createTime of 1,600,000,000 seconds becomes 1,600,000,000,000 ms before
        // TimeUtil.formatDate names the folder. The folder is created here as a side effect of
        // asking for the path.
        String saveDir = getSaveDir(context) + TimeUtil.formatDate(createTime * 1000L) + File.separator;
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String filePath = dir.getAbsolutePath() + File.separator + id + ".mp4";
        AntsLog.d("TimelapsedPhotography", "filePath: " + filePath);
        return filePath;
    }

    /**
     * Copies only download state; the id, times and server fields of this instance stay as parsed.
     * A null source is ignored.
     */
    public void copyFrom(TimelapsedPhotography tp) {
        if (tp == null) return;
        this.downloadedSize = tp.downloadedSize;
        this.isClicked = tp.isClicked;
        this.isDownloading = tp.isDownloading;
        this.downloadState = tp.downloadState;
        this.downloadProgress = tp.downloadProgress;
        this.filePath = tp.filePath;
    }

    @Override
    public String toString() {
        return "TimelapsedPhotography{" +
                "id='" + id + '\'' +
                ", videoPlayUrl='" + videoPlayUrl + '\'' +
                ", state=" + state +
                ", uid='" + devUid + '\'' +
                ", type=" + type +
                ", isClicked=" + isClicked +
                ", downloadState=" + downloadState +
                ", downloadProgress=" + downloadProgress +
                '}';
    }



    public int compareCreateTime(@NonNull TimelapsedPhotography tp) {
        // A larger createTime returns -1, so ascending sorts put the newest item first; equal
        // times compare as 0.
        if (createTime > tp.createTime) {
            return -1;
        } else if (createTime == tp.createTime) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimelapsedPhotography) {
            // Equality is by id only, and this instance's id must be non-null or a
            // NullPointerException is thrown.
            return this.id.equals(((TimelapsedPhotography) o).id);
        } else {
            return false;
        }
    }

    public static long getDefaultStartTime() {
        // Ten days is 864,000,000 ms, which fits in an int, so the product does not overflow
        // before it is subtracted from the long. The base is TimeUtil's parse of today's date
        // followed by 235959.
        long currentTime = TimeUtil.parseTimeMillis(TimeUtil.today() + "235959");
        return currentTime - 10 * 24 * 60 * 60 * 1000;
    }

    public boolean isSameId(TimelapsedPhotography tp) {
        if (tp == null) return false;
        return this.id.equals(tp.id);
    }

    public boolean isDownloaded() {
        // Counts as downloaded only when the state is 2, a path is recorded and the file still
        // exists, so a file deleted from disk reads as not downloaded.
        return downloadState == 2
                && !TextUtils.isEmpty(filePath)
                && new File(filePath).exists();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor exactly; booleans go as single
        // bytes, 1 for true.
        dest.writeString(this.id);
        dest.writeLong(this.startTime);
        dest.writeLong(this.createTime);
        dest.writeLong(this.updateTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.enable);
        dest.writeLong(this.duration);
        dest.writeString(this.videoPlayUrl);
        dest.writeString(this.userId);
        dest.writeInt(this.state);
        dest.writeString(this.devUid);
        dest.writeInt(this.type);
        dest.writeLong(this.downloadedSize);
        dest.writeByte(this.isClicked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDownloading ? (byte) 1 : (byte) 0);
        dest.writeInt(this.downloadState);
        dest.writeInt(this.downloadProgress);
        dest.writeString(this.filePath);
    }

    public TimelapsedPhotography() {
    }

    /**
     * Reads in the same order writeToParcel writes, and any non-zero byte becomes true.
     */
    protected TimelapsedPhotography(Parcel in) {
        this.id = in.readString();
        this.startTime = in.readLong();
        this.createTime = in.readLong();
        this.updateTime = in.readLong();
        this.endTime = in.readLong();
        this.enable = in.readInt();
        this.duration = in.readLong();
        this.videoPlayUrl = in.readString();
        this.userId = in.readString();
        this.state = in.readInt();
        this.devUid = in.readString();
        this.type = in.readInt();
        this.downloadedSize = in.readLong();
        this.isClicked = in.readByte() != 0;
        this.isDownloading = in.readByte() != 0;
        this.downloadState = in.readInt();
        this.downloadProgress = in.readInt();
        this.filePath = in.readString();
    }

    public static final Creator<TimelapsedPhotography> CREATOR = new Creator<TimelapsedPhotography>() {
        @Override
        public TimelapsedPhotography createFromParcel(Parcel source) {
            return new TimelapsedPhotography(source);
        }

        @Override
        public TimelapsedPhotography[] newArray(int size) {
            return new TimelapsedPhotography[size];
        }
    };
}
