/*
 * Reads gesture video entries for four languages; all four keys are required.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureVideoJson extends BaseJson {

    public String videoKorean;
    public String videoEnglish;
    public String videoTraditionalChinese;
    public String videoSimplifiedChinese;


    public GestureVideoJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        // getString throws on a missing key, which ends the parse with parsed false while fields
        // read before it keep their values.
        videoKorean = json.getString("gesture_video_ko-KR");
        videoEnglish = json.getString("gesture_video_en-US");
        videoTraditionalChinese = json.getString("gesture_video_zh-TW");
        videoSimplifiedChinese = json.getString("gesture_video_zh-CN");

    }
}
