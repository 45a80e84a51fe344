/*
 * Holds one camera alert, carried between Android components as a Parcelable and ordered newest
 * first through compareTo. Besides the fields it derives several things: whether two alerts count
 * as the same event, whether a notification may fire now, cache paths for the alert's video and
 * snapshots under a per-date ivCache folder, coordinate pairs split from the comma lists in
 * xPoints and yPoints, and whether a cloud-storage push refers to this alert. Notification
 * throttling keeps private state in lastTriggerTime, so tryAcquireNotify depends on earlier calls
 * on the same instance.
 */
package com.dorvania.yicamera.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlertInfo implements Parcelable, Comparable {
    public int type;
    public String alias;
    public long timestamp;
    public String uid;
    public int channel;
    public int subType;
    public String subtitle = "";
    public String detail = "";
    public String extra = "";

    public String picture;
    public String xPoints;

    public long endTime;
    public long receivedTime;
    public String originalTime;
    public int count;
    public boolean flagged;
    public boolean starred;
    public int status;
    public String mediaUrl;
    public String yPoints;
    public String remark;
    public int level;

    public boolean isNew = true;

    /** The cloud file id copied by AlertManager.updateAlert. */
    public int fileId;

    /**
     * Time of the last notification let through by tryAcquireNotify, in milliseconds; -1 means
     * none yet. It is not part of the parcel, so an instance rebuilt by CREATOR starts again at
     * -1.
     */
    private long lastTriggerTime = -1;

    @Override
    public int compareTo(Object o) {
        // Casts without checking, so comparing with anything other than an AlertInfo throws
        // ClassCastException.
        return compareByTime(((AlertInfo) o));
    }

    public AlertInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    private AlertInfo(Parcel in) {
        type = in.readInt();
        alias = in.readString();
        timestamp = in.readLong();
        uid = in.readString();
        channel = in.readInt();
        subType = in.readInt();
        subtitle = in.readString();
        detail = in.readString();
        extra = in.readString();
        picture = in.readString();
        xPoints = in.readString();
        endTime = in.readLong();
        receivedTime = in.readLong();
        count = in.readInt();
        flagged = in.readInt() == 1;
        starred = in.readInt() == 1;
        status = in.readInt();
        mediaUrl = in.readString();
        yPoints = in.readString();
        remark = in.readString();
        level = in.readInt();
        // writeToParcel stores isNew as 0 for true, so 0 read back means new.
        isNew = in.readInt() == 0;
        originalTime = in.readString();
    }

    /**
     * Expects this object's alias, uid, subtitle and detail to be non-null, because equals is
     * called on them. Type codes are grouped in pairs (1/2, 3/4, 5/6, 7/8, 9/10, 11/12, 13/14,
     * 15/16), and two alerts in the same pair match when all other checked fields agree. For
     * example, types 3 and 4 give true, while 2 and 3 give false.
     */
    public boolean isSameAs(AlertInfo alert) {
        boolean isSame = false;
        if (alert == null) {
            isSame = false;
        } else if (timestamp != alert.timestamp) {
            isSame = false;
        } else if (!alias.equals(alert.alias)) {
            isSame = false;
        } else if (!uid.equals(alert.uid)) {
            isSame = false;
        } else if (!subtitle.equals(alert.subtitle)) {
            isSame = false;
        } else if (!detail.equals(alert.detail)) {
            isSame = false;
        } else if (channel != alert.channel) {
            isSame = false;
        } else if (subType != alert.subType) {
            isSame = false;
        } else if (type == alert.type) {
            isSame = true;
        } else {
            if ((type == 1 || type == 2) && (alert.type == 1 || alert.type == 2)) {
                isSame = true;
            } else if ((type == 3 || type == 4) && (alert.type == 3 || alert.type == 4)) {
                isSame = true;
            } else if ((type == 5 || type == 6) && (alert.type == 5 || alert.type == 6)) {
                isSame = true;
            } else if ((type == 7 || type == 8) && (alert.type == 7 || alert.type == 8)) {
                isSame = true;
            } else if ((type == 9 || type == 10) && (alert.type == 9 || alert.type == 10)) {
                isSame = true;
            } else if ((type == 13 || type == 14) && (alert.type == 13 || alert.type == 14)) {
                isSame = true;
            } else if ((type == 15 || type == 16) && (alert.type == 15 || alert.type == 16)) {
                isSame = true;
            } else if ((type == 11 || type == 12) && (alert.type == 11 || alert.type == 12)){
                isSame = true;
            }
        }
        return isSame;
    }

    public boolean isExpired() {
        long duration = System.currentTimeMillis() - receivedTime;
        // True once more than ten seconds have passed since receivedTime; an alert whose
        // receivedTime is still 0 is always expired.
        return duration > 10 * 1000;
    }

    /**
     * Status 3 never notifies and status 0 always does. Any other status notifies at most once per
     * 15 seconds: after a trigger at time t, a call at t+10 s gives false and a call at t+16 s
     * gives true. Because lastTriggerTime starts at -1, the first such call passes.
     */
    public boolean tryAcquireNotify() {
        boolean result = false;
        if (status == 3) {
            result = false;
        } else if (status == 0) {
            result = true;
            lastTriggerTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - lastTriggerTime > 15 * 1000) {
                result = true;
                lastTriggerTime = System.currentTimeMillis();
            }
        }
        return result;
    }

    public boolean isPendingStatus() {
        return status == 0 || status == 4;
    }

    /**
     * Builds ivCache/<date of timestamp>/<uid>_<timestamp>.mp4 and lets FileUtils resolve it
     * against app storage; getImagePath uses the same folder with .jpg.
     */
    public String getVideoPath(Context context) {
        String targetPath = "ivCache" + File.separator + TimeUtil.formatDate(timestamp);
        String fileName = uid + "_" + timestamp + ".mp4";
        String filePath = FileUtils.getMediaFilePath(context, targetPath, fileName);
        return filePath;
    }

    public String getImagePath(Context context) {
        String targetPath = "ivCache" + File.separator + TimeUtil.formatDate(timestamp);
        String fileName = uid + "_" + timestamp + ".jpg";
        return FileUtils.getMediaFilePath(context, targetPath, fileName);
    }

    public String getImagePath(Context context, int index) {
        return getSnapshotPath(context, index);
    }

    /**
     * Adds the index to the name, so uid "abc", timestamp 1000 and index 2 give abc_1000_2.jpg in
     * the same dated folder.
     */
    public String getSnapshotPath(Context context, int index) {
        String targetPath = "ivCache" + File.separator + TimeUtil.formatDate(timestamp);
        String fileName = uid + "_" + timestamp + "_" + index + ".jpg";
        return FileUtils.getMediaFilePath(context, targetPath, fileName);
    }

    /**
     * An xPoints value with no comma is paired whole with yPoints, even if yPoints is null. With
     * commas, both lists need a comma and the first entries are paired, so "10,20" and "30,40"
     * give (10, 30). Any other case returns null.
     */
    public Pair<String, String> getFirstPointPair() {
        if (!TextUtils.isEmpty(xPoints)) {
            if (!xPoints.contains(",")) {
                return new Pair<>(xPoints, yPoints);
            } else {
                if (xPoints.contains(",") && !TextUtils.isEmpty(yPoints) && yPoints.contains(",")) {
                    String[] xPointsArray = xPoints.split(",");
                    String[] yPointsArray = yPoints.split(",");
                    return new Pair<>(xPointsArray[0], yPointsArray[0]);
                }
            }
        }
        return null;
    }

    /**
     * The alert's images as (file id, key) pairs, as getPointPairs gives them.
     */
    public List<Pair<String, String>> getImageFiles() {
        return getPointPairs();
    }

    /**
     * Returns null, not an empty list, when either string is empty or the lengths do not fit.
     */
    public List<Pair<String, String>> getPointPairs() {
        if (!TextUtils.isEmpty(xPoints) && !TextUtils.isEmpty(yPoints)) {
            String[] xPointsArray = xPoints.split(",");
            String[] yPointsArray = yPoints.split(",");
            int i = 0;
            // Type 13 pairs every entry by position, so yPoints must hold at least as many entries
            // as xPoints.
            if (type == 13) {
                List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
                for (String xPoint : xPointsArray) {
                    pairs.add(new Pair<>(xPoint, yPointsArray[i++]));
                }
                return pairs;
            } else {
                // Other types need equal lengths above one and skip index 0, which
                // getFirstPointPair already covers, so "a,b,c" and "x,y,z" give (b, y) and (c, z).
                if (xPointsArray.length == yPointsArray.length && xPointsArray.length > 1) {
                    List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
                    for (i = 1; i < xPointsArray.length; i++) {
                        pairs.add(new Pair<>(xPointsArray[i], yPointsArray[i]));
                    }
                    return pairs;
                }
            }
        }
        return null;
    }

    //部分类型徐需要特殊处理的图像类型
    public boolean isSpecialType() {
        // True only for the seven even type codes listed; every odd code gives false.
        if (type == 2 ||
                type == 4 ||
                type == 6 || type == 8 ||
                type == 10 || type == 16 || type == 12) {
            return true;
        } else {
            return false;
        }
    }

    //判定云存储的events url中的推送消息是否为当前的云录制消息
    public boolean matchesPush(String eventsPushDeviceId, long eventsPushTimestamp) {
        boolean isCurrentPush = false;
        AntsLog.d("AlertInfo", "pushed device ID: " + eventsPushDeviceId + " pushed timestamp: " + eventsPushTimestamp + " alert info did: " + uid
                + " alert info time: " + timestamp + " alert info original time: " + originalTime);
        // A push from a device unknown to DevicesManager never matches, and uid is compared with
        // that device's did.
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(eventsPushDeviceId);
        if (deviceInfo != null) {
            if (deviceInfo.supportsCloudStorage()) {
                long eventOriginalTimestamp = -1;
                if (!TextUtils.isEmpty(originalTime)) {
                    try {
                        // Takes the last ten characters of originalTime as seconds, so
                        // "ab0000012345" gives 12345. A shorter or non-numeric value is caught and
                        // leaves -1.
                        String cutStr = originalTime.substring(originalTime.length() - 10);
                        eventOriginalTimestamp = Long.parseLong(cutStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The push timestamp is in milliseconds and is compared to the second, so a push
                // at 12345678 ms matches 12345.
                if (uid.equals(deviceInfo.did) && eventOriginalTimestamp == (eventsPushTimestamp / 1000)) {
                    isCurrentPush = true;
                }
            } else {
                // Without cloud storage, both timestamps are cut to whole seconds, so 12345999 and
                // 12345001 match.
                if (uid.equals(deviceInfo.did) && (timestamp / 1000) == (eventsPushTimestamp / 1000)) {
                    isCurrentPush = true;
                }
            }
        }
        return isCurrentPush;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must mirror the Parcel constructor; fileId and lastTriggerTime are not
        // written.
        dest.writeInt(type);
        dest.writeString(alias);
        dest.writeLong(timestamp);
        dest.writeString(uid);
        dest.writeInt(channel);
        dest.writeInt(subType);
        dest.writeString(subtitle);
        dest.writeString(detail);
        dest.writeString(extra);
        dest.writeString(picture);
        dest.writeString(xPoints);
        dest.writeLong(endTime);
        dest.writeLong(receivedTime);
        dest.writeInt(count);
        dest.writeInt(flagged ? 1 : 0);
        dest.writeInt(starred ? 1 : 0);
        dest.writeInt(status);
        dest.writeString(mediaUrl);
        dest.writeString(yPoints);
        dest.writeString(remark);
        dest.writeInt(level);
        dest.writeInt(isNew ? 0 : 1);
        dest.writeString(originalTime);
    }

    public static final Creator<AlertInfo> CREATOR = new Creator<AlertInfo>() {
        @Override
        public AlertInfo createFromParcel(Parcel in) {
            return new AlertInfo(in);
        }

        @Override
        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };

    public static String getCacheDir(Context context) {
        // Appends the folder name with no separator of its own.
        return FileUtils.getStorageRoot(context) + "ivCache";
    }

    /**
     * Sorts newer alerts first: a larger timestamp gives -1. A null argument gives 1.
     */
    public int compareByTime(AlertInfo alertInfo) {
        int result = 1;
        if (alertInfo == null) {
            result = 1;
        } else if (timestamp > alertInfo.timestamp) {
            result = -1;
        } else if (timestamp < alertInfo.timestamp) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    public static long getOneWeekAgo() {
        // Takes 23:59:59 of today and subtracts seven days, 604,800,000 ms, which still fits in an
        // int.
        long oneWeekAgo = TimeUtil.parseTimeMillis(TimeUtil.today() + "235959") - 7 * 24 * 60 * 60 * 1000;
        return oneWeekAgo;
    }
}
