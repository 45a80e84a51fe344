/*
 * Describes one cached camera image and orders images newest first by time; its file sits in an
 * ivCache folder, under a subfolder named by the formatted date of time.
 */
package com.dorvania.yicamera.bean;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;

import java.io.File;

public class CachedImage implements Comparable {
    public String deviceId;
    public String prefix;
    public String name;
    public int width;
    public int height;
    public long time;
    public long expireTime;
    public long size;
    public String extra;

    @Override
    public int compareTo(@NonNull Object another) {
        CachedImage obj = (CachedImage) another;
        return compareByTime(obj);
    }

    /**
     * Descending order by time: a newer image returns -1, equal times 0, and an older image or a
     * null argument 1, so sorting puts the newest first; e.g. time 200 against 100 gives -1.
     */
    public int compareByTime(@NonNull CachedImage obj) {
        if (obj != null && time >= obj.time) {
            if (time > obj.time) {
                return -1;
            } else
                return 0;
        } else
            return 1;
    }

    /**
     * The file name is prefix_time.jpg, e.g. prefix a with time 100 gives a_100.jpg.
     */
    public String getCachePath(Context context) {
        return FileUtils.getMediaFilePath(context, "ivCache" + File.separator + TimeUtil.formatDate(time), prefix + "_" + time + ".jpg");
    }

    /**
     * expireTime is in seconds and is compared with the current milliseconds divided by 1000; a
     * value of 0 or below never expires.
     */
    public boolean isExpired() {
        return expireTime > 0 && expireTime < System.currentTimeMillis() / 1000;
    }
}
