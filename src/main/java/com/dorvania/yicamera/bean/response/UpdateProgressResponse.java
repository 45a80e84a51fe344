/*
 * Reads "method", "update_process" and "version" from JSON in its override of BaseJson's
 * parseFields, exposing the progress and the version.
 */
package com.dorvania.yicamera.bean.response;

import com.dorvania.yicamera.config.BaseJson;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProgressResponse extends BaseJson {
    private String method;
    private int updateProcess;
    private String version;

    public UpdateProgressResponse(JSONObject json) {
        super(json);
    }

    public UpdateProgressResponse(String jsonStr) {
        super(jsonStr);
    }

    @Override
    protected void parseFields() throws JSONException {
        method = json.optString("method");
        // optInt gives -1 when update_process is absent or not numeric, so that case stays
        // distinct from a progress of 0; an absent version becomes an empty string.
        updateProcess = json.optInt("update_process", -1);
        version = json.optString("version");
    }

    public String getVersion() {
        return version;
    }

    public int getUpdateProcess() {
        return updateProcess;
    }
}
