/*
 * Links for a shared video, built from an upload response and stamped with the time it was created
 * so it can expire.
 */
package com.dorvania.yicamera.bean;

import com.dorvania.yicamera.bean.gson.UploadBean;

public class ShareInfo {
    public String videoId;
    public String downloadUrl;
    public String videoShareUrl;
    public String uploadUrl;
    public long createTime;

    /**
     * Returns null when bean is null; createTime is the current time in milliseconds.
     */
    public static ShareInfo create(String videoId, UploadBean bean) {
        ShareInfo info = null;
        if (bean != null) {
            info = new ShareInfo();
            info.videoId = videoId;
            info.downloadUrl = bean.downloadUrl;
            info.videoShareUrl = bean.videoShareUrl;
            info.uploadUrl = bean.uploadUrl;
            info.createTime = System.currentTimeMillis();
        }
        return info;
    }

    // valid for 30 days after creation
    public boolean isValid() {
        // The age in seconds is compared with 2,592,000; a createTime of 0 makes the info invalid.
        return (System.currentTimeMillis() - createTime) / 1000 < 60 * 60 * 24 * 30;
    }
}
