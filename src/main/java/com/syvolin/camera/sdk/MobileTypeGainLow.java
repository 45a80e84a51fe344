/*
 * Builds one shared table that maps device-model strings to MobileTypeStruct audio parameters. The
 * table is seeded from the inherited mMobileListDelay map, pairing each delay with the fixed
 * values 5, 10, 0 and 4. A lookup tries an exact key, then the first key that is a prefix of the
 * query, then the "defaults" entry. getMyMobileTypeStruct runs that lookup once and keeps the
 * result in the inherited myMobileTypeStruct, so later calls ignore their argument.
 */
package com.syvolin.camera.sdk;

import com.syvolin.log.AntsLog;

import java.util.HashMap;
import java.util.Map;

public class MobileTypeGainLow extends MobileType {
    private static MobileTypeGainLow sInstance = null;
    public static final String TAG = "MobileTypeGainLow";
    private HashMap<String, MobileTypeStruct> mMobileList = null;

    private MobileTypeGainLow() {
        this.mMobileList = new HashMap<>();
        for (Map.Entry<String, Integer> entry : mMobileListDelay.entrySet()) {
            String key = entry.getKey();
            int val = entry.getValue().intValue();
            add(key, val);
            AntsLog.d(TAG, "key=" + key + " val=" + val);
        }
    }

    public static MobileTypeGainLow getInstance() {
        if (sInstance == null) {
            synchronized (MobileTypeGainLow.class) {
                sInstance = new MobileTypeGainLow();
            }
        }
        return sInstance;
    }

    private void add(String mobileType, int delay) {
        add(mobileType, delay, 5, 10, 0, 4);
    }

    private void add(String mobileType, int delay, int threshold, int gainMax, int gainOld, int gainNew) {
        this.mMobileList.put(mobileType, new MobileTypeStruct(delay, threshold, gainMax, gainOld, gainNew));
    }

    public boolean isHasMobileType(String mobileType) {
        return this.mMobileList.containsKey(mobileType);
    }

    /**
     * Example: "ABC-1" with no exact key but a key "ABC" returns the ABC entry; HashMap key order
     * decides which entry wins when several keys match as prefixes, and the result is null if none
     * match and no "defaults" key exists.
     */
    private MobileTypeStruct getMobileAudioParam(String mobileType) {
        MobileTypeStruct audioParam = this.mMobileList.get(mobileType);
        if (audioParam == null) {
            // No exact match: use the first entry whose key is a prefix, else the defaults
            for (String type : this.mMobileList.keySet()) {
                if (mobileType.startsWith(type)) {
                    return this.mMobileList.get(type);
                }
            }
            return this.mMobileList.get("defaults");
        }
        return audioParam;
    }

    /**
     * The cache is filled only when the field is null, so a null lookup result is retried on the
     * next call.
     */
    public MobileTypeStruct getMyMobileTypeStruct(String mobileType) {
        if (myMobileTypeStruct == null) {
            synchronized (this) {
                myMobileTypeStruct = getMobileAudioParam(mobileType);
            }
        }
        return myMobileTypeStruct;
    }

    /**
     * The gainMax thresholds pick a type: 80 or more gives 2, 75 to 79 gives 1, anything lower
     * gives 0; for example 78 stores (delay, 9, 3, 12, 3).
     */
    private void addBydb(String mobileType, int delay, int gainMax) {
        int gainType = 0;
        if (gainMax >= 80) {
            gainType = 2;
        } else if (gainMax >= 75) {
            gainType = 1;
        }
        putStructByType(mobileType, delay, gainType);
    }

    private void putStructByType(String mobileType, int delay, int gainType) {
        MobileTypeStruct item;
        switch (gainType) {
            case 0:
                item = new MobileTypeStruct(delay, 9, 10, 15, 5);
                break;
            case 1:
                item = new MobileTypeStruct(delay, 9, 3, 12, 3);
                break;
            case 2:
                item = new MobileTypeStruct(delay, 9, 3, 9, 1);
                break;
            // Unexpected types fall back to the same values as type 1.
            default:
                AntsLog.d(TAG, "error! unknow mobile vol type:" + gainType);
                item = new MobileTypeStruct(delay, 9, 3, 12, 3);
                break;
        }
        this.mMobileList.put(mobileType, item);
    }
}
