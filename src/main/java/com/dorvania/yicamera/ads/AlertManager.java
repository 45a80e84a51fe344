/*
 * Keeps local alert records in step with one or two cloud alert sources and serves them to
 * callers. A lazily created singleton holds a level-0 AlertSync and, only when HttpClientFactory
 * reports mode 2, a level-1 AlertSync; alerts carry the matching level. Every local read goes
 * through queryLocalAlerts, which limits the AlertDbManager query to usable devices and passes the
 * first returned timestamp to the matching source's updateLastAlertTime. Refresh calls pull cloud
 * increments or pages, write the differences into the database, and then report through
 * ResultCallback or LoadCallback. An ends array makes them wait until each started source has
 * answered.
 */
package com.dorvania.yicamera.ads;

import android.content.Context;
import android.os.Bundle;

import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.LoadCallback;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertManager {

    /**
     * Cached manager; null until the first getInstance and again after reset.
     */
    private static AlertManager instance;
    /**
     * Level-0 cloud source, created in every constructor run and used without null checks.
     */
    private AlertSync yiSource = null;
    /**
     * Level-1 source; stays null unless mode 2 was active when the instance was built, so each use
     * is guarded.
     */
    private AlertSync miSource = null;

    /**
     * Builds the manager on first use; later calls return the same object until reset clears it.
     */
    public static AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    /**
     * Each source is primed right after creation by reading the first local row of its level (ids
     * 0 to 1, start and end passed as 0), which hands that row's timestamp to the source. The mode
     * is read only here, so a change of mode takes effect only after reset and a new instance.
     */
    private AlertManager() {
        yiSource = new AlertSync(false);
        queryLocalAlerts(0, "", null, 0, 0, 0, 1);
        if (HttpClientFactory.getMode() == 2) {
            miSource = new AlertSync(true);
            queryLocalAlerts(1, "", null, 0, 0, 0, 1);
        }
    }

    /**
     * Drops the cached instance so the next getInstance rebuilds both sources and rereads the
     * mode; the old sources' last alert times are not cleared here, release does that.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * 获取最新报警信息
     */
    public void getDeltaRefresh(final String did, final ResultCallback<List<AlertInfo>> callback) {
        // Merges the increments of both sources into one callback. Each ends slot is 1 when its
        // source is not used, 0 while its load runs, 1 again after onStart and 2 after onSuccess.
        // Example: mi active and returning 3 alerts (slot 2) with yi skipped (slot 1) gives
        // onSuccess with those 3 alerts.
        AntsLog.d("AlertManager", "getDeltaRefresh");
        final int[] ends = {1, 1};
        final List<AlertInfo> result = new ArrayList<>();
        if (miSource != null) {
            // Marked pending before the load starts so that a callback from the other source
            // cannot dispatch early.
            ends[0] = 0;
            miSource.loadIncrement(did, new ResultCallback<List<AlertInfo>>() {
                @Override
                public void onStart() {
                    ends[0] = 1;
                    dispatchResult(ends[0], ends[1], result, callback);
                }

                @Override
                public void onSuccess(List<AlertInfo> list) {
                    ends[0] = 2;
                    result.addAll(list);
                    // Only a non-empty batch triggers a reread of the first local level-1 row,
                    // whose timestamp is then passed to the mi source.
                    if (list.size() > 0) {
                        queryLocalAlerts(1, "", null, 0, 0, 0, 1);
                    }
                    dispatchResult(ends[0], ends[1], result, callback);
                }
            });
        }
        // The level-0 source is polled outside China, or inside China only when DevicesManager
        // reports a non-TNP device; otherwise its slot stays 1 and counts as done.
        if (!RegionHelper.isChina() || RegionHelper.isChina() && DevicesManager.getInstance().hasNonTnpDevice()) {
            ends[1] = 0;
            yiSource.loadIncrement(did, new ResultCallback<List<AlertInfo>>() {
                @Override
                public void onStart() {
                    ends[1] = 1;
                    dispatchResult(ends[0], ends[1], result, callback);
                }

                @Override
                public void onSuccess(List<AlertInfo> list) {
                    ends[1] = 2;
                    result.addAll(list);
                    if (list.size() > 0) {
                        queryLocalAlerts(0, "", null, 0, 0, 0, 1);
                    }
                    dispatchResult(ends[0], ends[1], result, callback);
                }
            });
        }
        // Covers the case where no source was started: both slots are still 1, so the caller gets
        // onStart straight away. While a load is pending its slot is 0 and this call sends
        // nothing.
        dispatchResult(ends[0], ends[1], result, callback);
    }

    /**
     * Reports only when both slots have left the pending 0 state. Two 1s mean no source reached
     * onSuccess; any 2 sends the merged list, which may be empty.
     */
    private void dispatchResult(int end1, int end2, List<AlertInfo> result, ResultCallback<List<AlertInfo>> callback) {
        if (end1 > 0 && end2 > 0) {
            if (end1 == 1 && end2 == 1) {
                callback.onStart();
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * 结束时间晚于当前时间时先同步增量报警，再读取本地报警数据
     */
    public void getHeaderRefresh(final String did, final String uid, final List<Integer> typeList, final long startMillionSeconds, final long endMillionSeconds,
                                 final int startIndex, final int endIndex, final LoadCallback<List<AlertInfo>> callback) {
        // Delegates with needDeleted false.
        getHeaderRefresh(did, uid, typeList, startMillionSeconds, endMillionSeconds, startIndex, endIndex, false, callback);
    }

    /**
     * 结束时间晚于当前时间时先同步增量报警，再读取本地报警数据
     */
    public void getHeaderRefresh(final String did, final String uid, final List<Integer> typeList, final long startMillionSeconds, final long endMillionSeconds,
                                 final int startIndex, final int endIndex, boolean needDeleted, final LoadCallback<List<AlertInfo>> callback) {
        AntsLog.d("AlertManager", "getHeaderRefresh, start:" + startIndex + ", end:" + endIndex
                + ", startMillionSeconds:" + TimeUtil.formatToNormalStyle(startMillionSeconds) + ", endMillionSeconds:" + TimeUtil.formatToNormalStyle(endMillionSeconds));
        // Only a window that ends in the future is preceded by incremental loads; a window lying
        // fully in the past goes straight to the local read.
        if (System.currentTimeMillis() < endMillionSeconds) {
            // Same slot scheme as getDeltaRefresh: 1 unused, 0 pending, 1 or 2 done. Whichever
            // callback makes both slots positive runs getFooterRefresh with refresh true, so the
            // local read follows the increments and the cloud page check may follow it.
            final int[] ends = {1, 1};
            if (miSource != null) {
                ends[0] = 0;
                miSource.loadIncrement(did, new ResultCallback<List<AlertInfo>>() {
                    @Override
                    public void onStart() {
                        ends[0] = 1;
                        if (ends[0] > 0 && ends[1] > 0) {
                            getFooterRefresh(did, true, uid, typeList, startMillionSeconds, endMillionSeconds,
                                    startIndex, endIndex, needDeleted, callback);
                        }
                    }

                    @Override
                    public void onSuccess(List<AlertInfo> list) {
                        ends[0] = 2;
                        if (ends[0] > 0 && ends[1] > 0) {
                            getFooterRefresh(did, true, uid, typeList, startMillionSeconds, endMillionSeconds,
                                    startIndex, endIndex, needDeleted, callback);
                        }
                    }
                });
            }
            if (!RegionHelper.isChina() || RegionHelper.isChina() && DevicesManager.getInstance().hasNonTnpDevice()) {
                ends[1] = 0;
                yiSource.loadIncrement(did, new ResultCallback<List<AlertInfo>>() {
                    @Override
                    public void onStart() {
                        ends[1] = 1;
                        if (ends[0] > 0 && ends[1] > 0) {
                            getFooterRefresh(did, true, uid, typeList, startMillionSeconds, endMillionSeconds,
                                    startIndex, endIndex, needDeleted, callback);
                        }
                    }

                    @Override
                    public void onSuccess(List<AlertInfo> list) {
                        ends[1] = 2;
                        if (ends[0] > 0 && ends[1] > 0) {
                            getFooterRefresh(did, true, uid, typeList, startMillionSeconds, endMillionSeconds,
                                    startIndex, endIndex, needDeleted, callback);
                        }
                    }
                });
            }
            // Runs the read at once when neither source was started.
            if (ends[0] > 0 && ends[1] > 0) {
                getFooterRefresh(did, true, uid, typeList, startMillionSeconds, endMillionSeconds,
                        startIndex, endIndex, needDeleted, callback);
            }
        } else {
            getFooterRefresh(did, true, uid, typeList, startMillionSeconds, endMillionSeconds,
                    startIndex, endIndex, needDeleted, callback);
        }
    }

    /**
     * 先返回本地报警数据，随后与云端同步并更新数据库，有变化时通知回调
     */
    public void getFooterRefresh(String did, boolean refresh, String uid, List<Integer> typeList, long startMillionSeconds, long endMillionSeconds,
                                 int startIndex, int endIndex, final LoadCallback<List<AlertInfo>> callback) {
        // Delegates with needDeleted false.
        getFooterRefresh(did, refresh, uid, typeList, startMillionSeconds, endMillionSeconds, startIndex, endIndex, false, callback);
    }

    /**
     * 先返回本地报警数据，随后与云端同步并更新数据库，有变化时通知回调
     */
    public void getFooterRefresh(final String did, boolean refresh, final String uid, final List<Integer> typeList, final long startMillionSeconds, final long endMillionSeconds,
                                 final int startIndex, final int endIndex, boolean needDeleted, final LoadCallback<List<AlertInfo>> callback) {
        AntsLog.d("AlertManager", "getFooterRefresh, start:" + startIndex + ", end:" + endIndex
                + ", startMillionSeconds:" + TimeUtil.formatToNormalStyle(startMillionSeconds) + ", endMillionSeconds:" + TimeUtil.formatToNormalStyle(endMillionSeconds));
        // Type -1 reads both levels at once. The local rows are handed to onSuccess before any
        // network call, with an empty list in place of null.
        List<AlertInfo> result = queryLocalAlerts(-1, uid, typeList, startMillionSeconds, endMillionSeconds, startIndex, endIndex, needDeleted);
        callback.onSuccess(result == null ? new ArrayList<AlertInfo>() : result);
        // Cloud reconciliation runs only for a first-page request (startIndex 0 or -1) whose start
        // and end both lie no earlier than AlertInfo.getOneWeekAgo. Example: a window starting two
        // days ago is checked, one starting eight days ago is not, and a request with startIndex
        // 20 never is.
        if (refresh && (startIndex == 0 || startIndex == -1) && startMillionSeconds >= AlertInfo.getOneWeekAgo() && endMillionSeconds >= AlertInfo.getOneWeekAgo()) {
            // Slots here: 1 unused or finished without change, 0 pending, 2 finished with a
            // database change. onDataChanged fires once both slots are positive and at least one
            // is 2, so the caller reloads only when rows were added or removed.
            final int[] ends = {1, 1};
            if (miSource != null) {
                ends[0] = 0;
                // The cloud call takes seconds, so the millisecond bounds are divided by 1000; the
                // returned level-1 pages are compared with the local rows of the same window.
                miSource.fetchAlertPages(did, startMillionSeconds / 1000, endMillionSeconds / 1000, null, new CloudCallback<List<AlertInfo>>() {
                    @Override
                    public void onSuccess(int errCode, List<AlertInfo> result) {
                        if (syncMiAlertToDb(startMillionSeconds, endMillionSeconds, result)) {
                            ends[0] = 2;
                        } else {
                            ends[0] = 1;
                        }
                        if (ends[0] > 0 && ends[1] > 0) {
                            if (ends[0] == 2 || ends[1] == 2) {
                                callback.onDataChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(int errCode, Bundle e) {
                        // A failed fetch counts as finished without change, so the other source
                        // can still trigger onDataChanged.
                        ends[0] = 1;
                        if (ends[0] > 0 && ends[1] > 0) {
                            if (ends[0] == 2 || ends[1] == 2) {
                                callback.onDataChanged();
                            }
                        }
                    }
                });
            }
            if (!RegionHelper.isChina() || RegionHelper.isChina() && DevicesManager.getInstance().hasNonTnpDevice()) {
                ends[1] = 0;
                // For level 0 only the deleted alerts are fetched, and syncYiAlertToDb removes
                // their local copies.
                yiSource.fetchDeletedPages(did, startMillionSeconds / 1000, endMillionSeconds / 1000, null, new CloudCallback<List<AlertInfo>>() {
                    @Override
                    public void onSuccess(int errCode, List<AlertInfo> result) {
                        if (syncYiAlertToDb(startMillionSeconds, endMillionSeconds, result)) {
                            ends[1] = 2;
                        } else {
                            ends[1] = 1;
                        }
                        if (ends[0] > 0 && ends[1] > 0) {
                            if (ends[0] == 2 || ends[1] == 2) {
                                callback.onDataChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(int errCode, Bundle e) {
                        ends[1] = 1;
                        if (ends[0] > 0 && ends[1] > 0) {
                            if (ends[0] == 2 || ends[1] == 2) {
                                callback.onDataChanged();
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Uses a new AlertSync for the requested level instead of the cached sources, so it runs even
     * when miSource is null.
     */
    public void loadAlertsInRange(String did, boolean mi, long start, long end, ResultCallback<List<AlertInfo>> callback) {
        new AlertSync(mi).loadRange(did, start, end, callback);
    }

    /**
     * 按时间获取图片和视频链接
     */
    public void updateVideoUrl(final String did, final AlertInfo info, final ResultCallback<AlertInfo> callback) {
        // Searches five seconds on each side of the alert, converted to seconds and capped at 100
        // entries, with the client chosen by the alert's level. Example: timestamp 1,000,000 ms
        // asks for 995 to 1005. The first entry that isSameAs the alert goes to onSuccess; no
        // match, an empty or null list, or an error all end in onStart.
        AntsLog.d("AlertManager", "updateVideoUrl");
        HttpClientFactory.getClient(info.level == 1).getAlertsByTime(did, (info.timestamp - 1000 * 5) / 1000, (info.timestamp + 1000 * 5) / 1000, 100, new CloudCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(int errCode, List<AlertInfo> list) {
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (info.isSameAs(list.get(i))) {
                            callback.onSuccess(list.get(i));
                            return;
                        }
                    }
                }
                callback.onStart();
            }

            @Override
            public void onError(int errCode, Bundle e) {
                callback.onStart();
            }
        });
    }

    /**
     * Copies fileId, picture, mediaUrl, endTime and both point lists from the fetched alert into
     * the caller's own object, writes it to the database and reports true; onStart from the lookup
     * is passed on unchanged.
     */
    public void updateAlert(String did, final AlertInfo alertInfo, final ResultCallback<Boolean> callback) {
        updateVideoUrl(did, alertInfo, new ResultCallback<AlertInfo>() {
            @Override
            public void onSuccess(AlertInfo alert) {
                if (alert != null) {
                    alertInfo.fileId = alert.fileId;
                    alertInfo.xPoints = alert.xPoints;
                    alertInfo.endTime = alert.endTime;
                    alertInfo.picture = alert.picture;
                    alertInfo.yPoints = alert.yPoints;
                    alertInfo.mediaUrl = alert.mediaUrl;
                    AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onStart() {
                callback.onStart();
            }
        });
    }

    /**
     * 清除过期的本地报警数据及一周前的缓存文件
     */
    public void retireOutOfDate(Context context) {
        // Database expiry runs first; cache entries are then judged by names that
        // TimeUtil.parseDate can read as dates.
        AntsLog.d("AlertManager", "retireOutOfDate");
        AlertDbManager.getInstance().retireOutOfDate();
        String retirePath = AlertInfo.getCacheDir(context);
        File dir = new File(retirePath);
        if (dir.exists()) {
            // Despite its name this holds the current time.
            Date oneWeekBefore = new Date();
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    Date fileDate = TimeUtil.parseDate(files[i].getName());
                    // Entries whose name does not parse as a date are removed outright.
                    if (fileDate == null) {
                        FileUtils.deleteRecursively(files[i]);
                    } else if (fileDate != null && Math.abs(oneWeekBefore.getTime() - fileDate.getTime()) >= 604800000L) {
                        FileUtils.deleteRecursively(files[i]);
                    }
                }
            }
        }
    }

    /**
     * 删除媒体目录下的缓存文件
     */
    public void clearCacheFiles(Context context) {
        // Removes every entry inside the media directory and keeps the directory itself; a missing
        // or unlistable directory is left alone.
        File dir = new File(FileUtils.getMediaDir(context));
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    FileUtils.deleteRecursively(file);
                }
            }
        }
    }

    /**
     * A null or empty list reports onStart, as do network errors; onSuccess carries whether the
     * cloud accepted the deletion.
     */
    public void deleteAlerts(final String did, List<AlertInfo> infos, final ResultCallback<Boolean> callback) {
        if (infos == null || infos.size() == 0) {
            callback.onStart();
        } else {
            // remarkList keeps the remark of every passed alert, whatever its level, and is the
            // key used to delete local rows after the cloud succeeds; alerts with a level other
            // than 0 or 1 go into neither cloud list.
            final List<String> remarkList = new ArrayList<>();
            final List<AlertInfo> yiList = new ArrayList<>();
            final List<AlertInfo> miList = new ArrayList<>();
            for (AlertInfo alertInfo : infos) {
                remarkList.add(alertInfo.remark);
                if (alertInfo.level == 0) {
                    yiList.add(alertInfo);
                } else if (alertInfo.level == 1) {
                    miList.add(alertInfo);
                }
            }
            // In mode 2 the level-0 batch is sent first and the level-1 batch only from its
            // success callback, so local rows are removed only when every sent batch reports true.
            if (HttpClientFactory.getMode() == 2) {
                if (yiList.size() > 0) {
                    HttpClientFactory.getClient(false).deleteAlerts(did, yiList, new CloudCallback<Boolean>() {
                        @Override
                        public void onSuccess(int errCode, final Boolean yiResult) {
                            if (miList.size() > 0) {
                                HttpClientFactory.getClient(true).deleteAlerts(did, miList, new CloudCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(int errCode, Boolean miResult) {
                                        // Both results must be true; a partial success leaves all
                                        // local rows in place and the caller gets false.
                                        if (yiResult && miResult) {
                                            AlertDbManager.getInstance().deleteAlertInfo(remarkList);
                                        }
                                        callback.onSuccess(yiResult && miResult);
                                    }

                                    @Override
                                    public void onError(int errCode, Bundle e) {
                                        callback.onStart();
                                    }
                                });
                            } else {
                                if (yiResult) {
                                    AlertDbManager.getInstance().deleteAlertInfo(remarkList);
                                }
                                callback.onSuccess(yiResult);
                            }
                        }

                        @Override
                        public void onError(int errCode, Bundle e) {
                            callback.onStart();
                        }
                    });
                } else {
                    if (miList.size() > 0) {
                        HttpClientFactory.getClient(true).deleteAlerts(did, miList, new CloudCallback<Boolean>() {
                            @Override
                            public void onSuccess(int errCode, Boolean miResult) {
                                if (miResult) {
                                    AlertDbManager.getInstance().deleteAlertInfo(remarkList);
                                }
                                callback.onSuccess(miResult);
                            }

                            @Override
                            public void onError(int errCode, Bundle e) {
                                callback.onStart();
                            }
                        });
                    } else {
                        // No alert had level 0 or 1, so nothing is sent and success is reported
                        // without touching the database.
                        callback.onSuccess(true);
                    }
                }
            } else {
                // Outside mode 2 only the level-0 batch is sent, and its success removes local
                // rows keyed by remarkList.
                if (yiList.size() > 0) {
                    HttpClientFactory.getClient(false).deleteAlerts(did, yiList, new CloudCallback<Boolean>() {
                        @Override
                        public void onSuccess(int errCode, Boolean success) {
                            if (success) {
                                AlertDbManager.getInstance().deleteAlertInfo(remarkList);
                            }
                            callback.onSuccess(success);

                        }

                        @Override
                        public void onError(int errCode, Bundle e) {
                            callback.onStart();
                        }
                    });
                } else {
                    // No level-0 alerts: success is reported without a cloud call or local
                    // deletion.
                    callback.onSuccess(true);
                }
            }

        }
    }

    /**
     * Clears each existing source's last alert time and every local alert, while the singleton
     * itself stays cached.
     */
    public void release() {
        if (yiSource != null) {
            yiSource.resetLastAlertTime();
        }
        if (miSource != null) {
            miSource.resetLastAlertTime();
        }
        AlertDbManager.getInstance().removeAllAlertInfo();
    }

    /**
     * Returns whatever AlertDbManager.getAlertDays gives for the devices and types, after the same
     * defaults as getAlertIds.
     */
    public List<String> getAlertDays(List<String> dids, List<Integer> typeList) {
        return getAlertIds(dids, typeList);
    }

    /**
     * Alias of loadAlertsInRange.
     */
    public void queryAlerts(String did, boolean mi, long start, long end, ResultCallback<List<AlertInfo>> callback) {
        loadAlertsInRange(did, mi, start, end, callback);
    }

    // 未指定设备时取全部可用设备，类型含 -1 时取全部报警类型
    public List<String> getAlertIds(List<String> dids, List<Integer> typeList) {
        // Null or empty dids fall back to the devices getAvailableDeviceIds accepts. A -1 type
        // entry is replaced by the full list 1 to 16, so any other entries beside it stop
        // mattering; a null typeList is passed on unchanged.
        List<String> alertDidList = dids;
        if (alertDidList == null || alertDidList.size() == 0) {
            alertDidList = getAvailableDeviceIds();
        }
        if (typeList != null && typeList.contains(-1)) {
            typeList = getAllAlertTypes();
        }
        return AlertDbManager.getInstance().getAlertDays(alertDidList, typeList);
    }

    /**
     * Two-way comparison by isSameAs: local level-1 rows of the window with no cloud match are
     * deleted by remark, and cloud entries with no local match are added. Returns true when
     * anything changed. Example: local {A, B} against cloud {B, C} deletes A, adds C and returns
     * true; equal sets return false. The nested loops cost local count times cloud count.
     */
    private boolean syncMiAlertToDb(long start, long end, List<AlertInfo> tempList) {
        AntsLog.d("AlertManager", "syncMiAlertToDb, start:" + TimeUtil.formatToNormalStyle(start)
                + ", end:" + TimeUtil.formatToNormalStyle(end) + ", result:" + tempList.size());
        // This local read also passes the first row's timestamp to the mi source.
        List<AlertInfo> oldList = queryLocalAlerts(1, "", null, start, end, -1, -1);
        if (oldList != null) {
            List<String> cloudNeedUpdateList = new ArrayList<>();
            List<AlertInfo> needAddList = new ArrayList<>();
            for (AlertInfo info : oldList) {
                boolean isFound = false;
                for (AlertInfo newInfo : tempList) {
                    if (info.isSameAs(newInfo)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    cloudNeedUpdateList.add(info.remark);
                }
            }
            for (AlertInfo newInfo : tempList) {
                boolean isFound = false;
                for (AlertInfo info : oldList) {
                    if (newInfo.isSameAs(info)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    needAddList.add(newInfo);
                }
            }
            AntsLog.d("AlertManager", "syncMiAlertToDb, old size:" + oldList.size()
                    + ", new size:" + tempList.size() + ", needDelete size:" + cloudNeedUpdateList.size()
                    + ", needAdd size:" + needAddList.size());
            if (cloudNeedUpdateList.size() > 0 || needAddList.size() > 0) {
                if (cloudNeedUpdateList.size() > 0) {
                    AlertDbManager.getInstance().deleteAlertInfo(cloudNeedUpdateList);
                }
                if (needAddList.size() > 0) {
                    AlertDbManager.getInstance().addAlertInfoList(needAddList);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Here tempList holds alerts the cloud reports as deleted, so matching local rows are removed
     * rather than kept. Example: local {A, B} against deleted {B} removes B and returns true; no
     * overlap returns false and leaves the database alone.
     */
    private boolean syncYiAlertToDb(long start, long end, List<AlertInfo> tempList) {
        AntsLog.d("AlertManager", "syncYiAlertToDb, start:" + TimeUtil.formatToNormalStyle(start)
                + ", end:" + TimeUtil.formatToNormalStyle(end) + ", result:" + tempList.size());
        List<AlertInfo> oldList = queryLocalAlerts(0, "", null, start, end, -1, -1);
        if (oldList != null) {
            List<String> cloudNeedUpdateList = new ArrayList<>();
            for (AlertInfo info : oldList) {
                boolean isFound = false;
                for (AlertInfo newInfo : tempList) {
                    if (info.isSameAs(newInfo)) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    cloudNeedUpdateList.add(info.remark);
                }
            }
            AntsLog.d("AlertManager", "syncYiAlertToDb, old size:" + oldList.size()
                    + ", new size:" + tempList.size() + ", needDelete size:" + cloudNeedUpdateList.size());
            if (cloudNeedUpdateList.size() > 0) {
                AlertDbManager.getInstance().deleteAlertInfo(cloudNeedUpdateList);
                return true;
            }
        }
        return false;
    }

    private List<AlertInfo> queryLocalAlerts(int type, String err_url, List<Integer> typeList, long start, long end, int startId, int endId) {
        return queryLocalAlerts(type, err_url, typeList, start, end, startId, endId, false);
    }

    /**
     * Type 0 or 1 reads one level and any other value reads both, always limited to
     * getAvailableDeviceIds. The first row returned, or for a mixed read the first row of each
     * level, has its timestamp passed to that level's source, so every local read updates the
     * sources' last alert time.
     */
    private List<AlertInfo> queryLocalAlerts(int type, String err_url, List<Integer> typeList, long start, long end, int startId, int endId, boolean needDeleted) {
        // -1 widens the filter to every type 1 to 16.
        if (typeList != null && typeList.contains(-1)) {
            typeList = getAllAlertTypes();
        }
        List<AlertInfo> result = AlertDbManager.getInstance().getAlertInfo(type, err_url, typeList, start, end, startId, endId, needDeleted, getAvailableDeviceIds());
        if (result != null && result.size() > 0) {
            if (type == 0) {
                yiSource.updateLastAlertTime(result.get(0).timestamp);
            } else if (type == 1) {
                if (miSource != null) {
                    miSource.updateLastAlertTime(result.get(0).timestamp);
                }
            } else {
                AlertInfo info = findAlertByType(result, 0);
                if (info != null) {
                    yiSource.updateLastAlertTime(info.timestamp);
                }
                if (miSource != null) {
                    info = findAlertByType(result, 1);
                    if (info != null) {
                        miSource.updateLastAlertTime(info.timestamp);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first entry of the given level in list order, or null when there is none.
     */
    private AlertInfo findAlertByType(List<AlertInfo> list, int level) {
        for (AlertInfo info : list) {
            if (info.level == level) {
                return info;
            }
        }
        return null;
    }

    /**
     * A device qualifies when it is a favorite or its function is available, and is dropped
     * whenever isModelMj1 is true, favorite or not.
     */
    private List<String> getAvailableDeviceIds() {
        List<String> result = new ArrayList<>();
        for (DeviceInfo info : DevicesManager.getInstance().getDevices()) {
            boolean going = false;
            if (info.favorite) {
                going = true;
            } else {
                if (info.isFunctionAvailable()) {
                    going = true;
                }
            }
            if (!going || info.isModelMj1()) {
                continue;
            }
            result.add(info.did);
        }
        return result;
    }

    /**
     * Sixteen codes, 1 through 16, in ascending order; any -1 type filter is expanded to this
     * list.
     */
    private List<Integer> getAllAlertTypes() {
        List<Integer> typeList = new ArrayList<>();
        typeList.add(1);
        typeList.add(2);
        typeList.add(3);
        typeList.add(4);
        typeList.add(5);
        typeList.add(6);
        typeList.add(7);
        typeList.add(8);
        typeList.add(9);
        typeList.add(10);
        typeList.add(11);
        typeList.add(12);
        typeList.add(13);
        typeList.add(14);
        typeList.add(15);
        typeList.add(16);
        return typeList;
    }
}
