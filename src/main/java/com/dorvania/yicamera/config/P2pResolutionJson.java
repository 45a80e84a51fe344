/*
 * Reads a peak rate, a normal rate and a list of peak periods, each period being a start and an
 * end time string. Unlike the other wrappers, it parses a null object successfully, giving zero
 * rates and no periods.
 */
package com.dorvania.yicamera.config;

import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2pResolutionJson extends BaseJson {
    public List<PeakPeriod> peakPeriods;
    public int peakRate;
    public int normalRate;

    public P2pResolutionJson(String json) {
        super(json);
        // Logs after parsing, because the super call must come first.
        AntsLog.d("P2pResolutionJson", "json=" + json);
    }

    public P2pResolutionJson(JSONObject json) {
        super(json);
    }

    /**
     * Replaces a partial list with an empty one; rates already read keep their values.
     */
    @Override
    protected void onParseError() {
        super.onParseError();
        peakPeriods = new ArrayList<>();
    }

    @Override
    protected void parseFields() throws JSONException {
        AntsLog.d("P2pResolutionJson", "mJson=" + json);
        peakPeriods = new ArrayList<>();
        // With a null object this branch is skipped, and parsed still ends true.
        if (json != null) {
            peakRate = json.optInt("peak_rate", 0);
            normalRate = json.optInt("normal_rate", 0);
            // When the rates are present but "peak_periods" is not, the loop throws, and
            // onParseError handles it.
            JSONArray array = json.optJSONArray("peak_periods");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                String starttime = object.optString("starttime");
                String endtime = object.optString("endtime");
                PeakPeriod peakPeriod = new PeakPeriod(starttime, endtime);
                peakPeriods.add(peakPeriod);
            }
        } else {
            peakRate = 0;
            normalRate = 0;
        }
    }

    /**
     * Keeps the times as given; nothing here parses them.
     */
    public class PeakPeriod {
        private String starttime;
        private String endtime;

        PeakPeriod(String starttime, String endtime) {
            this.starttime = starttime;
            this.endtime = endtime;
        }

        public String getStartTime() {
            return starttime;
        }

        public String getEndTime() {
            return endtime;
        }
    }

}
