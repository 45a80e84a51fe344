/*
 * Reads the icon, lottery address and flag of a promotion entry, each an empty string when its key
 * is absent.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class PromActivitiesJson extends BaseJson {

    public String icon;
    public String lotteryAddress;
    public String flag;

    public PromActivitiesJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        icon = json.optString("market_activities_icon");
        lotteryAddress = json.optString("market_activities_lottery_address");
        flag = json.optString("market_activities_flag");
    }
}
