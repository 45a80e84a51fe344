/*
 * Reads only the "method" string of a JSON object in its BaseJson parseFields override; an absent
 * key gives an empty string through optString.
 */
package com.dorvania.yicamera.bean.response;

import com.dorvania.yicamera.config.BaseJson;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodResponse extends BaseJson {
    private String method;

    public MethodResponse(JSONObject json) {
        super(json);
    }

    public MethodResponse(String jsonStr) {
        super(jsonStr);
    }

    @Override
    protected void parseFields() throws JSONException {
        method = json.optString("method");
    }

    public String getMethod() {
        return method;
    }
}
