/*
 * Parses an animation entry with a start time, an end time and a URL, and decides whether the
 * current moment lies outside that window. needsRefresh tells a caller whether the stored copy
 * must be fetched again because its URL changed or its local file is gone.
 */
package com.dorvania.yicamera.config;

import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AdAnimationJson extends BaseJson {
    public String startTime;
    public String endTime;
    public String url;

    public AdAnimationJson(String json) {
        super(json);
    }

    public AdAnimationJson(JSONObject json) {
        super(json);
    }

    @Override
    protected void parseFields() throws JSONException {
        startTime = json.optString("startTime");
        endTime = json.optString("endTime");
        url = json.optString("url");
    }
    //检查是否有效的条件：
      //如果start不为空，end为空，则start大于当前时间（过期）
      //如果start为空，end不为空，则end小于当前时间（过期）
      //start，end都不为空，则当前时间不在start与end之间（过期）
      //否则（都为空）为有效
    public boolean isExpired() {
        AntsLog.d("AdAnimationJson", "isExpire, start:" + startTime + ", end:" + endTime);
        boolean result = false;//有效

        Date date = new Date();//当前时间
        // Times are read as GMT+8 when the selected region is China and as GMT+0 otherwise.
        TimeZone timeZone = TimeZone.getTimeZone("GMT+0:00");
        if (RegionHelper.isChina()) {
            timeZone = TimeZone.getTimeZone("GMT+8:00");
        }
        Date start = parseDate(startTime, timeZone);
        Date end = parseDate(endTime, timeZone);
        // Missing and unparseable times both become null, so when neither bound is usable the
        // entry never counts as expired.
        if (start != null || end != null) {
            if (start != null && end == null) {//start不为空，end为空
                result = !date.after(start);//小于当前时间， 有效
            } else if (start == null) {//start为空
                result = !date.before(end);//大于当前时间，有效
            } else {
                // Expired unless now lies strictly after start and strictly before end, so exactly
                // at either bound it counts as expired.
                result = !(date.after(start) && date.before(end));//在时间段内，有效
            }
        }
        return result;
    }

    /**
     * True when json1 parsed and json2 either failed to parse or holds a different url, or when
     * nothing exists at adAnimationPath. If json1 did not parse, only the file check counts.
     */
    public static boolean needsRefresh(AdAnimationJson json1, AdAnimationJson json2, String adAnimationPath) {
        boolean urlChanged = json1.parsed && (!json2.parsed || json2.parsed && !json2.url.equals(json1.url));
        boolean localFileDeleted = !new File(adAnimationPath).exists();
        return urlChanged || localFileDeleted;
    }
}
