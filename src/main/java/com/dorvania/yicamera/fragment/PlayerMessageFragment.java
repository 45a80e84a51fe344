/*
 * Shows one camera's alert messages in a list with pinned day headers, loading one day of alerts
 * per request. loadDays fetches the day keys and points dayPosition at the last key. Each
 * loadAlerts call then fetches the day at dayPosition, merges it with what is already loaded,
 * regroups everything into Sections with groupByDay, and decrements dayPosition. Scrolling to the
 * end, dragging a header or tapping near a header can trigger the next load. ListViewAdapter
 * renders the shared sections field directly. Item taps route by alert type to a playback seek, a
 * cloud video screen or a clip download, and onResume drops an alert that was deleted in the
 * player.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.CameraPlayerActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.activity.cloud.CloudVideoActivity;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.dorvania.yicamera.adapter.SectionedBaseAdapter;
import com.dorvania.yicamera.ads.AlertDbManager;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.LoadCallback;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.task.ImageLoader;
import com.dorvania.yicamera.task.VideoDownloadTask;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.PinnedHeaderListView;
import com.syvolin.log.AntsLog;
import com.syvolin.yicamera.mp4recorder2.Mp4V2Native;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own scroll listener, to page in the next day when the list bottom is reached, and as
 * its own header click listener.
 */
public class PlayerMessageFragment extends BaseFragment implements AbsListView.OnScrollListener, PinnedHeaderListView.HeaderClickListener {
    /**
     * The same key holds the camera uid in the arguments bundle and in the saved instance state.
     */
    private final static String DEVICE_UID_KEY = "uid";
    private final static String TAG = "PlayerMessageFragment";
    /**
     * Reset to the single value -1 in onCreateView, then passed unchanged to AlertManager for both
     * the day list and the per-day alert query.
     */
    private final List<Integer> typeFilter = new ArrayList<>();
    /**
     * Read directly by ListViewAdapter, so every replacement must be followed by
     * notifyDataSetChanged; a section's index here is its adapter section index.
     */
    private List<Section> sections = new ArrayList<>();
    private ListViewAdapter adapter;
    private PinnedHeaderListView listView;
    /**
     * All loaded alerts in load order; each successful day load appends to a copy of this list,
     * and the grouped sections are rebuilt from that copy.
     */
    private List<AlertInfo> alerts = new ArrayList<>();
    private DeviceInfo device;
    /**
     * Set by playVideo to the alert handed to the player, so onResume knows which row to remove if
     * the player reports a deletion.
     */
    private AlertInfo deletedAlert = null;
    private long startTime;
    private long endTime;
    /**
     * Set by scrollToSection when the target section is not loaded yet; the load callback then
     * jumps to that section and clears it, and onScroll does not page while it is set.
     */
    private boolean pendingSelectFirst;
    /**
     * Set when no day key is left or a day returns no alerts; it stops onScroll paging and is
     * cleared again by loadDays.
     */
    private boolean noMoreData;
    private List<String> dayKeys;
    private int dayCount = 0;
    /**
     * Index into dayKeys of the next day to load, counting down. With 3 keys it starts at 2 and
     * becomes 1 after the first successful load; -1 means every day has been requested.
     */
    private int dayPosition = -1;
    private View noMessageText;
    /**
     * The alert whose video was most recently requested; a finished download plays only if it
     * matches this alert, so an earlier download that completes later does not open the player.
     */
    private AlertInfo downloadingAlert = null;

    /**
     * Returns the list view.
     */
    public PinnedHeaderListView getClassName() {
        return listView;
    }

    /**
     * The uid goes into the arguments because loadDays reads it back from there each time it runs.
     */
    public static PlayerMessageFragment newInstance(String cameraUid) {
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_UID_KEY, cameraUid);
        PlayerMessageFragment fragment = new PlayerMessageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The filter must be reset before loadDays, because the day query and the alert queries both
     * read it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_message, null);
        typeFilter.clear();
        typeFilter.add(-1);
        initViews(view);
        loadDays();
        ready = false;
        return view;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the uid is saved; onViewStateRestored looks the device up again from it.
        if (device != null) {
            outState.putString(DEVICE_UID_KEY, device.uid);
        }
    }

    /**
     * Restores device from the saved uid, but loadDays still resolves it again from the arguments
     * whenever it runs.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            String cameraUid = savedInstanceState.getString(DEVICE_UID_KEY);
            device = DevicesManager.getInstance().findDeviceByUid(cameraUid);
        }
    }

    private void initViews(View view) {
        listView = (PinnedHeaderListView) view.findViewById(R.id.pinnedListView);
        adapter = new ListViewAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setHeaderClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(this);
        noMessageText = view.findViewById(R.id.alertNoMessageText);
    }

    /**
     * Restarts paging from scratch: clears noMoreData, replaces dayKeys and sets dayPosition to
     * the last index. If the device is missing or its function is unavailable, it only shows the
     * empty text and leaves the current lists untouched. Also called from the load callback's
     * onUpdate.
     */
    public void loadDays() {
        String deviceUid = getArguments().getString(DEVICE_UID_KEY);
        device = DevicesManager.getInstance().findDeviceByUid(deviceUid);
        if (device == null || !device.isFunctionAvailable()) {
            noMessageText.setVisibility(android.view.View.VISIBLE);
            return;
        }
        noMoreData = false;
        List<String> deviceList = new ArrayList<>();
        deviceList.add(device.did);
        dayKeys = AlertManager.getInstance().getAlertDays(deviceList, typeFilter);
        dayCount = dayKeys.size();
        dayPosition = dayCount - 1;
        loadAlerts();
    }

    /**
     * 根据页数取key
     */
    private String getDayKey(int position) {
        // Joins the parts of the stored day key with every dash removed, so "a-b-c" becomes "abc".
        // An out-of-range position gives an empty string, which loadAlerts treats as the end of
        // the data.
        StringBuffer day = new StringBuffer();
        if (dayKeys != null && position >= 0 && position < dayKeys.size()) {
            String currentDay = dayKeys.get(position);
            String data[] = currentDay.split("-");
            for (String s : data) {
                day.append(s);
            }
        }
        return day.toString();
    }

    /**
     * Loads the day at dayPosition. With no days at all it clears both lists and shows the empty
     * text instead of querying.
     */
    private void loadAlerts() {
        if (dayCount == 0) {
            noMessageText.setVisibility(android.view.View.VISIBLE);
            sections = new ArrayList<Section>();
            alerts = new ArrayList<AlertInfo>();
            adapter.notifyDataSetChanged();
        } else {
            String dayKey = getDayKey(dayPosition);
            if (TextUtils.isEmpty(dayKey)) {
                noMoreData = true;
                return;
            }
            // Appending the end-of-day and start-of-day time suffixes to the compact day key gives
            // the two bounds of the query window, as parsed by TimeUtil.
            endTime = TimeUtil.parseTimeMillis(dayKey + "235959");
            startTime = TimeUtil.parseTimeMillis(dayKey + "000000");
            AlertManager.getInstance().getFooterRefresh(getActivityHelper().getString("USER_NAME"), true, device.did, typeFilter, startTime, endTime, -1, -1, new LoadCallback<List<AlertInfo>>() {
                @Override
                public void onSuccess(List<AlertInfo> result) {
                    AntsLog.d(TAG, "getFooterRefresh onSuccess, result:" + result.size() + ", dayPosition : " + dayPosition);
                    List<AlertInfo> alertList = new ArrayList<AlertInfo>();
                    List<Section> sectionList = new ArrayList<Section>();
                    // dayPosition still equal to the last index means this is the first day of a
                    // fresh pass, so the old lists are discarded. For example, dayCount 3 and
                    // dayPosition 2 starts fresh, while dayPosition 1 keeps and extends the
                    // earlier results.
                    if (dayCount != dayPosition + 1) {
                        alertList.addAll(alerts);
                        sectionList.addAll(sections);
                    }
                    // An empty day ends onScroll paging even though dayPosition still moves on
                    // below.
                    if (result.isEmpty()) {
                        noMoreData = true;
                    } else {
                        alertList.addAll(result);
                    }
                    if (alertList.isEmpty()) {
                        sectionList = new ArrayList<Section>();
                        noMessageText.setVisibility(android.view.View.VISIBLE);
                    } else {
                        // Sections are rebuilt from the whole merged list rather than appended, so
                        // a day's alerts always end up under a single header.
                        sectionList = groupByDay(alertList);
                        noMessageText.setVisibility(android.view.View.GONE);
                    }
                    sections = sectionList;
                    alerts = alertList;
                    adapter.notifyDataSetChanged();
                    // The section that was just loaded is dayCount - dayPosition - 1, computed
                    // before the decrement. Its flat position counts one header row plus the items
                    // for each earlier section. For example, dayCount 3 and dayPosition 1 give
                    // section 1; if section 0 holds 4 alerts, the list jumps to position 5.
                    if (pendingSelectFirst) {
                        pendingSelectFirst = false;
                        int section = dayCount - dayPosition - 1;
                        AntsLog.d(TAG, "getFooterRefresh section : " + section);
                        int position = 0;
                        for (int i = 0; i < section; i++) {
                            position += (1 + sections.get(i).alerts.size());
                        }
                        listView.setSelection(position);
                        listView.invalidate();
                    }
                    // The position moves only on success, so after a failure the next trigger
                    // requests the same day again.
                    dayPosition--;
                }

                @Override
                public void onFailure() {
                    AntsLog.d(TAG, "getFooterRefresh onFailure");
                }

                @Override
                public void onUpdate() {
                    AntsLog.d(TAG, "getFooterRefresh onUpdate");
                    // An update from AlertManager reloads the day list and starts paging over from
                    // the first day.
                    loadDays();
                }
            });
        }
    }

    /**
     * Puts consecutive alerts that share a formatMonthDay string into one section, keeping input
     * order. For example, days A, A, B give [A: 2 alerts, B: 1 alert]. An alert with an empty day
     * string joins the current section, and the open section is added when the loop reaches the
     * element that indexOf reports as the last one.
     */
    private List<Section> groupByDay(List<AlertInfo> alertList) {
        List<Section> list = new ArrayList<Section>();
        String lastDayOfMonth = "";
        Section section = null;
        for (AlertInfo alert : alertList) {
            String dayOfMonth = TimeUtil.formatMonthDay(alert.timestamp);
            if (TextUtils.isEmpty(dayOfMonth) || dayOfMonth.equals(lastDayOfMonth)) {
                section.alerts.add(alert);
            } else {
                if (section != null) {
                    list.add(section);
                }
                section = new Section();
                section.title = dayOfMonth;
                section.alerts.add(alert);
                lastDayOfMonth = dayOfMonth;
            }
            if (alertList.indexOf(alert) == alertList.size() - 1) {
                list.add(section);
            }
        }
        return list;
    }

    /**
     * A negative position means no loaded alert matched the day of the time, and the list stays
     * where it is.
     */
    public void setSelectionByTime(long time) {
        int pos = findPositionByTime(time);
        if (pos >= 0) {
            listView.setSelection(pos);
            listView.invalidate();
        }
    }

    /**
     * Returns the flat list position, header rows included, of the alert nearest to time within
     * that time's day section, or -1 if that day is not loaded.
     */
    private int findPositionByTime(long time) {
        int pos = -1;
        String dayOfMonth = TimeUtil.formatMonthDay(time);
        if (sections == null || sections.isEmpty()) {
            return pos;
        }
        int section = -1;
        Section sectionFind = null;
        for (Section sectionAlerts : sections) {
            section++;
            if (sectionAlerts.title.equalsIgnoreCase(dayOfMonth)) {
                sectionFind = sectionAlerts;
                break;
            }
        }
        int index = -1;
        if (sectionFind != null) {
            // walk on while the distance to the requested time keeps shrinking
            long difference = -1L;
            for (AlertInfo alert : sectionFind.alerts) {
                // The walk stops at the first alert that is no closer than the one before, so
                // index is the last alert that got closer. For example, timestamps 100, 90, 80 and
                // time 88 give distances 12, 2, 8, so the walk stops at the third alert with index
                // 1.
                if (difference != -1L && Math.abs(alert.timestamp - time) >= difference) {
                    break;
                }
                difference = Math.abs(alert.timestamp - time);
                index++;
            }
        }
        // pos starts at -1. Each section adds one for its header, earlier sections add their item
        // count and the target adds index. For example, target section 1, index 2, and section 0
        // holding 4 alerts: i=0 gives 0+4=4, and i=1 gives 5+2=7.
        if (section >= 0 && index >= 0) {
            for (int i = 0; i <= section; i++) {
                pos++;
                if (i == section) {
                    pos += index;
                } else {
                    pos += sections.get(i).alerts.size();
                }
            }
        }
        return pos;
    }

    /**
     * position is the horizontal touch offset and the title is centred on screen. For example,
     * screen width 1080 and title width 200 give leftSet 440 and rightSet 640. A touch within 40dp
     * left of the title moves to the next section, and a touch within 40dp right of it moves to
     * the previous one.
     */
    @Override
    public void onHeaderDrag(View headerView, float position, int section) {
        View view = headerView.findViewById(R.id.textItem);
        int leftSet = (DensityUtil.screenWidth - view.getWidth()) / 2;
        int rightSet = (DensityUtil.screenWidth + view.getWidth()) / 2;
        if (position < leftSet && position > leftSet - DensityUtil.dpToPx(40f)) {
            // Moving forward is allowed when a later section is already loaded or when days remain
            // to be loaded (dayPosition >= 0).
            if ((section >= 0 && sections != null && sections.size() > section + 1) || dayPosition >= 0) {
                scrollToSection(section + 1);
            }
        } else if (position > rightSet && position < rightSet + DensityUtil.dpToPx(40f)) {
            if (section > 0 && sections != null && sections.size() > section) {
                scrollToSection(section - 1);
            }
        }
    }

    /**
     * If section is the one the next unloaded day would fill, the day is loaded and the load
     * callback scrolls there. Otherwise the header position is the sum of one header row plus the
     * items of each earlier section.
     */
    private void scrollToSection(int section) {
        int pos = 0;
        AntsLog.d("onHeaderClick", "setSelectionFromSection section : " + section);
        // section may equal sections.size(), because that index stands for the next day that is
        // not loaded yet.
        if (section < 0 || section > sections.size()) {
            return;
        }
        // For example, dayCount 3 and dayPosition 1 mean one day is loaded. Section 1 then gives
        // 1+1+1 == 3, so that day is loaded first.
        if (dayPosition + section + 1 == dayCount) {
            pendingSelectFirst = true;
            loadAlerts();
            return;
        }
        for (int i = 0; i < section; i++) {
            pos += (1 + sections.get(i).alerts.size());
        }
        listView.setSelection(pos);
        listView.invalidate();
    }

    private void checkSdcard(long timestamp) {
        // Asks the hosting player activity to seek its playback to the alert time; any other host
        // type is ignored.
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof CameraPlayerV2Activity) {
            // requestSeek returning -2 is the case that shows the no SD card message, and only
            // for devices where isNotY10 is true.
            if (((CameraPlayerV2Activity) getActivity()).requestSeek(timestamp) == -2 && device.isNotY10()) {
                getActivityHelper().showToast(R.string.no_sdcard_info);
            }
        } else if (getActivity() instanceof CameraPlayerActivity) {
            if (((CameraPlayerActivity) getActivity()).requestSeek(timestamp) == -2 && device.isNotY10()) {
                getActivityHelper().showToast(R.string.no_sdcard_info);
            }
        }
    }

    /**
     * Taps on section headers and on alert rows.
     */
    private PinnedHeaderListView.ItemClickListener itemClickListener = new PinnedHeaderListView.ItemClickListener() {
        @Override
        public void onSectionClick(AdapterView<?> adapterView, View view, int section, long time, float offset) {
            // A header tap reuses the drag logic with the tap's horizontal offset.
            onHeaderDrag(view, offset, section);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
            // While the host player is recording, taps on alerts are refused and the host shows
            // its recording prompt.
            if (getActivity() != null) {
                if (getActivity() instanceof CameraPlayerActivity) {
                    if (Mp4V2Native.getInstance().isRecording()) {
                        ((CameraPlayerActivity) getActivity()).showRecordingPrompt();
                        return;
                    }
                } else if (getActivity() instanceof CameraPlayerV2Activity) {
                    if (Mp4V2Native.getInstance().isRecording()) {
                        ((CameraPlayerV2Activity) getActivity()).showRecordingPrompt();
                        return;
                    }
                }
            }
            AlertInfo alertInfo = (AlertInfo) adapter.getItem(section, position);
            // Without a network only alerts with status 3, the value set after a successful clip
            // download, can be opened.
            if (!getActivityHelper().isNetworkConnected() && alertInfo.status != 3) {
                getActivityHelper().showAlert(R.string.camera_not_network);
            } else {
                // Types 1, 3, 5, 7, 9, 11, 14 and 15 seek playback to the alert time. Types 2, 4,
                // 6, 8, 10, 12 and 16 fetch a clip first. Type 13 opens the player with an empty
                // path. Any other type gets no action but is still marked read.
                if (alertInfo.type == 1 || alertInfo.type == 3
                        || alertInfo.type == 5 || alertInfo.type == 7
                        || alertInfo.type == 9 || alertInfo.type == 15
                        || alertInfo.type == 14 || alertInfo.type == 11) {
                    messageClick(alertInfo);
                    StatisticHelper.sendClickAlertMessage(getActivity(), true);
                } else if (alertInfo.type == 2 || alertInfo.type == 4
                        || alertInfo.type == 6 || alertInfo.type == 8
                        || alertInfo.type == 10 || alertInfo.type == 16
                        || alertInfo.type == 12) {
                    loadMessageVideo(alertInfo);
                    StatisticHelper.sendClickAlertMessage(getActivity(), false);
                } else if (alertInfo.type == 13) {
                    playVideo("", alertInfo);
                }
                // A count of 1 marks the alert read; it is stored and the adapter redraws the row
                // with the read colours and checked icon.
                alertInfo.count = 1;
                AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                adapter.notifyDataSetChanged();
            }
        }

        // The checks run in order: network, host connection, device present, device online. Then
        // network type 2 opens the cloud video screen at the alert time, devices where isNotY10 is
        // false get the purchase message, and the rest seek the SD card playback.
        private void messageClick(AlertInfo alertInfo) {
            AntsLog.d(TAG, " messageClick");
            if (!getActivityHelper().isNetworkConnected()) {
                getActivityHelper().showToast(R.string.no_wifi_network);
                return;
            }
            if (getActivity() != null) {
                if (getActivity() instanceof CameraPlayerActivity) {
                    if (((CameraPlayerActivity) getActivity()).isConnectFailed()) {
                        getActivityHelper().showToast(R.string.camera_not_connection);
                        return;
                    }
                } else if (getActivity() instanceof CameraPlayerV2Activity) {
                    if (((CameraPlayerV2Activity) getActivity()).isConnectFailed()) {
                        getActivityHelper().showToast(R.string.camera_not_connection);
                        return;
                    }
                }
            }
            if (device == null) {
                getActivityHelper().showToast(R.string.device_not_exist);
            } else if (!device.online) {
                AntsLog.d(TAG, "device is offline");
                getActivityHelper().showAlert(R.string.camera_not_connection);
            } else if (device.getNetworkType() == 2) {
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), CloudVideoActivity.class);
                    i.putExtra("uid", device.uid);
                    i.putExtra("chooseDeviceNickname", device.nickName);
                    i.putExtra("CLOUD_SEEK_TIME", alertInfo.timestamp);
                    AntsLog.d(TAG, "seekTime = " + alertInfo.timestamp);
                    startActivity(i);
                }
            } else if (!device.isNotY10()) {
                getActivityHelper().showToast(R.string.camera_alert_video_play_purchase_cloud);
            } else {
                checkSdcard(alertInfo.timestamp);
            }
        }

        // Chooses by status. A pending status downloads the clip, 2 reports it is still loading,
        // and 3 plays the cached file or, if that file is gone, resets status to 0 and calls
        // itself again. In this method status 1 is set before the server refresh, 2 when a direct
        // download starts, 3 on success and 4 on failure.
        private void loadMessageVideo(AlertInfo alertInfo) {
            VideoDownloadTask.VideoDownloadListener listener = new VideoDownloadTask.VideoDownloadListener() {
                @Override
                public void onSuccess(AlertInfo result, String path) {
                    result.status = 3;
                    AlertDbManager.getInstance().updateAlertInfo(result);
                    // The status is stored before the check, so a download that is no longer the
                    // current one still counts as downloaded.
                    if (result.isSameAs(downloadingAlert) && getActivity() != null && !getActivity().isFinishing()) {
                        playVideo(path, result);
                    }
                }

                @Override
                public void onFailure(AlertInfo result) {
                    result.status = 4;
                    AlertDbManager.getInstance().updateAlertInfo(result);
                    getActivityHelper().showToast(R.string.failure_load_video);
                    // After a failed download, playback seeks to the alert time as a fallback.
                    checkSdcard(result.timestamp);
                }
            };
            // Set before any early return, so every tap on a video row replaces the alert a
            // finished download may play.
            downloadingAlert = alertInfo;
            String videoCache = alertInfo.getVideoPath(getActivity());
            if (alertInfo.isPendingStatus()) {
                if (!getActivityHelper().isNetworkConnected()) {
                    getActivityHelper().showToast(R.string.no_wifi_network);
                    return;
                }
                activity.showLoading();
                if (getActivityHelper().isMobileNetwork()) {
                    getActivityHelper().showToast(R.string.video_not_wifi);
                }
                // An expired alert not already at status 1 is first refreshed through
                // AlertManager.updateAlert, and the download starts only if that call reports
                // true.
                if (alertInfo.isExpired() && alertInfo.status != 1) {
                    getActivityHelper().showToast(R.string.start_download_video);
                    alertInfo.status = 1;
                    AlertManager.getInstance().updateAlert(getActivityHelper().getString("USER_NAME"), alertInfo, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            if (result) {
                                adapter.notifyDataSetChanged();
                                // The cache path is read again after the server update, just
                                // before the download starts.
                                String cachePath = alertInfo.getVideoPath(getActivity());
                                new VideoDownloadTask(alertInfo, activity, listener).execute(alertInfo.picture, cachePath);
                            } else {
                                // A false result takes the same route as a request failure:
                                // loading is dismissed and status 4 is stored.
                                onFailure();
                            }
                        }

                        @Override
                        public void onFailure() {
                            activity.dismissLoading();
                            alertInfo.status = 4;
                            AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                            getActivityHelper().showToast(R.string.failure_load_video);
                        }
                    });
                } else {
                    alertInfo.status = 2;
                    getActivityHelper().showToast(R.string.start_download_video);
                    String cachePath = alertInfo.getVideoPath(getActivity());
                    new VideoDownloadTask(alertInfo, activity, listener).execute(alertInfo.picture, cachePath);
                }
            } else if (alertInfo.status == 2) {
                getActivityHelper().showToast(R.string.loading_video);
            } else if (alertInfo.status == 3) {
                File cacheFile = new File(videoCache);
                if (cacheFile.exists()) {
                    playVideo(videoCache, alertInfo);
                } else {
                    // Status 0 is stored before the recursive call, so the next pass no longer
                    // sees status 3 and does not loop back into this branch.
                    alertInfo.status = 0;
                    AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                    loadMessageVideo(alertInfo);
                }
            }
        }
    };

    /**
     * Remembers the alert for onResume. Player hosts start the viewer themselves with request code
     * 1002, and any other host starts it directly with fromPlayer false.
     */
    private void playVideo(String videoPath, AlertInfo alertInfo) {
        deletedAlert = alertInfo;
        Intent intent = new Intent(getActivity(), MessageAlertVideoPlayActivity.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("alertInfo", alertInfo);
        intent.putExtra("nickname", device.nickName);
        if (getActivity() instanceof CameraPlayerV2Activity) {
            ((CameraPlayerV2Activity) getActivity()).startActivityFromPlayer(intent, 1002);
        } else if (getActivity() instanceof CameraPlayerActivity) {
            ((CameraPlayerActivity) getActivity()).startActivityFromPlayer(intent, 1002);
        } else {
            intent.putExtra("fromPlayer", false);
            startActivity(intent);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next day when the last visible row is the last row, unless paging has ended or
        // a section jump is already waiting for its load.
        if (totalItemCount > 0) {
            if (!noMoreData && !pendingSelectFirst) {
                if (totalItemCount == view.getLastVisiblePosition() + 1) {
                    loadAlerts();
                }
            }
        }
    }

    /**
     * When the player has set the deletion flag, removes deletedAlert from its section, drops the
     * section if it is left empty, and clears both the flag and the field. The loop breaks right
     * after removing, so the for-each never advances over a list it has just changed.
     */
    public void onResume() {
        super.onResume();
        if (PreferenceHelper.getInstance().getBoolean("isDeleteAlertVideo", false) && deletedAlert != null) {
            for (Section section : sections) {
                if (section.alerts.contains(deletedAlert)) {
                    section.alerts.remove(deletedAlert);
                    if (section.alerts.size() == 0) {
                        sections.remove(section);
                    }
                    break;
                }
            }
            if (sections != null && sections.size() == 0) {
                noMessageText.setVisibility(android.view.View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            deletedAlert = null;
            PreferenceHelper.getInstance().putBoolean("isDeleteAlertVideo", false);
        }
    }

    /**
     * Maps adapter sections and positions straight onto the outer sections list, so it always
     * reflects the latest replacement of that field.
     */
    public class ListViewAdapter extends SectionedBaseAdapter {
        private LayoutInflater inflater;
        private Context mContext;

        public ListViewAdapter(Context context) {
            this.mContext = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int section, int position) {
            Section sectionData = sections.get(section);
            return sectionData.alerts.get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getCountForSection(int section) {
            return sections.get(section).alerts.size();
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            // Rows are recycled through a ViewHolder kept in the view tag. Each pair of types
            // (1/2, 3/4 and so on up to 15/16) shares one message text and icon, with the checked
            // icon used once count is non-zero.
            AlertInfo alertInfo = (AlertInfo) getItem(section, position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.alert_message_item, null);
                holder.time = (TextView) convertView.findViewById(R.id.messageItemTime);
                holder.message = (TextView) convertView.findViewById(R.id.messageItemSmg);
                holder.nickname = (TextView) convertView.findViewById(R.id.messageNickname);
                holder.nickname.setVisibility(View.GONE);
                holder.alertImage = (ImageView) convertView.findViewById(R.id.messageItemAlertImg);
                holder.typeImage = (ImageView) convertView.findViewById(R.id.messageTypeAlertImg);
                holder.chooseImage = (ImageView) convertView.findViewById(R.id.messageImageChoose);
                holder.typeLayout = convertView.findViewById(R.id.messageTypeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.time.setText(TimeUtil.formatTime(alertInfo.timestamp));
            if (alertInfo.type == 1 || alertInfo.type == 2) {
                holder.message.setText(mContext.getString(R.string.checked_move));
            }
            if (alertInfo.type == 3 || alertInfo.type == 4) {
                holder.message.setText(mContext.getString(R.string.checked_human));
            } else if (alertInfo.type == 5 || alertInfo.type == 6) {
                holder.message.setText(mContext.getString(R.string.checked_baby_crying));
            } else if (alertInfo.type == 7 || alertInfo.type == 8) {
                holder.message.setText(mContext.getString(R.string.checked_gesture));
            } else if (alertInfo.type == 9 || alertInfo.type == 10) {
                holder.message.setText(mContext.getString(R.string.checked_move_trace));
            } else if (alertInfo.type == 11 || alertInfo.type == 12) {
                holder.message.setText(mContext.getString(R.string.checked_abnormal_sound));
            } else if (alertInfo.type == 13 || alertInfo.type == 14) {
                holder.message.setText(mContext.getString(R.string.checked_yi_take_photo));
            } else if (alertInfo.type == 15 || alertInfo.type == 16) {
                holder.message.setText(mContext.getString(R.string.checked_yi_shoot));
            }
            if (alertInfo.type == 2 || alertInfo.type == 1) {
                if (alertInfo.count == 0) {
                    holder.typeImage.setImageResource(R.drawable.alert_ren);
                } else {
                    holder.typeImage.setImageResource(R.drawable.alert_ren_checked);
                }
                holder.alertImage.setVisibility(View.VISIBLE);
            } else if (alertInfo.type == 4 || alertInfo.type == 3) {
                if (alertInfo.count == 0) {
                    holder.typeImage.setImageResource(R.drawable.alert_move);
                } else {
                    holder.typeImage.setImageResource(R.drawable.alert_move_checked);
                }
                holder.alertImage.setVisibility(View.VISIBLE);
            } else if (alertInfo.type == 6 || alertInfo.type == 5) {
                if (alertInfo.count == 0) {
                    holder.typeImage.setImageResource(R.drawable.alert_baby_crying);
                } else {
                    holder.typeImage.setImageResource(R.drawable.alert_baby_crying_checked);
                }
                holder.alertImage.setVisibility(View.VISIBLE);
            } else if (alertInfo.type == 8 || alertInfo.type == 7) {
                if (alertInfo.count == 0) {
                    holder.typeImage.setImageResource(R.drawable.alert_gesture);
                } else {
                    holder.typeImage.setImageResource(R.drawable.alert_gesture_checked);
                }
                holder.alertImage.setVisibility(View.VISIBLE);
            } else if (alertInfo.type == 10 || alertInfo.type == 9) {
                if (alertInfo.count == 0) {
                    holder.typeImage.setImageResource(R.drawable.alert_move_trace);
                } else {
                    holder.typeImage.setImageResource(R.drawable.alert_move_trace_checked);
                }
            } else if (alertInfo.type == 12 || alertInfo.type == 11) {
                if (alertInfo.count == 0) {
                    holder.typeImage.setImageResource(R.drawable.alert_abnormalnoise);
                } else {
                    holder.typeImage.setImageResource(R.drawable.alert_abnormalnoise_checked);
                }
            } else if (alertInfo.type == 14 || alertInfo.type == 13) {
                if (alertInfo.count == 0) {
                    holder.typeImage.setImageResource(R.drawable.alert_yi_take_photo);
                } else {
                    holder.typeImage.setImageResource(R.drawable.alert_yi_take_photo_checked);
                }
            } else if (alertInfo.type == 16 || alertInfo.type == 15) {
                if (alertInfo.count == 0) {
                    holder.typeImage.setImageResource(R.drawable.alert_yi_shoot);
                } else {
                    holder.typeImage.setImageResource(R.drawable.alert_yi_shoot_checked);
                }
            }
            // This visibility rule runs after the per-type icon code and decides the thumbnail on
            // its own. Type 13 shows a thumbnail while type 14 hides it.
            if (alertInfo.type == 2
                    || alertInfo.type == 4
                    || alertInfo.type == 6
                    || alertInfo.type == 8
                    || alertInfo.type == 10
                    || alertInfo.type == 13
                    || alertInfo.type == 16
                    || alertInfo.type == 12) {
                holder.alertImage.setVisibility(View.VISIBLE);
            } else if (alertInfo.type == 1
                    || alertInfo.type == 3
                    || alertInfo.type == 5
                    || alertInfo.type == 7
                    || alertInfo.type == 9
                    || alertInfo.type == 14
                    || alertInfo.type == 15
                    || alertInfo.type == 11) {
                holder.alertImage.setVisibility(View.GONE);
            }
            if (alertInfo.count == 0) {
                holder.time.setTextColor(mContext.getResources().getColor(R.color.alert_time_unread));
                holder.message.setTextColor(mContext.getResources().getColor(R.color.alert_smg_unread));
            } else {
                holder.time.setTextColor(mContext.getResources().getColor(R.color.alert_time_read));
                holder.message.setTextColor(mContext.getResources().getColor(R.color.alert_time_read));
            }
            if (alertInfo.type == 2
                    || alertInfo.type == 4
                    || alertInfo.type == 6
                    || alertInfo.type == 8
                    || alertInfo.type == 10
                    || alertInfo.type == 13
                    || alertInfo.type == 16
                    || alertInfo.type == 12) {
                String videoCache = alertInfo.getVideoPath(mContext);
                String imageCache = alertInfo.getImagePath(mContext);
                File videoCacheFile = null;
                if (!TextUtils.isEmpty(videoCache)) {
                    videoCacheFile = new File(videoCache);
                }
                if (videoCacheFile != null && videoCacheFile.exists()) {
                    // status 3 is set in memory only, when the cached clip exists, which lets the
                    // click handler play the clip offline.
                    alertInfo.status = 3;
                }
                if (alertInfo.type == 4) {
                    holder.alertImage.setBackgroundResource(R.drawable.alert_human_video_images_background);
                } else {
                    // Clearing the background with 0 keeps a recycled row from keeping the type 4
                    // background.
                    holder.alertImage.setBackgroundResource(0);
                }
                File imageCacheFile = null;
                if (!TextUtils.isEmpty(imageCache)) {
                    imageCacheFile = new File(imageCache);
                }
                // A cached image is loaded locally through Glide; otherwise the image is fetched
                // using the alert's point pair.
                if (imageCacheFile != null && imageCacheFile.exists()) {
                    com.bumptech.glide.Glide.with(PlayerMessageFragment.this).load(imageCache).asBitmap().placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(holder.alertImage);
                } else {
                    loadAlertImageFromServer(alertInfo, holder.alertImage);
                }
            }
            return convertView;
        }

        /**
         * Reads the first point pair as two strings, first and second, and does nothing if there
         * is none. An expired alert first shows whatever sits at the local image path, then
         * refreshes the alert through AlertManager and loads with the new pair. A current alert is
         * loaded straight away.
         */
        private void loadAlertImageFromServer(final AlertInfo alertInfo, final ImageView imageView) {
            Pair point = alertInfo.getFirstPointPair();
            if (point != null) {
                final String virtual = (String) point.first;
                final String real = (String) point.second;
                final String saveFilePath = alertInfo.getImagePath(getActivity().getApplicationContext());
                if (alertInfo.isExpired()) {
                    com.bumptech.glide.Glide.with(getActivity().getApplicationContext()).load(saveFilePath).asBitmap().placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(imageView);
                    AlertManager.getInstance().updateAlert(getActivityHelper().getString("USER_NAME"), alertInfo, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            if (result) {
                                Pair point = alertInfo.getFirstPointPair();
                                // The callback can arrive after the fragment has been detached, so
                                // the activity is checked before its context is used.
                                if (point != null && getActivity() != null) {
                                    String virtual = (String) point.first;
                                    String real = (String) point.second;
                                    String saveFilePath = alertInfo.getImagePath(getActivity().getApplicationContext());
                                    ImageLoader imageLoader = new ImageLoader();
                                    imageLoader.load(getActivity().getApplicationContext(), virtual, real, saveFilePath, imageView, null);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                } else {
                    ImageLoader imageLoader = new ImageLoader();
                    imageLoader.load(getActivity().getApplicationContext(), virtual, real, saveFilePath, imageView, null);
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            LinearLayout layout;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflater.inflate(R.layout.message_pinned_header_item, null);
            } else {
                layout = (LinearLayout) convertView;
            }
            // The left arrow is disabled only on the last loaded section and only when no days
            // remain; the right arrow is disabled on the first section.
            if (section == sections.size() - 1 && dayPosition < 0) {
                layout.findViewById(R.id.left).setEnabled(false);
            } else {
                layout.findViewById(R.id.left).setEnabled(true);
            }
            if (section == 0) {
                layout.findViewById(R.id.right).setEnabled(false);
            } else {
                layout.findViewById(R.id.right).setEnabled(true);
            }
            ((TextView) layout.findViewById(R.id.textItem)).setText(sections.get(section).title);
            return layout;
        }

    }

    /**
     * Row views found once per inflated row and reused through the view tag.
     */
    private final class ViewHolder {
        public TextView time;
        public TextView message;
        public ImageView typeImage;
        public ImageView alertImage;
        public ImageView chooseImage;
        public TextView nickname;
        public View typeLayout;
    }

    /**
     * One day of alerts: title is the formatMonthDay string shared by its alerts, and alerts keeps
     * load order.
     */
    private class Section {
        String title;
        List<AlertInfo> alerts = new ArrayList<AlertInfo>();
    }
}
