/*
 * Keeps the server's copy of the user's time zone, language and country in step with the device.
 * syncUserLanguage calls fetchUserLanguage, which reads the stored values and compares each one
 * with RegionHelper. Only when at least one differs does it call setUserLanguage, which writes all
 * three device values back in one request. Both requests are signed with the token and secret of
 * UserManager's shared user, so a logged-in user is needed.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.config.RegionHelper;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class UserLanguageManager {

    /**
     * Nothing is reported to the caller. A failed fetch lands in onStart, which is empty here, so
     * the server values are left as they are.
     */
    public static void syncUserLanguage() {
        fetchUserLanguage(new ResultCallback<Boolean>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Boolean result) {
                // Example: if the server time zone matches the device but the language differs,
                // needUpdate is true and all three fields are written once.
                if (result) {
                    setUserLanguage();
                }
            }
        });
    }

    /**
     * Reports through onSuccess whether any of the three values differs. Both kinds of failure
     * call onStart instead, so callers must treat onStart as the failure path.
     */
    public static void fetchUserLanguage(final ResultCallback<Boolean> callback) {
        final UserInfo user = UserManager.getInstance().getUser();
        PlatformApi platformApi = new PlatformApi(user.getToken(), user.getTokenSecret());
        platformApi.getUserExtInfo(user.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                // 20000 is the success code. optInt gives 0 when "code" is missing, which goes to
                // the failure branch.
                if (20000 == response.optInt("code")) {
                    JSONObject data = response.optJSONObject("data");
                    String timeZoneStr = data.optString("timezone");
                    String language = data.optString("language");
                    String location = data.optString("location");
                    AntsLog.d("UserLanguageManager", "getUserLanguage timezone:" + timeZoneStr + "; language:" + language + "; location:" + location);
                    // The device values are on the left. A key missing from data gives an empty
                    // string, which counts as a difference unless the device value is empty too.
                    boolean needUpdate = !RegionHelper.getTimeZoneId().equals(timeZoneStr)
                            || !RegionHelper.resolveLocale().equals(language)
                            || !RegionHelper.getCountryCode().equals(location);
                    callback.onSuccess(needUpdate);
                } else {
                    AntsLog.d("UserLanguageManager", "getUserLanguage onFailure error code : " + statusCode);
                    callback.onStart();
                }
            }

            @Override
            public void handleStringResult(int statusCode, String errorMsg) {
                AntsLog.d("UserLanguageManager", "getUserLanguage onFailure : " + statusCode);
                callback.onStart();
            }
        });
    }

    /**
     * Pushes the current device time zone, locale and country for the user. The reply is only
     * logged, so the caller never learns whether the write worked.
     */
    public static void setUserLanguage() {
        UserInfo user = UserManager.getInstance().getUser();
        PlatformApi platformApi = new PlatformApi(user.getToken(), user.getTokenSecret());
        String timeZoneStr = RegionHelper.getTimeZoneId();
        AntsLog.d("TimeZoneDebug", "setUserLanguage timeZoneStr=" + timeZoneStr);
        platformApi.setUserExtInfo(user.getUserName(), timeZoneStr, RegionHelper.resolveLocale(), RegionHelper.getCountryCode(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserLanguageManager", "setUserLanguage onSuccess statusCode : " + response);
            }

            @Override
            public void handleStringResult(int statusCode, String errorMsg) {
                AntsLog.d("UserLanguageManager", "setUserLanguage onFailure statusCode : " + statusCode);
            }
        });
    }
}
