/*
 * Builds a translation map holding a single "ja-JP" entry, which is an empty string when the key
 * is absent; a failed parse leaves an empty map.
 */
package com.dorvania.yicamera.config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMapJson extends BaseJson {
    public Map<String, String> translations;

    public TextMapJson(String json) {
        super(json);
    }

    public TextMapJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void onParseError() {
        super.onParseError();
        translations = new HashMap<String, String>();
    }

    @Override
    protected void parseFields() throws JSONException {
        // Only the "ja-JP" key is copied; other languages in the JSON are ignored.
        translations = new HashMap<String, String>();
        String ja = json.optString("ja-JP");
        translations.put("ja-JP", ja);
    }
}
