/*
 * Builds a time-ordered list of cloud images for one device from two sources: image records synced
 * from the cloud into the local database through CloudImageDbManager, and alert records from
 * AlertManager converted into CachedImage objects. loadCloudImages is the entry point. For devices
 * whose DeviceInfo reports isImageIndex it starts both loads and lets notifySyncResult merge them
 * once both have reported; for other devices it returns the converted alerts alone. The server
 * sync walks forward one day per request and stores each batch, then reads the requested page from
 * the database and refreshes it if its entries have expired. Times travel in seconds between
 * methods and are multiplied by 1000 where they reach the database or the alert query.
 */
package com.dorvania.yicamera.ads;

import android.text.TextUtils;
import android.util.Pair;

import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.CachedImage;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.dialog.LoadCallback;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudImageManager {
    private static CloudImageManager instance;

    public static CloudImageManager getInstance() {
        if (instance == null) {
            instance = new CloudImageManager();
        }
        return instance;
    }

    public List<String> getImageDays(String uid) {
        return CloudImageDbManager.getInstance().getImageDays(uid);
    }

    /**
     * Reads the newest stored create_time for the device in milliseconds, using no time filter,
     * descending order and a one-row page. Returns -1 when nothing is stored for the device.
     */
    private long getLatestTimeFromDb(String device) {
        List<CachedImage> cloudImageInfoList = CloudImageDbManager.getInstance().queryCloudImageList(device, 0, 0, 0, 1, false);
        if (cloudImageInfoList != null && !cloudImageInfoList.isEmpty()) {
            return cloudImageInfoList.get(0).time;
        } else {
            return -1;
        }
    }

    public boolean removeAllCloudImages() {
        return CloudImageDbManager.getInstance().removeAllCloudImages();
    }

    /**
     * startTime and endTime are in seconds, and startIndex and endIndex form the page as in
     * queryCloudImageList. An empty deviceUid or a start after the end calls onStart at once and
     * loads nothing. Otherwise callback receives onSuccess with the list, or onStart when neither
     * source delivered data.
     */
    public void loadCloudImages(final String deviceUid, final String uid, final String accessToken, final long startTime, final long endTime, final int startIndex, final int endIndex, final int latestDay, final boolean isStartTimeBigger, final ResultCallback<List<CachedImage>> callback) {
        if (TextUtils.isEmpty(deviceUid) || startTime > endTime) {
            callback.onStart();
            return;
        }
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(deviceUid);
        if (deviceInfo != null && deviceInfo.isImageIndex()) {
            // Turns the newest stored time into the first second after it; for example, 5,000,500
            // ms gives 5000 + 1 = 5001. With an empty table, -1 / 1000 is 0 in integer division,
            // so the value is 1 and the latestDay bound below wins.
            long latestTimeInSecond = getLatestTimeFromDb(deviceUid) / 1000 + 1;
            // Passed to every fetch as the server time: the current time plus one day, in seconds.
            final long endTimeInSecond = System.currentTimeMillis() / 1000 + 86400;
            long startTimeInSecondFromNow = TimeUtil.getCurrentTime() / 1000 - latestDay * 86400L;
            AntsLog.d("CloudImageManager", "earlyTime:" + startTimeInSecondFromNow + ",latestTimeFromDB:" + latestTimeInSecond + ",startTime:" + startTime + ",endTime:" + endTime);
            // The later of the two bounds is kept, so rows already stored are not fetched again
            // and the sync never reaches back more than latestDay days.
            startTimeInSecondFromNow = startTimeInSecondFromNow > latestTimeInSecond ? startTimeInSecondFromNow : latestTimeInSecond;
            // Shared by the four callbacks below. Slot 0 tracks the server/database side and slot
            // 1 the alert side; 0 means no report yet, 1 means onStart and 2 means onSuccess. Each
            // side appends its results to its own list.
            final int[] isSynced = {0, 0};
            final List<CachedImage> cipherImages = new ArrayList<>();
            final List<CachedImage> basicImages = new ArrayList<>();
            // The first request covers one day starting at the bound chosen above.
            // loadFromServerToDb then advances day by day on its own.
            loadFromServerToDb(deviceUid, accessToken, startTime, endTime, startTimeInSecondFromNow, startTimeInSecondFromNow + 86400, startIndex, endIndex, endTimeInSecond, isStartTimeBigger, new ResultCallback<List<CachedImage>>() {
                @Override
                public void onSuccess(List<CachedImage> cloudImageInfoList) {
                    AntsLog.d("CloudImageManager", "handleCloudImageInfo loadFromServerToDb size:" + cloudImageInfoList.size());
                    isSynced[0] = 2;
                    cipherImages.addAll(cloudImageInfoList);
                    notifySyncResult(isSynced[0], isSynced[1], isStartTimeBigger, cipherImages, basicImages, callback);
                }

                @Override
                public void onStart() {
                    isSynced[0] = 1;
                    notifySyncResult(isSynced[0], isSynced[1], isStartTimeBigger, cipherImages, basicImages, callback);
                }

            });
            // The alert query for image-index devices leaves out types 3 and 4 (see
            // getAlertTypes).
            List<Integer> types = getAlertTypes(true);
            loadAlertInfo(deviceUid, startTime, endTime, startIndex, endIndex, types, isStartTimeBigger, new ResultCallback<List<CachedImage>>() {
                @Override
                public void onSuccess(List<CachedImage> cloudImages) {
                    AntsLog.d("CloudImageManager", "handleCloudImageInfo loadAlertInfo size:" + cloudImages.size());
                    isSynced[1] = 2;
                    basicImages.addAll(cloudImages);
                    notifySyncResult(isSynced[0], isSynced[1], isStartTimeBigger, cipherImages, basicImages, callback);
                }

                @Override
                public void onStart() {
                    isSynced[1] = 1;
                    notifySyncResult(isSynced[0], isSynced[1], isStartTimeBigger, cipherImages, basicImages, callback);
                }
            });
        } else {
            // Without an image index, the alerts alone answer the request with the full type list,
            // and the caller's callback receives them directly.
            List<Integer> types = getAlertTypes(false);
            loadAlertInfo(deviceUid, startTime, endTime, startIndex, endIndex, types, isStartTimeBigger, callback);
        }
    }

    /**
     * Called from each callback but does nothing until both slots are non-zero. If both are 1, no
     * side delivered data and the caller gets onStart. Otherwise a side stuck at 1 left its list
     * empty, so the other list is used as is, and only two non-empty lists are merged.
     */
    private void notifySyncResult(int isSynced1, int isSynced2, boolean isStartTimeBigger, List<CachedImage> cacheListForDB, List<CachedImage> cacheListForAlert, ResultCallback<List<CachedImage>> callback) {
        AntsLog.d("CloudImageManager", "handleCloudImageInfo isSynced1:" + isSynced1 + ",isSynced2:" + isSynced2);
        if (isSynced1 == 0 || isSynced2 == 0) {
            return;
        }
        if (isSynced1 == 1 && isSynced2 == 1) {
            callback.onStart();
        } else {
            List<CachedImage> cloudImageInfoList;
            if (cacheListForDB.isEmpty()) {
                cloudImageInfoList = cacheListForAlert;
            } else if (cacheListForAlert.isEmpty()) {
                cloudImageInfoList = cacheListForDB;
            } else {
                cloudImageInfoList = new ArrayList<>();
                // For ascending lists, the one whose first item is earlier becomes image1. For
                // example, database [10,20,30] against alerts [15,25,35]: 10 < 15, so the database
                // list leads and alert items up to 30 are added.
                if (isStartTimeBigger) {
                    long dbFirstTime = cacheListForDB.get(0).time;
                    long alertFirstTime = cacheListForAlert.get(0).time;
                    AntsLog.d("handleCloudImageInfo", "dbFirstTime:" + dbFirstTime + ",alertFirstTime:" + alertFirstTime);
                    if (dbFirstTime < alertFirstTime) {
                        mergeCloudImages(isStartTimeBigger, cacheListForDB, cacheListForAlert, cloudImageInfoList);
                    } else {
                        mergeCloudImages(isStartTimeBigger, cacheListForAlert, cacheListForDB, cloudImageInfoList);
                    }
                } else {
                    // For descending lists, the oldest items are compared, and the list whose
                    // oldest item is later becomes image1. For example, database [30,20,10]
                    // against alerts [35,25,15]: 10 is not greater than 15, so the alert list
                    // leads and the database items 30 and 20 are kept.
                    long dbEndTime = cacheListForDB.get(cacheListForDB.size() - 1).time;
                    long alertEndTime = cacheListForAlert.get(cacheListForAlert.size() - 1).time;
                    AntsLog.d("handleCloudImageInfo", "dbEndTime:" + dbEndTime + ",alertEndTime:" + alertEndTime);
                    if (dbEndTime > alertEndTime) {
                        mergeCloudImages(isStartTimeBigger, cacheListForDB, cacheListForAlert, cloudImageInfoList);
                    } else {
                        mergeCloudImages(isStartTimeBigger, cacheListForAlert, cacheListForDB, cloudImageInfoList);
                    }
                }
            }
            AntsLog.d("CloudImageManager", "handleCloudImageInfo cacheListForDB size:" + cacheListForDB.size() + ",cacheListForAlert size:" + cacheListForAlert.size() + ",cloudImageInfoList size:" + cloudImageInfoList.size());
            // The final order comes from CachedImage's own ordering, not from the order the merge
            // appended items.
            Collections.sort(cloudImageInfoList);
            callback.onSuccess(cloudImageInfoList);
        }
    }

    /**
     * Copies all of image1, then takes items of image2 in order until one falls past image1's last
     * time (later when ascending, earlier when descending). image1 must be non-empty, and image2
     * must be sorted in the same direction for the early break to be correct. For example,
     * ascending [10,20,30] with [15,25,35] gives [10,20,30,15,25], and 35 ends the loop.
     */
    private void mergeCloudImages(boolean isStartTimeBigger, List<CachedImage> image1, List<CachedImage> image2, List<CachedImage> result) {
        long image1Time = image1.get(image1.size() - 1).time;
        result.addAll(image1);
        for (CachedImage cachedImage : image2) {
            if (isStartTimeBigger) {
                if (cachedImage.time > image1Time) {
                    break;
                } else {
                    result.add(cachedImage);
                }
            } else {
                if (cachedImage.time < image1Time) {
                    break;
                } else {
                    result.add(cachedImage);
                }
            }
        }
    }

    /**
     * Fetches one window [loadStartTime, loadEndTime] in seconds per request and recurses from the
     * server callback until loadStartTime reaches endTime, then serves the requested page from the
     * database. A failed request stops the walk early and serves whatever the database already
     * holds, so both outcomes end in loadDataFromDb.
     */
    private void loadFromServerToDb(final String deviceUid, final String uid, final long startTime, final long endTime, final long loadStartTime, final long loadEndTime, final int startIndex, final int endIndex, final long serverTime, final boolean isStartTimeBigger, final ResultCallback<List<CachedImage>> callback) {
        // A start already at or past the requested end, such as when the database is up to date,
        // skips the server entirely.
        if (loadStartTime >= endTime) {
            loadDataFromDb(deviceUid, uid, startTime, endTime, startIndex, endIndex, isStartTimeBigger, callback);
            return;
        }
        CloudApi2.fetchCloudImages(deviceUid, 0, serverTime, loadStartTime, loadEndTime, uid, new CloudApi2.ResultCallback<List<CachedImage>>() {
            @Override
            public void onResult(boolean success, int errorCode, List<CachedImage> data) {
                if (success) {
                    AntsLog.d("CloudImageManager", "loadFromServerToDb success startTime:" + startTime + ",loadEndTime:" + loadEndTime + ",endTime:" + endTime + ",data size:" + data.size());
                    CloudImageDbManager.getInstance().addCloudImages(data);
                    // The next window starts where this one ended and spans 86401 seconds. For
                    // example, [1000, 87400] is followed by [87400, 173801].
                    loadFromServerToDb(deviceUid, uid, startTime, endTime, loadEndTime, loadEndTime + 86400 + 1, startIndex, endIndex, serverTime, isStartTimeBigger, callback);
                } else {
                    loadDataFromDb(deviceUid, uid, startTime, endTime, startIndex, endIndex, isStartTimeBigger, callback);
                }
            }
        });
    }

    /**
     * Converts the second-based range to milliseconds, reads the matching page and hands it on to
     * be refreshed if it has expired.
     */
    private void loadDataFromDb(String deviceUid, String uid, long startTime, long endTime, int startIndex, int endIndex, boolean isStartTimeBigger, ResultCallback<List<CachedImage>> callback) {
        long startMillionSeconds = startTime * 1000;
        long endMillionSeconds = endTime * 1000;
        List<CachedImage> cloudImageInfoList = CloudImageDbManager.getInstance().queryCloudImageList(deviceUid, startMillionSeconds, endMillionSeconds, startIndex, endIndex, isStartTimeBigger);
        updateCloudImageUrlFromServer(deviceUid, uid, cloudImageInfoList, startMillionSeconds, endMillionSeconds, startIndex, endIndex, isStartTimeBigger, callback);
    }

    /**
     * Queries AlertManager for the logged-in user's name with millisecond bounds, sends results to
     * handleAlertInfo, and passes onStart through unchanged.
     */
    private void loadAlertInfo(final String deviceUid, long startTime, long endTime, int startIndex, int endIndex, List<Integer> types, final boolean isStartTimeBigger, final ResultCallback<List<CachedImage>> callback) {
        final UserInfo user = UserManager.getInstance().getUser();
        LoadCallback<List<AlertInfo>> alertCallback = new LoadCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(List<AlertInfo> response) {
                handleAlertInfo(user.getUserName(), response, callback);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onFailure() {
            }
        };
        AlertManager.getInstance().getHeaderRefresh(user.getUserName(), deviceUid, types, startTime * 1000, endTime * 1000, startIndex, endIndex, isStartTimeBigger, alertCallback);
    }

    /**
     * A null response reports onStart, and an empty one reports an empty success. When the first
     * and last alerts are both unexpired they are converted directly. Otherwise the alerts are
     * fetched again over the span they cover, and the fresh ones are converted instead.
     */
    private void handleAlertInfo(String deviceUid, List<AlertInfo> response, ResultCallback<List<CachedImage>> callback) {
        if (response == null) {
            callback.onStart();
        } else {
            List<CachedImage> cloudImageInfoList = new ArrayList<>();
            if (response.isEmpty()) {
                callback.onSuccess(cloudImageInfoList);
            } else {
                AlertInfo firstInfo = response.get(0);
                AlertInfo lastInfo = response.get(response.size() - 1);
                // Taken from the first alert only: convertAlertInfos later drops any alert whose
                // uid differs, and the re-query is made for the visitor level read from this
                // alert.
                final String uid = firstInfo.uid;
                final boolean isVisitorAlert = firstInfo.level == 1;
                if (!firstInfo.isExpired() && !lastInfo.isExpired()) {
                    convertAlertInfos(uid, response, cloudImageInfoList);
                    callback.onSuccess(cloudImageInfoList);
                } else {
                    long endTimeInSeconds;
                    long startTimeInSeconds;
                    // The response may be ordered either way, so the timestamps are compared to
                    // find the lower bound before converting milliseconds to seconds.
                    if (lastInfo.timestamp > firstInfo.timestamp) {
                        startTimeInSeconds = firstInfo.timestamp / 1000; // 秒级
                        endTimeInSeconds = lastInfo.timestamp / 1000; // 秒级
                    } else {
                        startTimeInSeconds = lastInfo.timestamp / 1000; // 秒级
                        endTimeInSeconds = firstInfo.timestamp / 1000; // 秒级
                    }
                    AlertManager.getInstance().queryAlerts(deviceUid, isVisitorAlert, startTimeInSeconds, endTimeInSeconds, new ResultCallback<List<AlertInfo>>() {
                        @Override
                        public void onSuccess(List<AlertInfo> model) {
                            List<CachedImage> cloudImageInfoList1 = new ArrayList<>();
                            convertAlertInfos(uid, model, cloudImageInfoList1);
                            callback.onSuccess(cloudImageInfoList1);
                        }

                        @Override
                        public void onStart() {
                            callback.onStart();
                        }
                    });
                }
            }
        }
    }

    /**
     * Appends one CachedImage per alert whose uid matches, leaving other alerts out. A missing
     * first point pair gives empty strings rather than null for deviceId and extra. expireTime is
     * receivedTime converted to seconds, and size is the header id derived from the timestamp.
     * Types outside the listed pairs leave height as a new CachedImage holds it.
     */
    private void convertAlertInfos(String uid, List<AlertInfo> alertInfos, List<CachedImage> cloudImageInfoList) {
        for (AlertInfo alertInfo : alertInfos) {
            if (alertInfo.uid.equals(uid)) {
                CachedImage cloudImageInfo = new CachedImage();
                Pair<String, String> pair = alertInfo.getFirstPointPair();
                if (pair == null) {
                    cloudImageInfo.deviceId = "";
                    cloudImageInfo.extra = "";
                } else {
                    cloudImageInfo.deviceId = pair.first;
                    cloudImageInfo.extra = pair.second;
                }
                cloudImageInfo.prefix = alertInfo.uid;
                cloudImageInfo.time = alertInfo.timestamp;
                cloudImageInfo.expireTime = alertInfo.receivedTime / 1000;
                cloudImageInfo.size = TimeUtil.getHeaderId(cloudImageInfo.time);
                // map the alert type to a cloud image type
                if (alertInfo.type == 1 || alertInfo.type == 2) {
                    cloudImageInfo.height = 100;
                } else if (alertInfo.type == 3 || alertInfo.type == 4) {
                    cloudImageInfo.height = 1;
                } else if (alertInfo.type == 5 || alertInfo.type == 6) {
                    cloudImageInfo.height = 102;
                } else if (alertInfo.type == 10 || alertInfo.type == 9) {
                    cloudImageInfo.height = 101;
                } else if (alertInfo.type == 12 || alertInfo.type == 11) {
                    cloudImageInfo.height = 103;
                }
                cloudImageInfoList.add(cloudImageInfo);
            }
        }
    }

    /**
     * startTime and endTime here are already in milliseconds. Only the first and last images are
     * checked for expiry. On expiry, the span they cover is fetched again and existing rows are
     * rewritten through updateCloudImages, which inserts nothing new. The same page is then read
     * again. A failed fetch returns the stale list unchanged.
     */
    private void updateCloudImageUrlFromServer(final String deviceUid, final String uid, List<CachedImage> cloudImageInfoList, final long startTime, final long endTime, final int startIndex, final int endIndex, final boolean isStartTimeBigger, final ResultCallback<List<CachedImage>> callback) {
        if (cloudImageInfoList.isEmpty()) {
            AntsLog.d("CloudImageManager", "loadDataFromDb cloudImageInfoList isEmpty");
            callback.onSuccess(cloudImageInfoList);
        } else {
            CachedImage firstImage = cloudImageInfoList.get(0);
            CachedImage lastImage = cloudImageInfoList.get(cloudImageInfoList.size() - 1);
            if (firstImage.isExpired() || lastImage.isExpired()) {
                AntsLog.d("CloudImageManager", "updateCloudImageUrlFromServer lastInfo isExpire");
                long updateStartTime, updateEndTime;
                if (lastImage.time > firstImage.time) {
                    updateStartTime = firstImage.time;
                    updateEndTime = lastImage.time;
                } else {
                    updateStartTime = lastImage.time;
                    updateEndTime = firstImage.time;
                }
                // Milliseconds to seconds, with one extra day at the end. For example, 5,000,000
                // and 9,000,000 ms give a request from 5000 to 95400 seconds.
                updateStartTime /= 1000;
                updateEndTime /= 1000;
                updateEndTime += 86400;
                long currentTimeInSeconds = System.currentTimeMillis() / 1000 + 86400;
                AntsLog.d("CloudImageManager", "updateStartTime:" + updateStartTime + ",updateEndTime:" + updateEndTime);
                CloudApi2.fetchCloudImages(deviceUid, 0, currentTimeInSeconds, updateStartTime, updateEndTime, uid, new CloudApi2.ResultCallback<List<CachedImage>>() {
                    @Override
                    public void onResult(boolean success, int errorCode, List<CachedImage> data) {
                        if (success) {
                            CloudImageDbManager.getInstance().updateCloudImages(data);
                            List<CachedImage> cloudImageInfoList1 = CloudImageDbManager.getInstance().queryCloudImageList(deviceUid, startTime, endTime, startIndex, endIndex, isStartTimeBigger);
                            callback.onSuccess(cloudImageInfoList1);
                        } else {
                            callback.onSuccess(cloudImageInfoList);
                        }
                    }
                });
            } else {
                callback.onSuccess(cloudImageInfoList);
            }
        }
    }

    /**
     * Returns a new list of alert types 1, 2, 5, 6, 9, 10, 11 and 12, plus 3 and 4 when isFiltered
     * is false. loadCloudImages passes true only for image-index devices.
     */
    public List<Integer> getAlertTypes(boolean isFiltered) {
        List<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(2);
        if (!isFiltered) {
            types.add(3);
            types.add(4);
        }
        types.add(5);
        types.add(6);
        types.add(9);
        types.add(10);
        types.add(11);
        types.add(12);
        return types;
    }
}
