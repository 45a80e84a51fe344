// Stand-in for the camera SDK's MobileType: the per-phone audio tuning table that
// MobileTypeGainLow builds on (phone type -> echo delay). The stand-in knows no phones.
package com.syvolin.camera.sdk;

import java.util.HashMap;
import java.util.Map;

public class MobileType {
    protected Map<String, Integer> mMobileListDelay = new HashMap<>();
    protected MobileTypeStruct myMobileTypeStruct;
}
