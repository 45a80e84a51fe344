/*
 * Classifies the device model as whitelisted, blacklisted or unknown against two fixed model
 * lists, then turns that class and a product flag into a yes or no. checkPhoneModel returns 1, -1
 * or 0 and shouldUse takes that number. The single instance is created lazily by getInstance.
 */
package com.dorvania.yicamera.base;

import android.os.Build;

import com.syvolin.log.AntsLog;

public class HdDeviceFilter {
    private String[] whiteList = {"MI 3",
            "MI 3C",
            "MI 3W",
            "MI 4W",
            "MI 4LTE",
            "MI 4LTE-CMCC",
            "MI 4LTE-CU",
            "Mi-4C",
            "MI 5",
            "MI NOTE LTE",
            "HM 2LTE-CMCC",
            "HM NOTE 1LTE",
            "H60-L02",
            "HUAWEI MT7-TL10",
            "HUAWEI GRA-UL10",
            "三星Galaxy Note III",
            "GT-I9300",
            "GT-N7100",
            "SCH-I939D",
            "SM-G9280",
            "X9007",
            "R819T",
            "Nexus 6",
            "Letv X900+",
            "nexus6P"};

    private String[] blackList = {"XT1085",
            "N9518",
            "MI 2",
            "MI 1S",
            "HM 1SLTETD",
            "Redmi Note 3",
            "HTC M9e"
    };

    private static HdDeviceFilter instance = null;

    private HdDeviceFilter() {
    }

    public static HdDeviceFilter getInstance() {
        if (instance == null) {
            instance = new HdDeviceFilter();
        }

        return instance;
    }

    //检查白名单，0 不在默认名单,1白名单，-1，黑名单
    public int checkPhoneModel() {
        // Matching ignores case and also compares both sides trimmed, so " mi 3 " matches "MI 3".
        // The whitelist is scanned before the blacklist, so a model found in both would end as -1.
        String phoneModel = android.os.Build.MODEL;
        int checkWhiteBlackList = 0;
        for (String item : whiteList) {
            boolean found1 = phoneModel.equalsIgnoreCase(item);
            boolean found2 = phoneModel.trim().equalsIgnoreCase(item.trim());
            checkWhiteBlackList = found1 || found2 ? 1 : checkWhiteBlackList;
        }

        for (String item : blackList) {
            boolean found1 = phoneModel.equalsIgnoreCase(item);
            boolean found2 = phoneModel.trim().equalsIgnoreCase(item.trim());
            checkWhiteBlackList = found1 || found2 ? -1 : checkWhiteBlackList;
        }

        AntsLog.d("HDListManager", "phone model:[" + phoneModel + "], checkWhiteBlackList:[" + checkWhiteBlackList + "]");
        return checkWhiteBlackList;
    }

    public boolean shouldUse(int checkWhiteBlackList, boolean bProductVideoEnhance) {
        boolean shouldUse = false;

        // Unknown (0) and whitelisted (1) models defer to bProductVideoEnhance, while -1 and any
        // other value give false. Example: a model of "MI 2" gives -1, so shouldUse(-1, true)
        // returns false.
        switch (checkWhiteBlackList) {
            case 0:
            case 1:
                shouldUse = bProductVideoEnhance;
                break;

            case -1:
            default:
                shouldUse = false;
        }

        return shouldUse;
    }
}
