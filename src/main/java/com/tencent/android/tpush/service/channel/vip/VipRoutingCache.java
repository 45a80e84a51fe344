/*
 * Keeps the VIP routing document in SettingsStore and limits how often the routing server is asked
 * for a new one. Each getRouting call counts itself. A fresh request is made when the stored
 * content is empty, the refresh time has passed, or the call count since the last request exceeds
 * the stored frequency. The server's reply can change both the span and the frequency. Any failure
 * clears the cached content and timing, so the next call requests again.
 */
package com.tencent.android.tpush.service.channel.vip;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.android.tpush.common.SettingsStore;
import com.tencent.android.tpush.logging.TLogger;
import com.tencent.android.tpush.service.channel.protocol.routing.TpnsRoutingRsp;

public class VipRoutingCache {

    /**
     * Created once with user key "default"; the context of the first getInstance call is the one
     * kept.
     */
    private static volatile VipRoutingCache instance = null;

    private String currentFreqKey = null;//当前频率
    private String freqKey = null;//频率
    private String nextTimeKey = null;
    private String maxTimeKey = null;
    private String contentKey = null;
    private String vipStatusKey = null;
    private Context context = null;
    private RoutingRequester requester = null;

    private VipRoutingCache(Context context, String userKey) {
        this.context = context;
        // All six keys share this prefix, so every cached value is scoped by user key and package
        // name.
        String cachePrefix = "com.tencent.xg.tpush.viprouting.cache." + userKey + this.context.getPackageName();
        currentFreqKey = cachePrefix + ".current.freq";
        freqKey = cachePrefix + ".freq";
        nextTimeKey = cachePrefix + ".next.time";
        maxTimeKey = cachePrefix + ".max.time";
        contentKey = cachePrefix + ".content";
        vipStatusKey = cachePrefix + ".vip.status";
        requester = new RoutingRequester(this.context);
    }

    public static VipRoutingCache getInstance(Context context) {
        if (instance == null) {
            synchronized (VipRoutingCache.class) {
                if (instance == null) {
                    instance = new VipRoutingCache(context, "default");
                }
            }
        }
        return instance;
    }

    /**
     * Requests when the stored next time has already passed, which includes the initial 0. Within
     * the window it requests only once the counter exceeds maxFreq (default 10). Because
     * fetchRouting increments before checking, the 11th call after a refresh is the first to see
     * 11 > 10.
     */
    private boolean shouldRequest() {
        final long cacheNextTime = SettingsStore.getLong(context, nextTimeKey, 0L);
        final long currentTime = System.currentTimeMillis();
        TLogger.d("xg.vip", "cacheNextTime:" + cacheNextTime + ",currentTime:" + currentTime);
        if (cacheNextTime >= currentTime) {
            int currentFreq = SettingsStore.getInt(context, currentFreqKey, 0);
            int maxFreq = SettingsStore.getInt(context, freqKey, 10);
            TLogger.d("xg.vip", "maxFreq:" + maxFreq + ",currentFreq:" + currentFreq);
            if (currentFreq > maxFreq) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private void increaseCurrentFreq() {
        int value = SettingsStore.getInt(context, currentFreqKey, 0);
        SettingsStore.putInt(context, currentFreqKey, value + 1);
    }

    /**
     * Starts a new window: resets the call counter and sets the next time to now plus the stored
     * span, 24 hours by default.
     */
    private void updateNextTime() {
        SettingsStore.putInt(context, currentFreqKey, 0);
        long span = SettingsStore.getLong(context, maxTimeKey, 24 * 60 * 60 * 1000l);
        long nextTime = System.currentTimeMillis() + span;
        SettingsStore.putLong(context, nextTimeKey, nextTime);
    }

    /**
     * Setting next time to 0 and content to empty makes the next fetch request again; status,
     * frequency and span stay as stored.
     */
    public void clearCache() {
        SettingsStore.putLong(context, nextTimeKey, 0l);
        SettingsStore.putInt(context, currentFreqKey, 0);
        SettingsStore.putString(context, contentKey, "");
    }

    /**
     * Status -2 from the last response marks the channel blocked; with nothing stored, the default
     * 1 means not blocked.
     */
    public boolean isBlocked() {
        int status = SettingsStore.getInt(context, vipStatusKey, 1);
        return status == -2;
    }

    private RoutingInfo fetchRouting() {
        String routingContent = SettingsStore.getString(context, contentKey, null);
        TLogger.d("xg.vip", "routingContent:" + routingContent);
        increaseCurrentFreq();
        //判断是否请求
        if (shouldRequest() || TextUtils.isEmpty(routingContent)) {
            TpnsRoutingRsp routingRsp = requester.requestRouting();
            routingContent = routingRsp.content;
            TLogger.d("xg.vip", "need new request, routingContent:" + routingContent);
            //缓存数据
            SettingsStore.putString(context, contentKey, routingContent);
            SettingsStore.putInt(context, vipStatusKey, routingRsp.status);
            TLogger.d("xg.vip", "response, routingRsp:" + routingRsp.toString());
            if (!TextUtils.isEmpty(routingRsp.requestTimeSpan)) {
                // The span arrives in minutes, e.g. "30" is stored as 1,800,000 ms; zero or
                // negative values keep the old span.
                int requestTimeSpan = Integer.valueOf(routingRsp.requestTimeSpan);
                if (requestTimeSpan > 0) {
                    SettingsStore.putLong(context, maxTimeKey, (long) (requestTimeSpan * 60 * 1000));
                }
            }
            if (!TextUtils.isEmpty(routingRsp.requestFreq)) {
                int requestFreq = Integer.valueOf(routingRsp.requestFreq);
                // Zero is accepted: with frequency 0, every call after a refresh sees a counter of
                // at least 1 and requests again.
                if (requestFreq >= 0) {
                    SettingsStore.putInt(context, freqKey, requestFreq);
                }
            }
            updateNextTime();
        }
        return RoutingInfo.parse(routingContent);
    }

    /**
     * Any Throwable from fetching or storing, including a failed request, clears the cache and
     * returns null; RoutingInfo.parse also returns null for empty content.
     */
    public RoutingInfo getRouting() {
        RoutingInfo ri = null;
        try {
            ri = fetchRouting();
        } catch (Throwable e) {
            clearCache();
            TLogger.e("xg.vip", "get routing error", e);
        }
        return ri;
    }

}
