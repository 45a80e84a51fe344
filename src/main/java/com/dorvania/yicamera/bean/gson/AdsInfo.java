/*
 * Holds one ad parsed from JSON; isValid combines its time window with needDownload, so an ad
 * whose image was never saved, or was deleted since, is never valid even inside its dates.
 */
package com.dorvania.yicamera.bean.gson;

import android.text.TextUtils;

import java.io.File;

/**
 * An ad of the ads list (field names are its JSON keys); localPath and updateDate are set here once
 * its image is downloaded.
 */
public class AdsInfo {
    public int id;
    public int position;
    public int type;
    public int slideshowIndex;
    public String adsUrl;
    public String imgUrl;
    public String startDate;
    public String expireDate;
    public long startDateTimestamp;
    public long expireDateTimestamp;
    public long updateDate;
    public String localPath;

    /**
     * Shown only between its start and expiry times (an expiry of 0 never ends) and once its image
     * is on disk.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        return now >= startDateTimestamp && (expireDateTimestamp == 0 || now <= expireDateTimestamp) && !needDownload();
    }

    public boolean needDownload() {
        // True for a null or empty path as well as for a path whose file no longer exists on disk.
        return TextUtils.isEmpty(localPath) || !new File(localPath).exists();
    }
}
