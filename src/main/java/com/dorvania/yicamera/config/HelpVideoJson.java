/*
 * Reads help video entries for four languages and exposes them through getters; all four keys are
 * required.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpVideoJson extends BaseJson {

    private String videoKorean;
    private String videoTraditionalChinese;
    private String videoSimplifiedChinese;
    private String videoEnglish;

    public HelpVideoJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        // getString throws on the first absent key, in the order English, Korean, traditional and
        // then simplified Chinese, so after a failure the fields after it stay null.
        videoEnglish = json.getString("help_video_en-US");
        videoKorean = json.getString("help_video_ko-KR");
        videoTraditionalChinese = json.getString("help_video_zh-TW");
        videoSimplifiedChinese = json.getString("help_video_zh-CN");
    }

    public String getVideoKorean() {
        return videoKorean;
    }

    public String getVideoTraditionalChinese() {
        return videoTraditionalChinese;
    }

    public String getVideoSimplifiedChinese() {
        return videoSimplifiedChinese;
    }

    public String getVideoEnglish() {
        return videoEnglish;
    }

}
