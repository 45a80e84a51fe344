/*
 * Holds an in-memory set of alert uids that can be added in bulk, queried, removed and persisted
 * to a file through FileUtils. addAlerts, removeAlert, contains and clear share one lock; load,
 * save, getCount and logAll read or replace the set without it.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;

import java.util.HashSet;
import java.util.List;

public class AlertMessageState {

    public static String placeholder = "";

    private static final Object lock = new Object();
    private static HashSet<String> latestUids = new HashSet<>();

    public static void addAlerts(List<AlertInfo> list) {
        if (list == null || list.size() == 0)
            return;
        synchronized (lock) {
            final String YUNYI = "yunyi.";
            for (AlertInfo info : list) {
                // A uid such as "yunyi.ABC" is stored as "ABC"; other uids are stored unchanged,
                // and duplicates collapse in the set.
                if (info.uid.startsWith(YUNYI)) {
                    latestUids.add(info.uid.substring(YUNYI.length()));
                } else
                    latestUids.add(info.uid);
            }
            logAll();
        }
    }

    public static void removeAlert(String uid) {
        if (TextUtils.isEmpty(uid))
            return;
        synchronized (lock) {
            // No prefix stripping happens here or in contains, so callers must pass the uid in its
            // stored form.
            latestUids.remove(uid);
        }
    }

    public static void load(Context context) {
        // When loadObject returns null an empty set takes its place; the field is reassigned, not
        // refilled.
        latestUids = (HashSet<String>) FileUtils.loadObject(context, "-latest.bat");
        if (latestUids == null) {
            latestUids = new HashSet<>();
        }
    }

    public static void save(Context context) {
        FileUtils.saveObject(context, "-latest.bat", latestUids);
    }

    public static boolean contains(String uid) {
        if (TextUtils.isEmpty(uid))
            return false;
        synchronized (lock) {
            return latestUids.contains(uid);
        }
    }

    public static int getCount() {
        int size = latestUids.size();
        AntsLog.d("AlertMessageStateManager", " LatestInfoSize size: " + latestUids.size());
        return size;
    }

    public static void clear() {
        synchronized (lock) {
            latestUids.clear();
        }
    }

    public static void logAll() {
        for (String uid : latestUids) {
            AntsLog.d("AlertMessageStateManager", " uid: " + uid);
        }
    }
}
