/*
 * Describes a free cloud-storage service entry with usage and quota counters and time bounds,
 * serializable for passing between screens. Sorting orders entries by earliest expiry, then by
 * name.
 */
package com.dorvania.yicamera.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class CloudFreeInfo implements Serializable, Comparable {
    public String serviceId;
    public String title;
    public String name;
    public int used;
    public int quota;
    public int remaining;
    public double usageRatio;
    public long expireTime;
    public long startTime;
    public long endTime;
    public int status;

    @Override
    public int compareTo(Object o) {
        return compareByExpireTime(((CloudFreeInfo) o));
    }

    /**
     * Earlier expireTime sorts first. On a tie, the names are compared lexicographically, but if
     * either name is empty the result stays 0 and the entries keep their existing order. A null
     * argument gives 1.
     */
    public int compareByExpireTime(CloudFreeInfo cloudFreeInfo) {
        int result = 0;
        if (cloudFreeInfo == null) {
            result = 1;
        } else if (expireTime < cloudFreeInfo.expireTime) {
            result = -1;
        } else if (expireTime > cloudFreeInfo.expireTime) {
            result = 1;
        } else {
            //添加若过期时间相等,将按照产品的名称排序（当名称相同时，按照默认顺序排列）
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(cloudFreeInfo.name)) {
                if (name.compareTo(cloudFreeInfo.name) < 0) {
                    result = -1;
                } else if (name.compareTo(cloudFreeInfo.name) > 0) {
                    result = 1;
                }
            }
        }
        return result;
    }
}
