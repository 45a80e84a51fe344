/*
 * Pulls camera alerts from the cloud page by page for one device and time window, keeps only
 * alerts whose device is in the current device list, and hands them to waiting callbacks.
 * loadIncrement and loadRange record the window and a callback under lock. startSync then calls
 * the server again and again, lowering endTime after each non-empty page, until a page comes back
 * empty. The collected alerts are then filtered, saved through AlertDbManager and passed to every
 * queued callback. loadIncrement picks a fresh window only when syncState is 0. isMi selects both
 * the HTTP client and which devices count as valid.
 */
package com.dorvania.yicamera.ads;

import android.os.Bundle;

import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertSync {
    private String logTag = "AlertSyncFromServer";
    private boolean isMi = false;
    private Object lock = new Object();
    /**
     * Milliseconds. loadIncrement turns it into a start one second past it. It only moves forward
     * through updateLastAlertTime, or back to its initial value through resetLastAlertTime.
     */
    private long lastAlertTime = AlertInfo.getOneWeekAgo();
    /**
     * 0 means idle, 1 a sync is running and -1 the last sync failed, as set by loadIncrement and
     * the server callbacks; loadRange leaves it untouched.
     */
    private int syncState = 0;
    /**
     * Window bounds are in seconds (startSync multiplies them by 1000 only to log them); endTime
     * shrinks page by page during a sync.
     */
    private long startTime;
    private long endTime;
    private String deviceId = "";
    /**
     * Alerts from earlier pages of the current sync. They are cleared only on success, so after an
     * error they are kept for the resumed sync.
     */
    private List<AlertInfo> pendingAlerts = new ArrayList<>();
    private List<ResultCallback<List<AlertInfo>>> pendingCallbacks = new ArrayList<>();

    protected AlertSync(boolean isMi) {
        this.isMi = isMi;
        if (isMi)
            logTag += ":MI";
        else
            logTag += ":YI";
    }

    /**
     * Starts a sync over a caller-chosen window without checking or setting syncState; the
     * callback joins any already queued, and all are answered when this window is drained.
     */
    public void loadRange(final String deviceId, final long startTime, final long endTime,
                          final ResultCallback<List<AlertInfo>> callback) {
        synchronized (lock) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.deviceId = deviceId;
            this.pendingCallbacks.add(callback);
            startSync();
        }
    }

    public void loadIncrement(final String deviceId, final ResultCallback<List<AlertInfo>> callback) {
        synchronized (lock) {
            pendingCallbacks.add(callback);
            // After a failure, the window, device and pendingAlerts of the failed sync are reused
            // as they stand, so the server is asked again from the page that failed; the deviceId
            // argument is ignored in this branch.
            if (syncState == -1) {
                // 重新拉服务器， continue
                syncState = 1;
                startSync();
            } else if (syncState == 0) {
                syncState = 1;
                this.deviceId = deviceId;
                // Starts one second after the newest known alert: a lastAlertTime of 1700000000500
                // ms gives a start of 1700000001 s, and the window ends at the current second.
                startTime = lastAlertTime / 1000 + 1;
                endTime = System.currentTimeMillis() / 1000;
                startSync();
            }
            // else in sync, just callback later.
        }
    }

    /**
     * Keeps the larger value, so an older timestamp never moves the next increment's start
     * backwards.
     */
    public void updateLastAlertTime(long lastAlertTime) {
        if (this.lastAlertTime < lastAlertTime)
            this.lastAlertTime = lastAlertTime;
    }

    public void resetLastAlertTime() {
        this.lastAlertTime = AlertInfo.getOneWeekAgo();
    }

    private void startSync() {
        AntsLog.d(logTag, "loadFromServerToCache, start:"+ TimeUtil.formatToNormalStyle(startTime * 1000)+", end:"+TimeUtil.formatToNormalStyle(endTime * 1000));
        HttpClientFactory.getClient(isMi).getAlerts(deviceId, startTime, endTime,100,
                new CloudCallback<List<AlertInfo>>() {
                    @Override
                    public void onSuccess(int code, List<AlertInfo> alerts) {
                        // A non-empty page means more may remain, so endTime is lowered and the
                        // next page is requested; only an empty page ends the loop. A page whose
                        // last alert is at 1700000050000 ms sets endTime to 1700000049.
                        if (alerts.size() > 0) {
                            // In this branch deduplicateAlerts both trims the page and lowers
                            // endTime itself.
                            if (RegionHelper.isChina()) {
                                pendingAlerts.addAll(deduplicateAlerts(alerts));
                            } else {
                                pendingAlerts.addAll(alerts);
                                endTime = alerts.get(alerts.size() - 1).timestamp / 1000 - 1;
                            }
                            startSync();
                        } else {
                            // Only alerts of devices known for this client type are stored and
                            // reported; the log shows the raw and the kept counts.
                            List<AlertInfo> validIncreaseList = filterValidAlerts(pendingAlerts);
                            AntsLog.d(logTag, "loadFromServerToCache, delta increase:" + pendingAlerts.size() + ", valid delta increase:" + validIncreaseList.size());
                            if (validIncreaseList.size() > 0)
                                AlertDbManager.getInstance().addAlertInfoList(validIncreaseList);

                            // The callbacks are copied and the shared state reset under lock, then
                            // called outside it. A callback that calls loadIncrement therefore
                            // sees state 0 and an empty queue, and starts a new sync.
                            List<ResultCallback<List<AlertInfo>>> tmpCallbacks = new ArrayList<>();
                            synchronized (lock) {
                                tmpCallbacks.addAll(pendingCallbacks);
                                pendingCallbacks.clear();
                                pendingAlerts.clear();
                                syncState = 0;
                            }
                            for (int i = 0; i < tmpCallbacks.size(); i++) {
                                ResultCallback<List<AlertInfo>> callback = tmpCallbacks.get(i);
                                callback.onSuccess(validIncreaseList);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, Bundle data) {
                        // On failure the queued callbacks are drained and told onStart.
                        // pendingAlerts and the window stay, and state -1 makes the next
                        // loadIncrement resume them.
                        List<ResultCallback<List<AlertInfo>>> tmpCallbacks = new ArrayList<>();
                        synchronized (lock) {
                            tmpCallbacks.addAll(pendingCallbacks);
                            pendingCallbacks.clear();
                            syncState = -1;
                        }
                        for (int i = 0; i < tmpCallbacks.size(); i++) {
                            ResultCallback<List<AlertInfo>> callback = tmpCallbacks.get(i);
                            callback.onStart();
                        }
                    }
                });
    }

    /**
     * Fetches one window fully by recursion. Each call requests 100 alerts and appends them to the
     * shared list; a full page repeats the request with a lower endTime, while a shorter page ends
     * paging, so exactly 100 alerts still cost one more request. Null for result starts a new
     * list. The callback gets code 20000 with alerts of known devices only, or -10002 and null on
     * any page error, dropping pages already fetched. None of the sync fields are touched.
     */
    public void fetchAlertPages(final String deviceId, final long startTime, final long endTime, final List<AlertInfo> result,
                                        final CloudCallback<List<AlertInfo>> callback) {
        final List<AlertInfo> intermediateResult = result == null ? new ArrayList<AlertInfo>() : result;

        HttpClientFactory.getClient(isMi).getAlerts(deviceId, startTime, endTime, 100, new CloudCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(int code, List<AlertInfo> alerts) {
                intermediateResult.addAll(alerts);
                // 继续拉取
                if (alerts.size() == 100) {
                    // With the 100th alert at 1700000020000 ms the next window ends at 1700000019
                    // s, while startTime stays fixed.
                    long endTime = alerts.get(99).timestamp;
                    endTime = endTime / 1000 - 1;
                    fetchAlertPages(deviceId, startTime, endTime, intermediateResult, callback);
                } else {
                    List<AlertInfo> finalAlerts = filterValidAlerts(intermediateResult);
                    AntsLog.d(logTag, "loadFromServerOnce, increase:" + intermediateResult.size() + ", valid increase:" + finalAlerts.size());
                    callback.onSuccess(20000, finalAlerts);
                }
            }

            @Override
            public void onError(int code, Bundle data) {
                callback.onError(-10002, null);
            }
        });
    }

    /**
     * Same paging as fetchAlertPages but over getDeletedAlerts, with the same 20000 and -10002
     * codes and the same device filter.
     */
    public void fetchDeletedPages(final String deviceId, final long startTime, final long endTime, final List<AlertInfo> result,
                                           final CloudCallback<List<AlertInfo>> callback) {
        final List<AlertInfo> intermediateResult = result == null ? new ArrayList<AlertInfo>() : result;

        HttpClientFactory.getClient(isMi).getDeletedAlerts(deviceId, startTime, endTime, 100, new CloudCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(int code, List<AlertInfo> alerts) {
                intermediateResult.addAll(alerts);
                // 继续拉取
                if (alerts.size() == 100) {
                    long endTime = alerts.get(99).timestamp;
                    endTime = endTime / 1000 - 1;
                    fetchDeletedPages(deviceId, startTime, endTime, intermediateResult, callback);
                } else {
                    List<AlertInfo> finalAlerts = filterValidAlerts(intermediateResult);
                    AntsLog.d(logTag, "loadDeleteFromServerOnce, increase:" + intermediateResult.size() + ", valid increase:" + finalAlerts.size());
                    callback.onSuccess(20000, finalAlerts);
                }
            }

            @Override
            public void onError(int code, Bundle data) {
                callback.onError(-10002, null);
            }
        });
    }

    /**
     * Returns a new list holding, in input order, the alerts whose uid is a device id from
     * buildDeviceMapByType; null or empty input gives an empty list without reading the device
     * list.
     */
    public List<AlertInfo> filterValidAlerts(List<AlertInfo> alerts){
        List<AlertInfo> validList = new ArrayList<>();
        if (alerts != null && alerts.size() > 0) {
            Map<String, DeviceInfo> deviceMap = buildDeviceMapByType();
            for (AlertInfo alert : alerts) {
                if (deviceMap.containsKey(alert.uid)) {
                    validList.add(alert);
                }
            }
        }
        return validList;
    }

    /**
     * Trims a server page and sets endTime for the next one. If the first and last alerts share
     * the same isNew flag, the page is kept whole and endTime goes one second below its last
     * alert. Otherwise the passed list itself is cut and reordered.
     */
    private List<AlertInfo> deduplicateAlerts(List<AlertInfo> alerts) {
        AntsLog.d(logTag, "filterAlertList size : " + alerts.size());

        if (alerts != null && alerts.size() > 0) {
            AlertInfo first = alerts.get(0);
            AlertInfo last = alerts.get(alerts.size() - 1);
            if (first.isNew == last.isNew) {
                endTime = alerts.get(alerts.size() - 1).timestamp / 1000 - 1;
            } else {
                // For timestamps in list order new 50000, other 48000, new 46000, other 44000 ms,
                // the flags differ: mineLastTime is 46000, otherLastTime is 44000 and lastTime is
                // 46000. The 44000 alert is dropped and endTime becomes 45.
                long mineLastTime = 0L;
                long otherLastTime = 0L;
                for (AlertInfo alert : alerts) {
                    if (alert.isNew)
                        mineLastTime = alert.timestamp;
                    else
                        otherLastTime = alert.timestamp;
                }
                long lastTime = Math.max(mineLastTime, otherLastTime);
                AntsLog.d(logTag, "mineLastTime:" + mineLastTime + ", otherLastTime:" + otherLastTime + ", lastTime:" + lastTime);
                // Walking backwards lets remove(i) run without shifting indexes still to be
                // visited; alerts equal to lastTime are kept.
                for (int i = alerts.size() - 1; i >= 0; i--) {
                    if (alerts.get(i).timestamp < lastTime)
                        alerts.remove(i);
                }
                endTime = lastTime / 1000 - 1;
                // The kept alerts are reordered by AlertInfo's own ordering before they join
                // pendingAlerts.
                Collections.sort(alerts);
            }
        }
        return alerts;
    }

    /**
     * Keys devices by did, taking only those whose supportsCloudStorage() result equals isMi. A
     * null or empty device list gives an empty map, which makes filterValidAlerts drop every
     * alert.
     */
    private Map<String, DeviceInfo> buildDeviceMapByType() {
        Map<String, DeviceInfo> map = new HashMap<>();

        List<DeviceInfo> deviceInfoList = DevicesManager.getInstance().getDevices();
        if (deviceInfoList != null && deviceInfoList.size() > 0) {
            for (DeviceInfo device : deviceInfoList)
                if (device.supportsCloudStorage() == isMi)
                    map.put(device.did, device);
        }
        return map;
    }
}
