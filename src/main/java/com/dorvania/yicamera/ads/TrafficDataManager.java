/*
 * Adds day-based traffic queries on top of LocalCacheManager, using a window from
 * TimeUtil.getDayStartTime(14) to the end of today and filling days that have no record.
 */
package com.dorvania.yicamera.ads;

import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.StorageInfo;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 流量统计业务类
 */
public class TrafficDataManager {

    private static TrafficDataManager instance;

    private TrafficDataManager() {

    }

    public static TrafficDataManager getInstance() {
        if (instance == null) {
            instance = new TrafficDataManager();
        }
        return instance;
    }

    /**
     * 获取指定记录的流量
     */
    public double getCurrentTraffic(StorageInfo trafficInfo) {
        return LocalCacheManager.getInstance().getCurrentTraffic(trafficInfo);
    }

    /**
     * 清除最近15天的流量
     */
    public boolean clearRecentTraffic() {
        // Deletes every stored row in that window, whatever its user or connection type.
        long startTime = TimeUtil.getDayStartTime(14);
        long endTime = TimeUtil.getTodayEndTime();
        return LocalCacheManager.getInstance().deleteTraffic(startTime, endTime);
    }

    /**
     * 获取最近15天的流量(缺少数据补零)
     */
    public List<Double> getRecentTraffic(int isWifi) {
        long startTime = TimeUtil.getDayStartTime(14);
        long endTime = TimeUtil.getTodayEndTime();
        // Only records whose key contains the current user's uid are fetched.
        String uid = UserManager.getInstance().getUser().getUid();

        List<Double> trafficList = new ArrayList<>();
        List<StorageInfo> trafficInfoList = LocalCacheManager.getInstance().getDaysTraffic(startTime, endTime, isWifi, uid);
        // Counting i from 14 down to 0 yields exactly 15 values, oldest day first. A record counts
        // for a day only if its stored time equals that day's start exactly, and the first such
        // record wins.
        for (int i = 14; i >= 0; i--) {
            long startDayTime = TimeUtil.getDayStartTime(i);
            boolean isNoData = true;
            for (StorageInfo trafficInfo : trafficInfoList) {
                if (startDayTime == trafficInfo.totalSize) {
                    isNoData = false;
                    trafficList.add(trafficInfo.usage);
                    break;
                }
            }
            //如果date日期没有流量数据，则流量数据补零
            if (isNoData) {
                // A missing day becomes 0.0, so the list always has 15 entries whatever is stored.
                trafficList.add(0d);
            }
        }
        return trafficList;
    }

    /**
     * 流量添加到本地缓存
     */
    public void saveTraffic(StorageInfo trafficInfo) {
        LocalCacheManager.getInstance().saveTraffic(trafficInfo);
    }

    // The calls above under the names the player and the traffic screen use.

    public void saveUsage(StorageInfo trafficInfo) {
        saveTraffic(trafficInfo);
    }

}
