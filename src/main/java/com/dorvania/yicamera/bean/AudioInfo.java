/*
 * Describes one audio file (path, name, size, bitrate, timestamp) that can be passed between
 * Android components as a Parcelable. It also decides from the file name and size whether the file
 * is worth offering for playback. The selected flag is not part of the parcel, so a copy rebuilt
 * by CREATOR always starts unselected.
 */
package com.dorvania.yicamera.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioInfo implements Parcelable {

    public long timestamp;
    public String path;
    public long size;
    public String fileName; //音频文件名
    public int bitrate;
    public boolean selected;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestamp);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        dest.writeString(this.fileName);
        dest.writeInt(this.bitrate);
    }

    public AudioInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected AudioInfo(Parcel in) {
        this.timestamp = in.readLong();
        this.path = in.readString();
        this.size = in.readLong();
        this.fileName = in.readString();
        this.bitrate = in.readInt();
    }

    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel source) {
            return new AudioInfo(source);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };

    //判定当前音频文件是否可播放
    public boolean isPlayable() {
        boolean playable = false;
        // Files of 1000 bytes or less are never playable.
        if (!TextUtils.isEmpty(fileName) && size > 1000) {
            int index = fileName.lastIndexOf(".");
            // Needs at least three characters after the last dot: in "a.mp3" the dot is at index
            // 1, which is below 5 - 3, so "mp3" is checked. In "a.m4" the check fails. A name
            // without a dot is compared as a whole.
            if (index < fileName.length() - 3) {
                String extraStr = fileName.substring(index + 1);
                if (!TextUtils.isEmpty(extraStr)) {
                    if (extraStr.equalsIgnoreCase("mp3") || extraStr.equalsIgnoreCase("aac")) {
                        playable = true;
                    }
                }
            }
        }
        return playable;
    }
}
