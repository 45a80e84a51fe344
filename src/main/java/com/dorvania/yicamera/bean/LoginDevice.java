/*
 * Record of one device login, filled from a JSON object by parseFromJson. A nested comparator
 * orders these records by login time.
 */
package com.dorvania.yicamera.bean;

import java.util.Comparator;

import org.json.JSONObject;

public class LoginDevice {
    public String key;
    public String userId;
    public String devName;
    public String devType;
    public String devOSVersion;
    public long loginTime;
    public String loginIp;
    public int enabled;
    public String remark = "";
    public int flags = 0;
    public String devId;
    public boolean mobile;

    /**
     * Missing keys give optString's empty string, optLong and optInt's 0 and optBoolean's false,
     * so no field is left unset by this method.
     */
    public void parseFromJson(JSONObject json) {
        userId = json.optString("userId");
        devName = json.optString("devName");
        devType = json.optString("devType");
        devOSVersion = json.optString("devOSVersion");
        loginTime = json.optLong("loginTime");
        loginIp = json.optString("loginIp");
        enabled = json.optInt("enabled");
        // key joins userId and loginTime, e.g. u1 and 1000 give u1_1000, so logins by one user at
        // different times get different keys.
        key = userId + "_" + loginTime;
        devId = json.optString("devId");
        mobile = json.optBoolean("isMobile");
    }


    public static class LoginTimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareLoginTime((LoginDevice) o1, (LoginDevice) o2);
        }

        /**
         * Returns 1 when d1 logged in later and -1 in every other case, equal times included; e.g.
         * 5 against 5 gives -1.
         */
        public int compareLoginTime(LoginDevice d1, LoginDevice d2) {
            return d1.loginTime > d2.loginTime ? 1 : -1;
        }
    }
}
