/*
 * Fetches time-lapse records from the cloud list API page by page and hands the collected list to
 * callers. loadFromServer queues the callback and, when no fetch is running, starts a chain in
 * loadFromServerToCache. That chain keeps narrowing the time window until the server returns an
 * empty page, then stores the batch through TimelapsedDbManager and gives the same list to every
 * queued callback. Calls that arrive while a fetch runs only join the queue. loadFromServerOnce is
 * a separate, queue-free fetch for one uid that keeps paging while pages come back full.
 */
package com.dorvania.yicamera.ads;

import android.os.Bundle;

import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class TimelapsedSyncFromServer {
    private String tag = "TimelapsedSyncFromServer";
    /**
     * Guards callbacks, syncState and pendingVideoIds as they pass between callers and the network
     * callbacks.
     */
    private final Object lock = new Object();
    /**
     * Lower bound in seconds. A new run starts one second after it, so a record stamped exactly at
     * this time is not fetched again.
     */
    private long latestSyncTime = TimelapsedPhotography.getDefaultStartTime() / 1000;
    private long syncStart;
    private long syncEnd;
    private int syncState = 0;//0:idle, 1:running, -1:error
    /**
     * Collects every page of the current run. It is cleared only after a successful run, so pages
     * fetched before an error are kept for the retry.
     */
    private List<TimelapsedPhotography> pendingVideoIds = new ArrayList<>();
    private List<ResultCallback<List<TimelapsedPhotography>>> callbacks = new ArrayList<>();

    public void loadFromServer(ResultCallback<List<TimelapsedPhotography>> callback) {
        synchronized (lock) {
            callbacks.add(callback);
            // After an error the same syncStart and the already narrowed syncEnd are reused, so
            // the retry continues the interrupted window instead of opening a new one.
            if (syncState == -1) {
                syncState = 1;
                loadFromServerToCache();
            } else if (syncState == 0) {
                syncState = 1;
                syncStart = latestSyncTime + 1;
                syncEnd = System.currentTimeMillis() / 1000;
                loadFromServerToCache();
            }
        }
    }

    /**
     * Only moves forward: with 100 stored, passing 90 leaves 100 while passing 120 sets 120.
     */
    public void setLatestSyncTime(long latestSyncTime) {
        if (this.latestSyncTime < latestSyncTime) {
            this.latestSyncTime = latestSyncTime;
        }
    }

    private void loadFromServerToCache() {
        AntsLog.d(tag, "loadFromServerToCache, start:" + TimeUtil.formatToNormalStyle(syncStart * 1000) + ", end:" + TimeUtil.formatToNormalStyle(syncEnd * 1000));

        CloudApi.getTimelapseList("", syncStart, syncEnd, "4,5", 0, 100, new CloudCallback<List<TimelapsedPhotography>>() {
            @Override
            public void onSuccess(int resultCode, List<TimelapsedPhotography> videos) {
                if (videos.size() > 0) {
                    pendingVideoIds.addAll(videos);
                    // The next request ends one second before the last item's createTime, so each
                    // round asks for an earlier range; for example, a last item at 5000 sets
                    // syncEnd to 4999.
                    syncEnd = videos.get(videos.size() - 1).createTime - 1;
                    loadFromServerToCache();
                } else {
                    AntsLog.d(tag, "loadFromServerToCache, delta increase:"
                            + pendingVideoIds.size() + ", valid delta increase:" + pendingVideoIds.size());
                    // An empty page ends the run, and the whole batch is written in one insertAll
                    // call.
                    if (pendingVideoIds.size() > 0) {
                        TimelapsedDbManager.getInstance().insertAll(pendingVideoIds);
                    }

                    List<ResultCallback<List<TimelapsedPhotography>>> waiting;
                    List<TimelapsedPhotography> result;
                    // Copies are taken under the lock so the callbacks run outside it. Because the
                    // state is already back to 0, a loadFromServer call made from inside a
                    // callback starts a fresh run.
                    synchronized (lock) {
                        waiting = new ArrayList<>(callbacks);
                        result = new ArrayList<>(pendingVideoIds);
                        callbacks.clear();
                        syncState = 0;
                        pendingVideoIds.clear();
                    }
                    for (ResultCallback<List<TimelapsedPhotography>> callback : waiting) {
                        callback.onSuccess(result);
                    }
                }
            }

            @Override
            public void onError(int resultCode, Bundle responseBean) {
                List<ResultCallback<List<TimelapsedPhotography>>> callbacks = new ArrayList<>();
                synchronized (lock) {
                    callbacks.addAll(TimelapsedSyncFromServer.this.callbacks);
                    TimelapsedSyncFromServer.this.callbacks.clear();
                    // -1 makes the next loadFromServer resume this window. The waiting callbacks
                    // receive onStart here, not onSuccess.
                    syncState = -1;
                }

                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).onStart();
                }
            }
        });
    }

    public void loadFromServerOnce(final String uid,
                                   final long start,
                                   final long end,
                                   List<TimelapsedPhotography> videos,
                                   final CloudCallback<List<TimelapsedPhotography>> callback) {
        // A null list starts a new one. A given list is appended to in place and is the same
        // object later passed to onSuccess.
        final List<TimelapsedPhotography> photographs = videos == null ? new ArrayList<TimelapsedPhotography>() : videos;

        CloudApi.getTimelapseList(uid, start, end, "4,5", 0, 100, new CloudCallback<List<TimelapsedPhotography>>() {
            @Override
            public void onSuccess(int resultCode, List<TimelapsedPhotography> data) {
                photographs.addAll(data);
                //如果返回100条, b不确定是否还有, 继续向后端请求
                if (data.size() == 100) {
                    // Continues from one second before the hundredth item's createTime, keeping
                    // the same start and the growing list.
                    long newEnd = data.get(99).createTime - 1;
                    loadFromServerOnce(uid, start, newEnd, photographs, callback);
                } else {
                    AntsLog.d(tag, "loadFromServerOnce, increase:" + photographs.size() + ", valid increase:" + photographs.size());

                    // Success is always reported with code 20000 and the whole accumulated list.
                    callback.onSuccess(20000, photographs);
                }
            }

            @Override
            public void onError(int resultCode, Bundle responseBean) {
                // Any failed page reports -10002 with null, so pages gathered earlier in the chain
                // are not delivered.
                callback.onError(-10002, null);
            }
        });
    }

}
