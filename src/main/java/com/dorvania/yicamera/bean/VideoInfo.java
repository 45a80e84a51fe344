/*
 * Describes one local video file: its path, thumbnail, size, duration and creation info, plus an
 * isChecked selection flag. It passes through a Parcel so it can be handed between Android
 * components.
 */
package com.dorvania.yicamera.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Parcelable {

    public long id;
    public long fileSize = 0;
    public String filePath;
    public String createDate;
    public long createTime;
    /**
     * extra starts as "" and fileSize as 0, so a freshly built instance has a non-null extra.
     */
    public String extra = "";
    public String thumbnailPath;
    public int duration;
    public boolean isChecked = false;

    public VideoInfo() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, and any non-zero byte
     * restores isChecked as true.
     */
    protected VideoInfo(Parcel in) {
        this.id = in.readLong();
        this.fileSize = in.readLong();
        this.filePath = in.readString();
        this.createDate = in.readString();
        this.createTime = in.readLong();
        this.extra = in.readString();
        this.thumbnailPath = in.readString();
        this.duration = in.readInt();
        this.isChecked = in.readByte() != 0;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return new VideoInfo(source);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    @Override
    public String toString() {
        return "VideoInfo{" +
                "filePath='" + filePath + '\'' +
                ", createDate='" + createDate + '\'' +
                ", createTime=" + createTime +
                ", thumbnailPath='" + extra + '\'' +
                ", duration=" + duration +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor; isChecked is stored as one byte, 1
        // for true.
        dest.writeLong(this.id);
        dest.writeLong(this.fileSize);
        dest.writeString(this.filePath);
        dest.writeString(this.createDate);
        dest.writeLong(this.createTime);
        dest.writeString(this.extra);
        dest.writeString(this.thumbnailPath);
        dest.writeInt(this.duration);
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
    }
}
