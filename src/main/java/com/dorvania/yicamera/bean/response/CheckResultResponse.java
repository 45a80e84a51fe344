/*
 * Reads a "method" string and a "check_result" int from JSON in its override of BaseJson's
 * parseFields.
 */
package com.dorvania.yicamera.bean.response;

import com.dorvania.yicamera.config.BaseJson;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckResultResponse extends BaseJson {
    private String method;
    private int checkResult;

    public CheckResultResponse(JSONObject json) {
        super(json);
    }

    public CheckResultResponse(String jsonStr) {
        super(jsonStr);
    }

    @Override
    protected void parseFields() throws JSONException {
        method = json.optString("method");
        // optInt gives -1 when check_result is absent or not a number, so that case stays distinct
        // from a real 0.
        checkResult = json.optInt("check_result", -1);
    }

    public int getCheckResult() {
        return checkResult;
    }
}
