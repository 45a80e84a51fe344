/*
 * Wraps three award-related server calls for the logged-in user. It builds the query string for
 * submitting an award result, fetches allocation results as a sorted list, and requests a gift
 * pack. Each call builds a ServerApi from UserManager's token and secret. The two requests report
 * through PromotionResultCallback with a success flag, the body code or HTTP status, and a
 * payload.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.gson.AwardsAllocateResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionManager {
    public static String buildQueryString(String code, String base64, String timestamp, String channel) {
        UserInfo user = UserManager.getInstance().getUser();
        String url = new ServerApi(user.getToken(), user.getTokenSecret()).submitAwardResult(user.getUserName(), code, base64, timestamp, channel);
        AntsLog.d("PromotionActivityManager", "url: " + url);
        // Only the part after the first '?' is returned. Example: "path?a=1&b=2" gives "a=1&b=2".
        // With no '?', indexOf gives -1 and the whole URL comes back.
        return url.substring(url.indexOf("?") + 1);
    }

    public static void queryAllocateResults(final PromotionResultCallback<List<AwardsAllocateResult>> callback) {
        UserInfo user = UserManager.getInstance().getUser();
        new ServerApi(user.getToken(), user.getTokenSecret()).getAwardResult(user.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("PromotionActivityManager", " response " + response);
                // optInt without a fallback yields 0 for a missing code, which counts as failure.
                int code = response.optInt("code");
                List<AwardsAllocateResult> results = new ArrayList<>();
                if (code == 20000) {
                    Gson gson = new Gson();
                    JSONArray jsonArray = response.optJSONArray("allocateResults");
                    // A missing or empty array leaves the empty list, which is still reported as
                    // success.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        results = gson.fromJson(jsonArray.toString(), new TypeToken<List<AwardsAllocateResult>>() {
                        }.getType());
                    }
                    // Collections.sort uses the natural ordering, so AwardsAllocateResult must be
                    // Comparable.
                    Collections.sort(results);
                    callback.onResult(true, code, results);
                } else {
                    callback.onResult(false, code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 调用打包接口，结果通过回调返回
     */
    public static void createGiftPack(final PromotionResultCallback<Boolean> callback) {
        UserInfo user = UserManager.getInstance().getUser();
        new ServerApi(user.getToken(), user.getTokenSecret()).getGifts(user.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("PromotionActivityManager", " createGiftPack: " + response);
                int code = response.optInt("code");
                // The Boolean payload mirrors the success flag: true only for code 20000.
                if (code == 20000) {
                    callback.onResult(true, code, true);
                } else {
                    callback.onResult(false, code, false);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                // A non-JSON response reports failure with the HTTP status.
                callback.onResult(false, statusCode, false);
            }
        });
    }

    public interface PromotionResultCallback<T> {
        void onResult(boolean success, int errorCode, T results);
    }
}
