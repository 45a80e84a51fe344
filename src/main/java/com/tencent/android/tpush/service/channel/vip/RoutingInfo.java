/*
 * Turns a JSON routing document with optional "domain", "vip" and "port" arrays into string lists
 * and hands out one randomly chosen entry from each list per call. parse builds the object, and
 * nextDomain, nextIp and nextPort then each shuffle their own list in place and return its head.
 * With two or more entries, the stored order therefore changes on every call.
 */
package com.tencent.android.tpush.service.channel.vip;

import android.text.TextUtils;

import com.tencent.android.tpush.logging.TLogger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP通道路由配置
 */
public class RoutingInfo {

    private List<String> domainList = null;
    private List<String> ipList = null;
    private List<String> portList = null;

    /**
     * Returns null for null or empty input. Invalid JSON is caught after the object exists, so the
     * caller gets a RoutingInfo whose lists are all null, and the next methods then yield null or
     * port 80. A missing key gives an empty list rather than null.
     */
    public static RoutingInfo parse(String routingContent) {
        RoutingInfo routingInfo = null;
        if (!TextUtils.isEmpty(routingContent)) {
            routingInfo = new RoutingInfo();
            try {
                TLogger.i("xg.vip", "create routingObject:" + routingContent);
                JSONObject jsonObject = new JSONObject(routingContent);
                JSONArray domainArray = jsonObject.optJSONArray("domain");
                routingInfo.domainList = parseList(domainArray);
                TLogger.i("xg.vip", "create routingObject domainList:" + routingInfo.domainList);
                JSONArray ipArray = jsonObject.optJSONArray("vip");
                routingInfo.ipList = parseList(ipArray);
                TLogger.i("xg.vip", "create routingObject ipList:" + routingInfo.ipList);
                JSONArray portArray = jsonObject.optJSONArray("port");
                routingInfo.portList = parseList(portArray);
                TLogger.i("xg.vip", "create routingObject portList:" + routingInfo.portList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return routingInfo;
    }

    /**
     * Copies the array's elements as strings; a null or empty array gives an empty list, and an
     * element that getString rejects is skipped, so later entries move up one index.
     */
    private static List<String> parseList(JSONArray jsonArray) {
        List<String> list = new LinkedList<String>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String temp = jsonArray.getString(i);
                    list.add(temp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Picks at random with repetition: each call reshuffles the whole list, so the same domain can
     * come back twice in a row. Null when the list is null or empty.
     */
    public String nextDomain() {
        String result = null;
        if (isNotEmpty(domainList)) {
            if (domainList.size() > 1) {
                Collections.shuffle(domainList);
            }
            result = domainList.get(0);
        }
        return result;
    }

    public String nextIp() {
        String result = null;
        if (isNotEmpty(ipList)) {
            if (ipList.size() > 1) {
                Collections.shuffle(ipList);
            }
            result = ipList.get(0);
        }
        return result;
    }

    /**
     * Falls back to 80 when no port was parsed; otherwise the chosen string is converted, e.g.
     * "8080" gives 8080.
     */
    public Integer nextPort() {
        Integer result = 80;
        if (isNotEmpty(portList)) {
            if (portList.size() > 1) {
                Collections.shuffle(portList);
            }
            result = Integer.valueOf(portList.get(0));
        }
        return result;
    }

    private boolean isNotEmpty(List<?> list) {
        return list != null && list.size() > 0;
    }

}
