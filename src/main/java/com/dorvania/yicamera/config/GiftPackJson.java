/*
 * Reads the gift pack title, subtitle and flag strings, each empty when its key is absent.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftPackJson extends BaseJson {

    public String giftPackTitle;
    public String giftPackSubTitle;
    public String giftPackFlag;

    public GiftPackJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        giftPackTitle = json.optString("giftpackTitle");
        giftPackSubTitle = json.optString("giftpackSubTitle");
        // The flag stays a string and is not converted to a number.
        giftPackFlag = json.optString("giftpackFlag");
    }
}
