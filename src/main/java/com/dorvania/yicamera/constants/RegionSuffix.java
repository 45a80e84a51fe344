/*
 * Appends a region suffix to a device id in every region except China, where the id comes back
 * unchanged.
 */
package com.dorvania.yicamera.constants;

import com.dorvania.yicamera.config.RegionHelper;

public final class RegionSuffix {
    public static String appendRegionSuffix(String deviceId) {
        if (!RegionHelper.isChina()) {
            if (RegionHelper.isUsa()) {
                deviceId += "USA";
            } else if (RegionHelper.isIsrael() || RegionHelper.isEu()) {
                deviceId += "EU";
            } else {
                // Any region other than China, USA, EU or Israel gets TWN; for example, "abc"
                // becomes "abcTWN", and a null id becomes "nullTWN".
                deviceId += "TWN";
            }
        }
        return deviceId;
    }
}
