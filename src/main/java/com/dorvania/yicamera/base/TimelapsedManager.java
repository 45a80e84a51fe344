/*
 * Serves time-lapse photo records for the list screens, reading them from a local database and
 * topping that database up from the server. refreshHeader may first pull new records from the
 * server when the requested range reaches past now, then hands off to refreshFooter. refreshFooter
 * delivers the database rows at once and, on a first entry at the top of the list, asks the server
 * for that exact range and reconciles it into the database through syncTimelapsedToDb.
 * queryTimelapsed is the one database read path, and it also feeds the first row's creation time
 * to the sync helper.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.ads.TimelapsedDbManager;
import com.dorvania.yicamera.ads.TimelapsedSyncFromServer;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.dialog.LoadCallback;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimelapsedManager {
    /**
     * Created once in the constructor and shared by every load; queryTimelapsed updates its latest
     * sync time.
     */
    private TimelapsedSyncFromServer cloudApi = null;

    private static TimelapsedManager instance;
    public static TimelapsedManager getInstance() {
        if (instance == null) {
            instance = new TimelapsedManager();
        }
        return instance;
    }

    private TimelapsedManager() {
        cloudApi = new TimelapsedSyncFromServer();
        // Primes the sync helper at construction: an empty uid widens the query to all valid
        // devices, and any row returned sets the latest sync time on cloudApi before the first
        // real load.
        queryTimelapsed("", 0, 0, 0, 1);
    }

    //获取头部数据，从服务器刷新
    public void refreshHeader(final String uid, final long startMillionSeconds, final long endMillionSeconds, final int start, final int end, final LoadCallback<List<TimelapsedPhotography>> callback) {
        AntsLog.d("TimelapsedManager", "getHeaderRefresh, start:" + start + ", end:" + end + ", startMillionSeconds:" + TimeUtil.formatToNormalStyle(startMillionSeconds) + ", endMillionSeconds:" + TimeUtil.formatToNormalStyle(endMillionSeconds));
        // A range that ends in the future may hold records not yet pulled, so the server load runs
        // first. If the user has no platform device, the footer load runs straight away.
        if (System.currentTimeMillis() < endMillionSeconds) {
            if (DevicesManager.getInstance().hasPlatformDevice()) {
                cloudApi.loadFromServer(new ResultCallback<List<TimelapsedPhotography>>() {
                    @Override
                    public void onSuccess(List<TimelapsedPhotography> photos) {
                        // The server list is not used here; refreshFooter reads the refreshed
                        // database, and isFirstEnter true lets it also run the ranged sync.
                        refreshFooter(true, uid, startMillionSeconds, endMillionSeconds, start, end, callback);
                    }

                    @Override
                    public void onStart() {
                        callback.onStart();
                    }
                });
            } else {
                refreshFooter(true, uid, startMillionSeconds, endMillionSeconds, start, end, callback);
            }
        } else {
            refreshFooter(true, uid, startMillionSeconds, endMillionSeconds, start, end, callback);
        }
    }

    //获取尾部数据，先从数据库中取
    public void refreshFooter(final boolean isFirstEnter, final String uid, final long startTime, final long endTime, final int start, final int end, final LoadCallback<List<TimelapsedPhotography>> callback) {
        AntsLog.d("TimelapsedManager", "getFooterRefresh, start:" + start + ", end:" + end + ", startMillionSeconds:" + TimeUtil.formatToNormalStyle(startTime) + ", endMillionSeconds:" + TimeUtil.formatToNormalStyle(endTime));
        // queryTimelapsed turns the millisecond bounds into seconds for the database, e.g. 90,000
        // ms becomes 90 s.
        List<TimelapsedPhotography> result = queryTimelapsed(uid, startTime, endTime, start, end);
        if (result == null) {
            result = new ArrayList<>();
        }
        // The caller always gets the database rows first, possibly an empty list, before any
        // server reconciliation starts.
        callback.onSuccess(result);
        // The ranged server sync runs only on a first entry whose start is 0 or -1 and whose two
        // bounds are both at or after the default start time; other pages get the database rows
        // alone.
        if (isFirstEnter && (start == 0 || start == -1) && (startTime >= TimelapsedPhotography.getDefaultStartTime()) && (endTime >= TimelapsedPhotography.getDefaultStartTime())) {
            if (DevicesManager.getInstance().hasPlatformDevice()) {
                cloudApi.loadFromServerOnce(uid, startTime / 1000, endTime / 1000, null, new CloudCallback<List<TimelapsedPhotography>>() {
                    @Override
                    public void onSuccess(int resultCode, List<TimelapsedPhotography> result) {
                        // syncTimelapsedToDb returns true only when it deleted or inserted rows;
                        // that case is reported through onFailure, and nothing is called when the
                        // database was left unchanged.
                        if (syncTimelapsedToDb(uid, startTime, endTime, result)) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onError(int resultCode, Bundle result) {
                        // Server errors are reported to the caller through onStart.
                        callback.onStart();
                    }
                });
            }
        }
    }

    //清除过期的缩时摄影
    public void retireOutOfDate(Context context) {
        AntsLog.d("TimelapsedManager", "retireOutOfDate");
        // Database rows are retired first; then each entry in the save directory is judged by its
        // name parsed as a date.
        TimelapsedDbManager.getInstance().retireOutOfDate();
        String dirName = TimelapsedPhotography.getSaveDir(context);
        File file = new File(dirName);
        if (file.exists()) {
            Date now = new Date();
            File files[] = file.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    Date timeDate = TimeUtil.parseDate(files[i].getName());
                    if (timeDate == null) {
                        // An entry whose name does not parse as a date is deleted.
                        FileUtils.deleteRecursively(files[i]);
                    } else if (timeDate != null) {
                        // abs makes future-dated entries count too: one dated 11 days ahead is
                        // deleted just like one 11 days old, since 864,000,000 ms is 10 × 24 ×
                        // 3600 × 1000.
                        long sub = Math.abs(now.getTime() - timeDate.getTime());
                        if (sub >= 864000000L) {//超过10天
                            FileUtils.deleteRecursively(files[i]);
                        }
                    }
                }
            }
        }
    }

    //删除缩时摄影
    public void deleteTimelapses(final List<TimelapsedPhotography> photos, final ResultCallback<Boolean> callback) {
        // A null or empty list makes no network call and answers through onStart.
        if (photos == null || photos.size() == 0) {
            callback.onStart();
        } else {
            // Ids are joined with commas, e.g. ids 3 and 7 give "3,7"; the list is non-empty here,
            // so there is always a trailing comma to drop.
            StringBuilder sb = new StringBuilder();
            for (TimelapsedPhotography tp : photos) {
                sb.append(tp.id).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            if (sb.length() > 0) {
                CloudApi.removeItem(sb.toString(), new CloudCallback<Boolean>() {
                    @Override
                    public void onSuccess(int resultCode, Boolean result) {//成功回调
                        if (result) {//若在线删除成功，则删除本地记录
                            TimelapsedDbManager.getInstance().deleteAll(photos);
                        }
                        // The server result is forwarded even when false, in which case the local
                        // rows stay.
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(int resultCode, Bundle result) {
                        callback.onStart();
                    }
                });
            }
        }
    }

    //查询各个设备的缩时摄影记录
    public List<String> queryDevicesTimelapse(List<String> nowDevices) {
        // A null or empty device list falls back to every favorite device that supports
        // time-lapse.
        if (nowDevices == null || nowDevices.size() == 0) {
            nowDevices = getValidDeviceIds();
        }
        return TimelapsedDbManager.getInstance().getAlertDays(nowDevices);
    }

    /**
     * Reconciles one range: stored rows are read unpaged (-1, -1); a stored row whose id is in the
     * server list has its data copied into that server object, and a stored row missing from the
     * server list is deleted. Every server object is then inserted, matched ones included.
     * Example: 3 stored rows, server returns 2 with one match, so 2 rows are deleted, 2 inserted
     * and the method returns true; it returns false when the read gives null or both lists are
     * empty.
     */
    private boolean syncTimelapsedToDb(String uid, long startTime, long endTime, List<TimelapsedPhotography> list) {
        // list must not be null, since its size is read before any check.
        AntsLog.d("TimelapsedManager", "syncTimelapsedToDb, start:" + TimeUtil.formatToNormalStyle(startTime) + ", end:" + TimeUtil.formatToNormalStyle(endTime) + ", result:" + list.size());
        List<TimelapsedPhotography> oldPhotos = queryTimelapsed(uid, startTime, endTime, -1, -1);
        if (oldPhotos != null) {
            List<TimelapsedPhotography> newPhotos = new ArrayList<>();
            List<TimelapsedPhotography> needDeletePhotos = new ArrayList<>();
            List<TimelapsedPhotography> syncPhotos = new ArrayList<>();
            if (list.size() > 0)
                newPhotos.addAll(list);
            for (TimelapsedPhotography oldPhoto : oldPhotos) {
                boolean isContains = false;
                for (TimelapsedPhotography file : newPhotos) {
                    if (oldPhoto.isSameId(file)) {
                        // copyFrom moves data from the stored row into the server object before
                        // that object is inserted.
                        file.copyFrom(oldPhoto);
                        syncPhotos.add(file);
                        isContains = true;
                        break;
                    }
                }
                if (!isContains) {
                    needDeletePhotos.add(oldPhoto);
                }
            }
            // needAdd logs the full server list size, the same figure as newSize.
            AntsLog.d("TimelapsedManager", " syncToDb:  newSize: " + newPhotos.size() + " needDelete: " + needDeletePhotos.size() + " needAdd: " + newPhotos.size() + " existedSize: " + syncPhotos.size());
            if (needDeletePhotos.size() > 0 || newPhotos.size() > 0) {
                TimelapsedDbManager.getInstance().deleteAll(needDeletePhotos);
                TimelapsedDbManager.getInstance().insertAll(newPhotos);
                return true;
            }
            return false;
        }
        return false;
    }

    private List<TimelapsedPhotography> queryTimelapsed(String uid, long startMillionSeconds, long endMillionSeconds, int start, int end) {
        List<String> nowDevices;
        // A null or empty uid queries every valid device; otherwise only that one device.
        if (TextUtils.isEmpty(uid)) {
            nowDevices = getValidDeviceIds();
        } else {
            nowDevices = new ArrayList<>();
            nowDevices.add(uid);
        }
        List<TimelapsedPhotography> photos = TimelapsedDbManager.getInstance().queryPhotographs(startMillionSeconds / 1000, endMillionSeconds / 1000, start, end, nowDevices);
        if (photos != null && photos.size() > 0) {
            // The first row's createTime becomes the sync helper's latest sync time on every
            // non-empty query, paged ones included.
            cloudApi.setLatestSyncTime(photos.get(0).createTime);
        }
        return photos;
    }

    public List<String> getValidDeviceIds() {
        List<String> authorizedDeviceList = new ArrayList<String>();
        for (DeviceInfo device : DevicesManager.getInstance().getDevices()) {
            // A device counts only when it is both marked favorite and able to record time-lapse.
            if (device.favorite && device.isLapseVideo()) {//设备支持缩时摄影
                authorizedDeviceList.add(device.did);
            }
        }
        return authorizedDeviceList;
    }
}
