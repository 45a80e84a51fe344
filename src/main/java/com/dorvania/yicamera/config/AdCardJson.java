/*
 * Reads a card entry's url, action, start and end times and top flag; absent strings become empty
 * and an absent isTop becomes false.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCardJson extends BaseJson {
    public String url;
    public String action;
    public String startTime;
    public String endTime;
    public boolean isTop;

    public AdCardJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        url = json.optString("url");
        action = json.optString("action");
        startTime = json.optString("startTime");
        endTime = json.optString("endTime");
        isTop = json.optBoolean("isTop");
    }
}
