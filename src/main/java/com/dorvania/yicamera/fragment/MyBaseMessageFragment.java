/*
 * Adapts a generic message-list fragment to AlertInfo alerts. It picks the cameras to query, loads
 * alerts from the AlertManager singleton in pages of 20, and lets the user select, delete or mark
 * alerts read. headerLoadEnabled and footerLoadEnabled each block a second request of their kind
 * while one is pending, and pageNum records how many pages have loaded. Alerts flagged isNew are
 * copied into loadedMessages as they arrive. The starred subset of those goes into newMessages,
 * which is what deleteSelected and markSelectedRead act on.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.AlertDbManager;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.dialog.LoadCallback;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.receiver.XGMessageReceiver;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseMessageFragment extends BaseMessageFragment<AlertInfo> {

    /**
     * Passes the alert to toggleSelection, so it only moves in or out of the selection; nothing is
     * deleted here.
     */
    @Override
    protected void removeAlert(AlertInfo selectedObject) {
        toggleSelection ((AlertInfo) selectedObject);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once on creation, before any query, so alerts that AlertManager treats as out of
        // date are retired first.
        AlertManager.getInstance().retireOutOfDate(getActivity());
    }

    @Override
    protected void resetQueryParams() {
        // Rebuilds the did-to-nickname map from scratch, so a camera that has left cameraList, or
        // that is shared or lacks the function, drops out.
        cameraNames.clear();
        for (DeviceInfo deviceInfo : cameraList) {
            if (deviceInfo.isFunctionAvailable() && !deviceInfo.isShared()) {
                cameraNames.put(deviceInfo.did, deviceInfo.nickName);
            }
        }
    }

    @Override
    protected List<String> getAlertDates() {
        List<String> dateList = new ArrayList<>();
        // With no camera selected, the whole uid list from getCameraUids replaces the empty list;
        // otherwise the list holds only the selected uid. Either list goes to getAlertIds with the
        // current eventTypeIds.
        if (TextUtils.isEmpty(selectedCameraUid)) {
            dateList = getCameraUids();
        } else {
            dateList.add(selectedCameraUid);
        }
        return AlertManager.getInstance().getAlertIds(dateList, eventTypeIds);
    }

    @Override
    protected void onHeaderRefreshed() {
        AntsLog.d("MyBaseMessageFragment", "getHeaderRefresh isPullHeaderRefreshSuccess : " +headerLoadEnabled);
        // The flag is cleared before the request and set again in onSuccess and onStart, so
        // repeated pulls in between return here without a second request.
        if (!headerLoadEnabled) {
            return;
        }
        headerLoadEnabled = false;
        // Asks for offsets 0 to 20, the first page; on success pageNum becomes 1, so the next
        // footer load asks for 20 to 40.
        AlertManager.getInstance().getHeaderRefresh(getActivityHelper().getString("USER_NAME"), selectedCameraUid,
                        eventTypeIds, startTimeMillis, endTimeMillis, 0, 20, new LoadCallback<List<AlertInfo>>() {
                    @Override
                    public void onSuccess(List<AlertInfo> result) {
                        AntsLog.d("MyBaseMessageFragment", "getHeaderRefresh onSuccess, result:" + result.size());
                        headerLoadEnabled = true;
                        pullToRefresh.onHeaderRefreshComplete();
                        onLoadSuccess(result);
                        pageNum = 1;
                    }

                    @Override
                    public void onStart() {
                        headerLoadEnabled = true;
                        AntsLog.d("MyBaseMessageFragment", "getHeaderRefresh onFailure");
                        pullToRefresh.onHeaderRefreshComplete();
                    }

                    @Override
                    public void onFailure() {
                        AntsLog.d("MyBaseMessageFragment", "getHeaderRefresh onUpdate");
                        // Sets pageNum back to 0 before calling the footer path with refresh
                        // false, so paging starts again from the first page.
                        pageNum = 0;
                        queryAlerts(false);
                    }
                });
    }

    @Override
    protected void queryAlerts(final boolean refresh) {
        AntsLog.d("MyBaseMessageFragment", "getFooterRefresh pageNum :" + pageNum + ", isPullFooterRefreshSuccess : " +footerLoadEnabled);
        // Same guard as the header path: footerLoadEnabled stays false until onSuccess or onStart
        // sets it back.
        if (!footerLoadEnabled) {
            return;
        }
        footerLoadEnabled = false;
        // The range is derived from pageNum; for example, pageNum 2 asks for 40 to 60.
        AlertManager.getInstance().getFooterRefresh(getActivityHelper().getString("USER_NAME"), refresh, selectedCameraUid,
                eventTypeIds, startTimeMillis, endTimeMillis, pageNum * 20, (pageNum + 1) * 20, new LoadCallback<List<AlertInfo>>() {
                    @Override
                    public void onSuccess(List<AlertInfo> result) {
                        footerLoadEnabled= true;
                        AntsLog.d("MyBaseMessageFragment", "getFooterRefresh onSuccess, result:" +result.size());
                        pullToRefresh.onFooterRefreshComplete();
                        onLoadSuccess(result);
                        // pageNum advances only after the results are handed to onLoadSuccess, so
                        // a request that does not succeed leaves the next range unchanged.
                        pageNum++;
                    }

                    @Override
                    public void onStart() {
                        footerLoadEnabled = true;
                        AntsLog.d("MyBaseMessageFragment", "getFooterRefresh onFailure");
                        pullToRefresh.onFooterRefreshComplete();
                    }

                    @Override
                    public void onFailure() {
                        AntsLog.d("MyBaseMessageFragment", "getFooterRefresh onUpdate");
                        // Sets pageNum back to 0, so the next footer load asks for offsets 0 to
                        // 20.
                        pageNum = 0;
                        queryAlerts(false);
                    }
                });
    }

    @Override
    protected void appendAlerts(List resultList) {
        // A null result changes nothing. Every alert is shown, but only those flagged isNew are
        // kept in loadedMessages and can later be selected.
        if (resultList != null) {
            alertMessages.addAll(resultList);
            for (AlertInfo cameraInfo : (List<AlertInfo>) resultList) {
                if (cameraInfo.isNew) {
                    loadedMessages.add(cameraInfo);
                }
            }
        }
    }

    @Override
    protected void requestData(boolean starred) {
        // Writes the same starred value to every loaded new alert and rebuilds newMessages, so
        // true selects them all and false empties the selection.
        newMessages.clear();
        for (AlertInfo alertInfo : loadedMessages) {
            alertInfo.starred = starred;
            if (alertInfo.starred) {
                newMessages.add (alertInfo);
            }
        }
    }

    protected void toggleSelection (AlertInfo alertInfo) {
        // Only new alerts can be toggled; starred is the selection flag that keeps an alert in
        // newMessages.
        if (alertInfo.isNew) {
            alertInfo.starred = !alertInfo.starred;
            if (alertInfo.starred) {
                newMessages.add(alertInfo);
            } else {
                newMessages.remove(alertInfo);
            }
        }
    }

    public void deleteSelected() {
        // With an empty selection the user gets a toast and no request is sent.
        if (newMessages.size() > 0) {
            activity.showLoading();
            UserInfo user = UserManager.getInstance().getUser();
            AlertManager.getInstance().deleteAlerts(user.getUserName(), newMessages, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean body) {
                    activity.dismissLoading();
                    // Deleted alerts leave both lists. If none remain, paging restarts with a
                    // refreshing load of the first page; otherwise only the empty state is
                    // refreshed.
                    alertMessages.removeAll(newMessages);
                    loadedMessages.removeAll(newMessages);
                    if (alertMessages.size() == 0) {
                        pageNum = 0;
                        queryAlerts(true);
                    } else {
                        refreshEmptyState();
                    }
                    updateViewState();
                    onLoadFinished ();
                    getActivityHelper().showToast(R.string.delete_success);
                }

                @Override
                public void onStart() {
                    // The onStart handler closes the loading indicator and reports that the delete
                    // failed.
                    activity.dismissLoading();
                    getActivityHelper().showToast(R.string.delete_failed);
                }
            });
        } else {
            getActivityHelper().showToast(R.string.alert_delete_no_message);
        }
    }

    public void markSelectedRead() {
        // Sets count to 1 and unstars each selected alert, then stores the list through
        // AlertDbManager and reports how many were marked.
        for (AlertInfo alertInfo : newMessages) {
            alertInfo.count = 1;
            alertInfo.starred = false;
        }
        updateViewState();
        StatisticHelper.sendReadedMessage(getActivity(), newMessages.size());
        AlertDbManager.getInstance().addAlertInfoList(newMessages);
        getActivityHelper().showToast(R.string.alert_readed_success);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen resets the push receiver's state whenever push is enabled.
        if (XGMessageReceiver.getPushEnabled()) {
            XGMessageReceiver.resetPush();
        }
    }
}
