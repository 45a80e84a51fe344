/*
 * Collects analytics events as JSON and posts them to the stats endpoint in batches of at most
 * five. Events without a csn wait in pendingEvents until uploadPendingEvents sends the queue and
 * clears it; an event with a csn is sent at once with a copy of the common parameters plus that
 * csn. initCommonParams builds the shared parameter map on first use and keeps it once built.
 * Uploads need an active network, and events are cleared only after every batch has been handed to
 * the HTTP client.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.Md5Util;
import com.loopj.android.http.Base64;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatsManager {
    private static UploadStatsManager instance;
    private HashMap<String, String> commonParams;
    /**
     * A Vector, so single adds from several threads are synchronized; uploadEvents locks the same
     * list while copying it.
     */
    private List<JSONObject> pendingEvents = new Vector<JSONObject>();

    private UploadStatsManager() {
    }

    public static UploadStatsManager getInstance() {
        if (instance == null) {
            instance = new UploadStatsManager();
        }
        return instance;
    }

    public void reportEvent(Context context, String eventType, HashMap<String, String> eventParams, String csn) {
        if (TextUtils.isEmpty(csn)) {
            synchronized (this) {
                JSONObject json = buildEventJson(eventType, eventParams, null);
                pendingEvents.add(json);
            }
        } else {
            // A csn event goes into its own list and skips the shared queue.
            List<JSONObject> events = new ArrayList<JSONObject>();
            synchronized (this) {
                JSONObject json = buildEventJson(eventType, eventParams, null);
                events.add(json);
            }
            boolean initSuccess = initCommonParams(context);
            if (initSuccess) {
                // The map is cloned so the csn entry never lands in the shared common parameters
                // used by queued uploads.
                HashMap<String, String> params = (HashMap<String, String>) commonParams.clone();
                params.put("csn", csn);
                // If the parameters cannot be built, this event is dropped rather than queued.
                uploadEvents(context, events, params);
            }
        }
    }

    public void recordTimedEvent(Context context, String eventType, HashMap<String, String> eventParams, long time) {
        // Timed events carry their value as "v" with type "n" and always wait in the queue for
        // uploadPendingEvents.
        JSONObject json = buildEventJson(eventType, eventParams, time);
        pendingEvents.add(json);
    }

    public void uploadPendingEvents(Context context) {
        boolean initSuccess = initCommonParams(context);
        if (initSuccess) {
            // The queue itself is passed, so uploadEvents clears it after sending.
            uploadEvents(context, pendingEvents, commonParams);
        }
    }

    public void uploadEvents(Context context, List<JSONObject> events, HashMap<String, String> params) {
        if (events.isEmpty()) {
            AntsLog.d("UploadStatsManager", "no event");
            return;
        }
        Context appContext = context;
        ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Without a connection the events stay in the list and wait for a later call.
        if (info == null || !info.isConnected()) {
            return;
        }

        List<JSONObject> filteredEvents = new ArrayList<JSONObject>();

        // Null entries, left by a buildEventJson that hit a JSONException, are skipped while
        // copying.
        synchronized (events) {
            for (JSONObject event : events) {
                if (event != null) {
                    filteredEvents.add(event);
                }
            }
        }

        // Batches are taken in steps of count; e.g. 12 events make three requests of 5, 5 and 2.
        int count = 5; //一次上传最多n条记录
        try {
            for (int i = 0; i < filteredEvents.size(); i += count) {
                JSONObject sendJson = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (int j = i; j < (i + count) && j < filteredEvents.size(); j++) {
                    jsonArray.put(filteredEvents.get(j));
                }
                sendJson.put("data", jsonArray);
                BaseApiClient apiClient = new BaseApiClient();
                apiClient.sendInfoLog(params, sendJson.toString(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                        AntsLog.d("UploadStatsManager", statusCode + "\t" + (body == null ? "null" : new String(body)));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        AntsLog.d("UploadStatsManager", statusCode + "\t" + (body == null ? "null" : new String(body)));
                    }
                });
            }

            // The list is cleared once all batches are started, whatever the server answers; a
            // JSONException skips the clear and keeps the events.
            events.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean initCommonParams(Context context) {
        boolean result = true;
        // Built only while null; a failure resets it to null so the next call tries again.
        if (commonParams == null) {
            try {
                UserInfo userInfo = UserManager.getInstance().getUser();
                String uid = "";
                String uid2 = "";
                byte[] uidBytes = null;
                if (userInfo != null) {
                    // The id bytes depend on user type: type 1 uses the account id, type 9 uses it
                    // only when non-empty, and any other type uses the user name when present.
                    if (userInfo.getUserType().equals("1")) {
                        uidBytes = ("xiaomi_" + userInfo.getXiaomiId()).getBytes();
                    } else if (userInfo.getUserType().equals("9") && !TextUtils.isEmpty(userInfo.getXiaomiId())) {//facebook
                        uidBytes = ("facebook_" + userInfo.getXiaomiId()).getBytes();
                    } else if (!TextUtils.isEmpty(userInfo.getUserName())) {
                        uidBytes = ("syvolin_" + userInfo.getUserName()).getBytes();
                    }
                    if (uidBytes != null) {
                        // With no usable id, uid and uid2 stay empty and are left out of the map.
                        uid = Md5Util.md5Hex(uidBytes);
                        uid2 = Base64.encodeToString(uidBytes, 10);
                    }
                }

                commonParams = new HashMap<String, String>();
                commonParams.put("v", "1");
                // cid is a new random UUID each time the map is built, not a stable device id.
                String deviceId = UUID.randomUUID().toString();
                commonParams.put("cid", deviceId);
                if (!TextUtils.isEmpty(uid)) {
                    commonParams.put("uid", uid);
                    commonParams.put("uid2", uid2);
                }
                commonParams.put("sr", DensityUtil.screenWidth + "*" + DensityUtil.screenHeight);
                commonParams.put("p", "android");
                commonParams.put("ov", Build.VERSION.RELEASE + "");
                commonParams.put("dn", Build.MODEL + "");
                commonParams.put("ul", context.getResources().getConfiguration().locale.getLanguage());
                commonParams.put("an", "yunyicamera");
                String packageName = context.getPackageName();
                commonParams.put("aid", packageName);
                // A lookup failure throws into the catch below, which drops the half-built map and
                // returns false.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                commonParams.put("av", packageInfo.versionName);
            } catch (Exception e) {
                AntsLog.d("UploadStatsManager", e.toString());
                commonParams = null;
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds one event: "t" is "e" for plain events and "n" for timed ones, and caller params are
     * written last, so they can replace c, t, v or ts; returns null on a JSONException.
     */
    private JSONObject buildEventJson(String eventType, HashMap<String, String> eventParams, Long time) {
        JSONObject json = new JSONObject();
        try {
            json.put("c", eventType);
            if (time != null) {
                json.put("v", time);
                json.put("t", "n");
            } else {
                json.put("t", "e");
            }
            // ts records when the event was built, not when it is uploaded.
            json.put("ts", System.currentTimeMillis());

            if (eventParams != null) {
                for (String key : eventParams.keySet()) {
                    json.put(key, eventParams.get(key));
                }
            }
            AntsLog.d("UploadStatsManager", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json;
    }
}
