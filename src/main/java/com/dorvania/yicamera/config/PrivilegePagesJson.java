/*
 * Reads two cloud storage privilege page strings, each empty when its key is absent.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivilegePagesJson extends BaseJson {

    /**
     * Still filled by parseFields despite the deprecation.
     */
    @Deprecated
    public String privilegePage1;
    public String privilegePage2;
    public PrivilegePagesJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        privilegePage1 = json.optString("cloudstorage_privileges_page_1");
        privilegePage2 = json.optString("cloudstorage_privileges_page_2");
    }
}
