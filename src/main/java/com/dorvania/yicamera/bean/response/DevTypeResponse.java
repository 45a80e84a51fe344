/*
 * Reads a "method" string and a "dev_type" int from JSON in its override of BaseJson's
 * parseFields, exposing both through getters.
 */
package com.dorvania.yicamera.bean.response;

import com.dorvania.yicamera.config.BaseJson;

import org.json.JSONException;
import org.json.JSONObject;

public class DevTypeResponse extends BaseJson {
    private String method;
    private int devType;

    public DevTypeResponse(JSONObject json) {
        super(json);
    }

    public DevTypeResponse(String jsonStr) {
        super(jsonStr);
    }

    @Override
    protected void parseFields() throws JSONException {
        method = json.optString("method");
        // optInt gives -1 when dev_type is absent or not numeric, so that case stays distinct from
        // a type of 0.
        devType = json.optInt("dev_type", -1);
    }

    public String getMethod() {
        return method;
    }

    public int getDevType() {
        return devType;
    }
}
