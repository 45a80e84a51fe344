/*
 * Reads the forced and latest version codes and the latest version message; all three keys are
 * required.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeJson extends BaseJson {
    public int forceVersionCode;
    public int latestVersionCode;
    public String latestVersionMsg;

    public UpgradeJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException{
        // getInt throws when the key is absent or not a number, which ends the parse with parsed
        // false and leaves the later fields unset.
        forceVersionCode = json.getInt("androidForceVersionCode");
        latestVersionCode = json.getInt("androidLatestVersionCode");
        latestVersionMsg = json.getString("androidLatestVersionMsg");
        // Turns each "&&" into a line break, so "A&&B" becomes two lines.
        latestVersionMsg = latestVersionMsg.replace("&&", "\n");
    }
}
