/*
 * Shows the alert message list for the user's cameras and reacts to taps, pushes and returns from
 * playback. A tap opens the camera or cloud player at the alert time, downloads and then plays the
 * alert's video, or toggles selection in edit mode. After each load, it looks for a loaded alert
 * that matches the pending push and opens it. If none matches, it refreshes up to three more
 * times, 3 seconds apart. downloadingInfo decides which download result may open a screen, and
 * playingInfo lets onResume drop an alert whose video was deleted while playing.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.CameraPlayerActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.activity.cloud.CloudVideoActivity;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.HeaderRecyclerAdapter;
import com.dorvania.yicamera.ads.AlertDbManager;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.receiver.XGMessageReceiver;
import com.dorvania.yicamera.task.ImageLoader;
import com.dorvania.yicamera.task.VideoDownloadTask;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

public class MessageFragment extends MyBaseMessageFragment {
    /**
     * Copy of the base class's selection mode; openAlert and the adapter's bindItem read it to
     * choose between selecting a row and opening it.
     */
    private boolean editMode;
    /**
     * The alert most recently sent to downloadAlertVideo. Download callbacks open a screen only
     * when their alert isSameAs this one, so a late result for an earlier tap only updates stored
     * state.
     */
    private AlertInfo downloadingInfo = null;
    /**
     * Set whenever a video player screen is opened, so onResume knows which list entry to drop if
     * the deletion flag was raised meanwhile.
     */
    private AlertInfo playingInfo = null;

    /**
     * Number of delayed refreshes already scheduled while waiting for the pushed alert to show up
     * in the list; buildDynamicItems caps it at three.
     */
    private int retryCount = 0;
    /**
     * True once the pushed alert has been found and opened; it stops onHiddenChanged from
     * discarding the push and is cleared in the next buildDynamicItems pass.
     */
    private boolean pushHandled = false;
    /**
     * Posted on pullToRefresh by buildDynamicItems to reload the list when the pushed alert was
     * not yet present.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            pullToRefresh.refresh();
        }
    };

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        // The adapter wraps the same alertMessages list the base class fills, so changing that
        // list and calling notifyDataSetChanged is enough to redraw.
        messageAdapter = new AlertAdapter(getActivity(), alertMessages);
        // The empty-state wrapper becomes the header row, which is why the adapter's item count is
        // one more than the number of alerts.
        messageAdapter.setHeaderView(emptyWrapper);
        messageAdapter.setOnItemClickListener(this);
        messageAdapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(messageAdapter);
        // Loading starts only after the adapter is attached to the recycler view.
        initData();
    }

    @Override
    public void initData() {
        // The event type filter is reset to the single entry -1 before super.initData() runs, so
        // the base loader starts from that filter on every initData call.
        eventTypeIds.clear();
        eventTypeIds.add(-1);
        super.initData();
        // A stored device id, if any, preselects that camera's entry in the filter list once; the
        // key is blanked afterwards so later initData calls do not select it again.
        String did = PreferenceHelper.getInstance().getString("ALERT_MESSAGE_DEVICE_DID");
        if (!TextUtils.isEmpty(did)) {
            //推送指定的摄像头在列表中的位置
            int position = -1;
            // Linear search on the second element of each filter pair, and the first match wins.
            // With no match, the selection is left unchanged but the key is still cleared below.
            for (int index = 0; index < filterItems.size(); index++) {
                if (did.equals(filterItems.get(index).second)) {
                    position = index;
                    break;
                }
            }
            if (position != -1) {
                selectItem(position);
            }
            PreferenceHelper.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", "");
        }
    }

    @Override
    public void setSelectionMode(boolean flag) {
        super.setSelectionMode(flag);
        // Only the local copy is kept here; rows pick up the new mode on the next
        // notifyDataSetChanged.
        editMode = flag;
    }

    @Override
    protected void updateViewState() {
        // The adapter exists only after initViews, and this method can be reached from load and
        // download callbacks, so a null adapter is skipped.
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoadFinished() {
        if (alertCallback != null) {
            alertCallback.onDataRefreshed();
        }
        // Reports the size of newMessages each time a load finishes, after the listener has been
        // told that the data changed.
        StatisticHelper.sendDeleteMessage(getActivity(), newMessages.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions must hold. If the flag is set while playingInfo is null, the flag is
        // left set and nothing is removed. Removal uses the list's own equality on the stored
        // instance.
        if (PreferenceHelper.getInstance().getBoolean("isDeleteAlertVideo", false) && playingInfo != null) {
            alertMessages.remove(playingInfo);
            updateViewState();
            playingInfo = null;
            PreferenceHelper.getInstance().putBoolean("isDeleteAlertVideo", false);
        }
    }

    @Override
    protected void openAlert(AlertInfo alertInfo, int position) {
        // In edit mode a tap only changes the selection. The type dispatch and read marking below
        // run only outside edit mode.
        if (!editMode) {
            // Without a network only alerts with status 3 (downloaded) get through. Such an alert
            // still follows the type dispatch below, so a no-video type would try to open the live
            // player while offline.
            if (!getActivityHelper().isNetworkConnected() && alertInfo.status != 3) {
                getActivityHelper().showToast(R.string.camera_not_network);
                return;
            } else if (alertInfo.type == 1 || alertInfo.type == 3 || alertInfo.type == 5 || alertInfo.type == 7
                    || alertInfo.type == 9 || alertInfo.type == 15 || alertInfo.type == 14 || alertInfo.type == 11) {
                //不带视频的告警跳转到播放页
                jumpToPlayer(alertInfo);
                StatisticHelper.sendClickAlertMessage(getActivity(), true);
            } else if (alertInfo.type == 2 || alertInfo.type == 4 || alertInfo.type == 6 || alertInfo.type == 8
                    || alertInfo.type == 10 || alertInfo.type == 16 || alertInfo.type == 12) {
                //带视频的告警先下载视频
                downloadAlertVideo(alertInfo);
                StatisticHelper.sendClickAlertMessage(getActivity(), false);
            } else if (alertInfo.type == 13) {
                openAlertVideo("", alertInfo);
            }
            // Any tapped alert is marked read, even one whose type matches no branch. bindItem
            // treats count 0 as unread, and the change is persisted so it survives a reload.
            alertInfo.count = 1;
            AlertDbManager.getInstance().updateAlertInfo(alertInfo);
        } else {
            updateAlertSelection(alertInfo);
        }
        // Redraws in both modes, so a new read colour or selection mark shows at once.
        updateViewState();
    }

    @Override
    protected void showEmptyHint() {
        // When a camera and an ability filter are selected, and that camera has the ability and a
        // network type other than 2, the empty list shows the cloud icon with the unsubscribed
        // warning and the date-based text is skipped.
        if (!TextUtils.isEmpty(selectedCameraUid) && selectedAbility != null) {
            DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(selectedCameraUid);
            if (deviceInfo != null && deviceInfo.hasAbility(selectedAbility)
                    && deviceInfo.getNetworkType() != 2) {
                emptyTitleText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.message_cloud, 0, 0);
                emptyTitleText.setText(R.string.message_list_abilities_unsubcribe_warn);
                return;
            }
        }
        //7天
        boolean isMoreThanSevenDays = (TimeUtil.parseTimeMillis(TimeUtil.today() + "235959") - endTimeMillis) >= 604800000L;
        if (isMoreThanSevenDays) {
            emptyTitleText.setText(getString(R.string.alert_no_save_message, 7));
        } else {
            emptyTitleText.setText(R.string.alert_no_message);
        }
    }

    /**
     * Resolves the camera from alertInfo.uid and opens a player at the alert time. A missing
     * device shows a tip and an offline device shows a toast. Network type 2 opens the cloud video
     * screen seeking to the timestamp; any other type opens the live player.
     */
    private void jumpToPlayer(AlertInfo alertInfo) {
        if (getActivity() == null) {
            return;
        }
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByDeviceId(alertInfo.uid);
        if (deviceInfo == null) {
            getActivityHelper().showTip(R.string.device_not_exist);
        } else if (!deviceInfo.online) {
            AntsLog.d("MessageFragment", "device is offline");
            getActivityHelper().showToast(R.string.camera_not_connection);
        } else {
            // Despite the variable name, the only test is network type 2.
            boolean isSupportCloud = deviceInfo.getNetworkType() == 2;
            if (isSupportCloud) {
                Intent intent = new Intent(getActivity(), CloudVideoActivity.class);
                intent.putExtra("uid", deviceInfo.uid);
                intent.putExtra("chooseDeviceNickname", deviceInfo.nickName);
                intent.putExtra("CLOUD_SEEK_TIME", alertInfo.timestamp);
                // Asks the cloud video screen for the PIN step, as the extra's key says.
                intent.putExtra("is_need_pin_code", true);
                AntsLog.d("MessageFragment", "seekTime = " + alertInfo.timestamp);
                startActivity(intent);
            } else {
                AntsLog.d("MessageFragment", "Jump  to camera:" + deviceInfo.uid + ", at time:" + TimeUtil.formatToNormalStyle(alertInfo.timestamp));
                Intent intent;
                // Special models and H.265 devices get the V2 player; all others get the original
                // player. Both receive uid and alert_time.
                if (deviceInfo.isSpecialModel() || deviceInfo.isH265()) {
                    intent = new Intent(getActivity(), CameraPlayerV2Activity.class);
                } else {
                    intent = new Intent(getActivity(), CameraPlayerActivity.class);
                }
                intent.putExtra("uid", deviceInfo.uid);
                intent.putExtra("alert_time", alertInfo.timestamp);
                startActivity(intent);
            }
        }
    }

    /**
     * Same lookup and checks as jumpToPlayer, but always opens the live player with no
     * network-type branch. The download failure paths below use it as their fallback.
     */
    private void jumpToCameraPlayer(AlertInfo alertInfo) {
        if (getActivity() == null) {
            return;
        }
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByDeviceId(alertInfo.uid);
        if (deviceInfo == null) {
            getActivityHelper().showTip(R.string.device_not_exist);
        } else if (!deviceInfo.online) {
            AntsLog.d("MessageFragment", "device is offline");
            getActivityHelper().showToast(R.string.camera_not_connection);
        } else {
            AntsLog.d("MessageFragment", "Jump  to camera:" + deviceInfo.uid + ", at time:" + TimeUtil.formatToNormalStyle(alertInfo.timestamp));
            Intent intent;
            if (deviceInfo.isSpecialModel() || deviceInfo.isH265()) {
                intent = new Intent(getActivity(), CameraPlayerV2Activity.class);
            } else {
                intent = new Intent(getActivity(), CameraPlayerActivity.class);
            }
            intent.putExtra("uid", deviceInfo.uid);
            intent.putExtra("alert_time", alertInfo.timestamp);
            startActivity(intent);
        }
    }

    // status: 0 未下载, 1 刷新地址中, 2 下载中, 3 已下载, 4 下载失败
    private void downloadAlertVideo(AlertInfo alertInfo) {
        // One listener serves both download paths below. Each callback stores the new status in
        // the database before the downloadingInfo check, so the status is kept even if the user
        // has since tapped another alert or left the screen.
        VideoDownloadTask.VideoDownloadListener downloadListener = new VideoDownloadTask.VideoDownloadListener() {
            @Override
            public void onSuccess(AlertInfo alertInfoTemp, String path) {
                alertInfoTemp.status = 3;
                AlertDbManager.getInstance().updateAlertInfo(alertInfoTemp);
                if (alertInfoTemp.isSameAs(downloadingInfo) && getActivity() != null
                        && !getActivity().isFinishing()) {
                    // The video opens only for the alert that was tapped last and only while the
                    // host activity is alive.
                    openAlertVideo(path, alertInfoTemp);
                    StatisticHelper.sendClickAlertVideo(getActivity(), true);
                    recordDownloadStatus(alertInfoTemp, true);
                }
            }

            @Override
            public void onFailure(AlertInfo alertInfo) {
                alertInfo.status = 4;
                AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                if (alertInfo.isSameAs(downloadingInfo) && getActivity() != null
                        && !getActivity().isFinishing()) {
                    getActivityHelper().showTip(R.string.failure_load_video);
                    // On failure the user is sent to the live player at the alert time, so a tap
                    // still leads somewhere.
                    jumpToCameraPlayer(alertInfo);
                    StatisticHelper.sendClickAlertVideo(getActivity(), false);
                    recordDownloadStatus(alertInfo, false);
                }
            }
        };

        // Assigned before any branch, so callbacks from a download started now, or earlier for
        // this same alert, pass the isSameAs check.
        downloadingInfo = alertInfo;
        // Used only by the status 3 branch to decide whether the downloaded file is still on disk.
        String localPath = alertInfo.getVideoPath(getActivity());
        // Alerts that AlertInfo.isPendingStatus accepts start a download. Status 2 only shows a
        // tip, and status 3 plays or re-downloads; any other status does nothing.
        if (alertInfo.isPendingStatus()) {
            activity.showLoading();
            // An expired alert first has its record refreshed through AlertManager.updateAlert.
            // Status 1 is set only in memory while that request runs.
            if (alertInfo.isExpired()) {
                alertInfo.status = 1;
                getActivityHelper().showTip(R.string.start_download_video);
                AlertManager.getInstance().updateAlert(getActivityHelper().getString("USER_NAME"),
                        alertInfo, new ResultCallback<Boolean>() {
                            @Override
                            public void onStart() {
                                activity.hideLoading();
                                alertInfo.status = 4;
                                AlertDbManager.getInstance().updateAlertInfo(alertInfo);

                                getActivityHelper().showTip(R.string.failure_load_video);
                                StatisticHelper.sendClickAlertVideo(getActivity(), false);
                                recordDownloadStatus(alertInfo, false);
                                jumpToCameraPlayer(alertInfo);
                            }

                            @Override
                            public void onSuccess(Boolean data) {
                                // After a successful refresh the download starts with status 2 in
                                // memory. The task gets alertInfo.picture and a freshly computed
                                // save path, since the refresh may have changed the alert's
                                // fields.
                                if (data) {
                                    updateViewState();
                                    alertInfo.status = 2;
                                    String savePath = alertInfo.getVideoPath(getActivity());
                                    new VideoDownloadTask(alertInfo, activity, downloadListener).execute(alertInfo.picture, savePath);
                                } else {
                                    onStart();
                                }
                            }
                        });
            } else {
                // A pending alert that is not expired is downloaded directly, without the refresh
                // step.
                alertInfo.status = 2;
                getActivityHelper().showTip(R.string.start_download_video);
                String savePath = alertInfo.getVideoPath(getActivity());
                new VideoDownloadTask(alertInfo, activity, downloadListener).execute(alertInfo.picture, savePath);
            }
        } else if (alertInfo.status == 2) {
            // A download already running for this alert is not started again; the user only sees a
            // tip.
            getActivityHelper().showTip(R.string.loading_video);
        } else if (alertInfo.status == 3) {
            // A record marked downloaded whose file is gone is reset to status 0 and saved, then
            // this method is called again. Whether that call downloads depends on isPendingStatus
            // accepting status 0.
            if (new File(localPath).exists()) {
                openAlertVideo(localPath, alertInfo);
            } else {
                alertInfo.status = 0;
                AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                downloadAlertVideo(alertInfo);
            }
        }
    }

    /**
     * Keeps the last result for each picture under a preference key, 1 for success and 0 for
     * failure. With no stored value (-1), SUCCESS or FAILURE is sent. A success after a stored
     * failure sends SUCCESS_AFTER_FAILURE. Any other repeat is stored but sends nothing. Example:
     * fail, then succeed gives FAILURE, then SUCCESS_AFTER_FAILURE.
     */
    private void recordDownloadStatus(AlertInfo alertInfo, boolean isSuccess) {
        // Alerts without a picture value get no statistics, because the key is built from that
        // value.
        if (alertInfo != null && !TextUtils.isEmpty(alertInfo.picture)) {
            int status = getActivityHelper().getInt("DOWNLOAD_ALERT_VIDEO" + alertInfo.picture, -1);
            if (status == -1) {
                StatisticHelper.sendDownloadAlertVideo(getActivity(), isSuccess ? StatisticHelper.DownloadAlertVideoEvent.SUCCESS : StatisticHelper.DownloadAlertVideoEvent.FAILURE);
            } else {
                if (status == 0 && isSuccess) {
                    StatisticHelper.sendDownloadAlertVideo(getActivity(), StatisticHelper.DownloadAlertVideoEvent.SUCCESS_AFTER_FAILURE);
                }
            }
            getActivityHelper().putInt("DOWNLOAD_ALERT_VIDEO" + alertInfo.picture, isSuccess ? 1 : 0);
        }
    }

    private void openAlertVideo(String localPath, AlertInfo alertInfo) {
        if (getActivity() != null) {
            // Remembered so that onResume can remove this alert if the deletion flag is set when
            // the user returns.
            playingInfo = alertInfo;
            Intent intent = new Intent(getActivity(), MessageAlertVideoPlayActivity.class);
            // The path is empty for type 13 alerts, which open without a download.
            intent.putExtra("path", localPath);
            intent.putExtra("alertInfo", alertInfo);
            intent.putExtra("nickname", getCameraName(alertInfo.uid));
            startActivity(intent);
        }
    }

    @Override
    protected void onHeaderRefreshed() {
        if (startTimeMillis != TimeUtil.parseTimeMillis(TimeUtil.today() + "000000")) {
        }
        super.onHeaderRefreshed();
    }

    @Override
    protected void queryAlerts(boolean isNew) {
        super.queryAlerts(isNew);
    }

    @Override
    protected void onLoadSuccess(List<AlertInfo> results) {
        // The base class fills the list first. Then the rows are redrawn, and only then is the
        // pending push matched against the freshly loaded alerts.
        super.onLoadSuccess(results);
        updateViewState();
        buildDynamicItems();
    }

    /**
     * Matches the pending push, if enabled, against the loaded alerts and opens the first match.
     * Example: with no match, loads one to three each post a refresh 3 s later and raise
     * retryCount to 1, 2 and 3; the fourth unmatched load finds retryCount 3 and discards the
     * push.
     */
    private void buildDynamicItems() {
        if (XGMessageReceiver.getPushEnabled()) {
            String deviceId = XGMessageReceiver.getDeviceId();
            long alertTime = XGMessageReceiver.getAlertTime();
            if (!TextUtils.isEmpty(deviceId)) {
                for (AlertInfo alertInfo : alertMessages) {
                    // matchesPush uses the push's device id and alert time, and the first matching
                    // alert ends the search.
                    if (alertInfo.matchesPush(deviceId, alertTime)) {
                        pushHandled = true;
                        // A retry already queued by an earlier pass is cancelled once the alert is
                        // found.
                        pullToRefresh.removeCallbacks(retryRunnable);
                        // Here isSpecialType chooses the download path, unlike openAlert's
                        // explicit type lists; type 13 plays directly and every other alert goes
                        // to the player.
                        if (alertInfo.isSpecialType()) {
                            downloadAlertVideo(alertInfo);
                        } else if (alertInfo.type == 13) {
                            openAlertVideo("", alertInfo);
                        } else {
                            jumpToPlayer(alertInfo);
                        }
                        // The same read marking as a tap, persisted so the pushed alert shows as
                        // read after later reloads.
                        alertInfo.count = 1;
                        AlertDbManager.getInstance().updateAlertInfo(alertInfo);
                        updateViewState();
                        break;
                    }
                }
                // Once the alert is handled, the else branch clears the push and resets both
                // counters, so the next push starts fresh.
                if (retryCount < 3 && !pushHandled) {
                    pullToRefresh.postDelayed(retryRunnable, 3000L);
                    retryCount++;
                } else {
                    XGMessageReceiver.resetPush();
                    retryCount = 0;
                    pushHandled = false;
                }
            } else {
                // A push with no device id cannot match anything and is dropped at once.
                XGMessageReceiver.resetPush();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment before the pushed alert is found cancels the pending refresh and
        // drops the push. A handled push was already reset in buildDynamicItems.
        if (hidden && !pushHandled) {
            pullToRefresh.removeCallbacks(retryRunnable);
            XGMessageReceiver.resetPush();
        }
    }

    /**
     * Loads a row thumbnail from the alert's first point pair. The pair's first and second values
     * are passed to ImageLoader as user name and url. A null pair leaves the image view as it is.
     */
    private void loadThumbnail(AlertInfo alertInfo, ImageView imageView) {
        Pair<String, String> urlPair = alertInfo.getFirstPointPair();
        if (urlPair != null) {
            final String userName = urlPair.first;
            final String url = urlPair.second;
            final String imagePath = alertInfo.getImagePath(getActivity().getApplicationContext());
            if (alertInfo.isExpired()) {
                // An expired alert first shows whatever image is already stored at the local path,
                // or the placeholder, while its record is refreshed.
                Glide.with(getActivity().getApplicationContext()).load(imagePath).asBitmap().placeholder(
                        R.drawable.ic_message_pic).dontAnimate().into(imageView);

                AlertManager.getInstance().updateAlert(getActivityHelper().getString("USER_NAME"),
                        alertInfo, new ResultCallback<Boolean>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Boolean data) {
                                if (data) {
                                    Pair<String, String> urlPairTemp = alertInfo.getFirstPointPair();
                                    // The refresh result can arrive after the fragment has been
                                    // detached, so the activity is checked before its context is
                                    // used. The pair is read again because the refresh may have
                                    // replaced it.
                                    if (urlPairTemp != null && getActivity() != null) {
                                        String userName = urlPairTemp.first;
                                        String url = urlPairTemp.second;
                                        String imagePath = alertInfo.getImagePath(getActivity().getApplicationContext());
                                        new ImageLoader().load(getActivity().getApplicationContext(), userName, url, imagePath, imageView, null);
                                    }
                                }
                            }
                        });
            } else {
                new ImageLoader().load(getActivity().getApplicationContext(), userName, url, imagePath, imageView, null);
            }
        }
    }

    /**
     * Binds the shared alert list below a header row. Each row's label, icon, read colours,
     * selection mark and thumbnail come from the alert's type, count, starred and isNew fields.
     */
    private final class AlertAdapter extends HeaderRecyclerAdapter {
        private List<AlertInfo> alerts;
        private Context context;

        public AlertAdapter(Context context, List<AlertInfo> alerts) {
            super(R.layout.alert_message_item);
            this.alerts = alerts;
            this.context = context;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they move when alerts are removed and do not identify an
            // alert.
            return position;
        }

        @Override
        public int getItemCount() {
            // One extra slot for the header view set in initViews.
            return alerts.size() + 1;
        }

        @Override
        public void bindItem(BaseRecyclerAdapter.BaseViewHolder holder, int position) {
            // Shifted by one for the header. Position 1 binds alerts[0], and position 0 never
            // reaches this method with a valid alert.
            final AlertInfo alertInfo = alerts.get(position - 1);
            holder.getTextView(R.id.messageItemTime).setText(TimeUtil.formatHourMinute(alertInfo.timestamp));
            // Types come in pairs that share a label. In openAlert the first type of each pair is
            // handled without a video and the second with a download, except 13 and 14, which are
            // handled the other way round.
            if (alertInfo.type == 1 || alertInfo.type == 2) {
                holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.checked_move));
            }
            if (alertInfo.type == 3 || alertInfo.type == 4) {
                holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.checked_human));
            }
            if (alertInfo.type == 5 || alertInfo.type == 6) {
                holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.checked_baby_crying));
            }
            if (alertInfo.type == 7 || alertInfo.type == 8) {
                holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.checked_gesture));
            }
            if (alertInfo.type == 9 || alertInfo.type == 10) {
                holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.checked_move_trace));
            }
            if (alertInfo.type == 13 || alertInfo.type == 14) {
                holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.checked_yi_take_photo));
            }
            if (alertInfo.type == 11 || alertInfo.type == 12) {
                holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.checked_abnormal_sound));
            }
            if (alertInfo.type == 15 || alertInfo.type == 16) {
                holder.getTextView(R.id.messageItemSmg).setText(context.getString(R.string.checked_yi_shoot));
            }


            holder.getTextView(R.id.messageNickname).setText(getCameraName(alertInfo.uid));

            // Every pair shows its unread icon while count is 0 and the checked variant once the
            // alert has been opened.
            if (alertInfo.type == 2 || alertInfo.type == 1) {
                if (alertInfo.count == 0) {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_ren);
                } else {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_ren_checked);
                }
            }
            if (alertInfo.type == 4 || alertInfo.type == 3) {
                if (alertInfo.count == 0) {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_move);
                } else {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_move_checked);
                }
            }
            if (alertInfo.type == 6 || alertInfo.type == 5) {
                if (alertInfo.count == 0) {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_baby_crying);
                } else {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_baby_crying_checked);
                }
            }
            if (alertInfo.type == 8 || alertInfo.type == 7) {
                if (alertInfo.count == 0) {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_gesture);
                } else {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_gesture_checked);
                }
            }
            if (alertInfo.type == 10 || alertInfo.type == 9) {
                if (alertInfo.count == 0) {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_move_trace);
                } else {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_move_trace_checked);
                }
            }
            if (alertInfo.type == 13 || alertInfo.type == 14) {
                if (alertInfo.count == 0) {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_yi_take_photo);
                } else {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_yi_take_photo_checked);
                }
            }
            if (alertInfo.type == 12 || alertInfo.type == 11) {
                if (alertInfo.count == 0) {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_abnormalnoise);
                } else {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_abnormalnoise_checked);
                }
            }
            if (alertInfo.type == 16 || alertInfo.type == 15) {
                if (alertInfo.count == 0) {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_yi_shoot);
                } else {
                    holder.getImageView(R.id.messageTypeAlertImg).setImageResource(R.drawable.alert_yi_shoot_checked);
                }
            }


            // The thumbnail is shown for the types in the first list and hidden for the second.
            // Here 13 shows a thumbnail, although openAlert plays it without a download.
            if (alertInfo.type == 2 || alertInfo.type == 4 ||
                    alertInfo.type == 6 || alertInfo.type == 8 ||
                    alertInfo.type == 10 || alertInfo.type == 13 ||
                    alertInfo.type == 16 || alertInfo.type == 12) {
                holder.getImageView(R.id.messageItemAlertImg).setVisibility(View.VISIBLE);
            } else if (alertInfo.type == 1 || alertInfo.type == 3 ||
                    alertInfo.type == 5 || alertInfo.type == 7 ||
                    alertInfo.type == 9 || alertInfo.type == 15 ||
                    alertInfo.type == 14 || alertInfo.type == 11) {
                holder.getImageView(R.id.messageItemAlertImg).setVisibility(View.GONE);
            }


            // Read rows use the same colour for both time and message text, while unread rows use
            // two separate colours.
            if (alertInfo.count == 0) {
                holder.getTextView(R.id.messageItemTime).setTextColor(context.getResources().getColor(R.color.alert_time_unread));
                holder.getTextView(R.id.messageItemSmg).setTextColor(context.getResources().getColor(R.color.alert_smg_unread));
            } else {
                holder.getTextView(R.id.messageItemTime).setTextColor(context.getResources().getColor(R.color.alert_time_read));
                holder.getTextView(R.id.messageItemSmg).setTextColor(context.getResources().getColor(R.color.alert_time_read));
            }

            // In edit mode the type icon area is replaced by a selection mark. Starred alerts show
            // as selected, and any alert that is not new shows the disabled mark whether or not it
            // is starred.
            if (editMode) {
                holder.findView(R.id.messageTypeLayout).setVisibility(View.GONE);
                holder.getImageView(R.id.messageImageChoose).setVisibility(View.VISIBLE);
                if (alertInfo.starred) {
                    holder.getImageView(R.id.messageImageChoose).setImageResource(R.drawable.message_select_pre);
                } else {
                    holder.getImageView(R.id.messageImageChoose).setImageResource(R.drawable.message_select_nor);
                }
                if (!alertInfo.isNew) {
                    holder.getImageView(R.id.messageImageChoose).setImageResource(R.drawable.message_select_dis);
                }
            } else {
                holder.findView(R.id.messageTypeLayout).setVisibility(View.VISIBLE);
                holder.getImageView(R.id.messageImageChoose).setVisibility(View.GONE);
            }

            // For thumbnail types, an existing local video file sets status 3 in memory only,
            // without saving, so a later tap in openAlert plays the file instead of downloading.
            if (alertInfo.type == 2 || alertInfo.type == 4 ||
                    alertInfo.type == 6 || alertInfo.type == 8 ||
                    alertInfo.type == 10 || alertInfo.type == 13 ||
                    alertInfo.type == 16 || alertInfo.type == 12) {
                String alertVideoPath = alertInfo.getVideoPath(context);
                String alertImage = alertInfo.getImagePath(context);
                if (!TextUtils.isEmpty(alertVideoPath) && new File(alertVideoPath).exists()) {
                    alertInfo.status = 3;
                }
                //读本地缩略图
                if (!TextUtils.isEmpty(alertImage) && new File(alertImage).exists()) {
                    Glide.with(MessageFragment.this).load(alertImage).asBitmap().placeholder(R.drawable.ic_message_pic).dontAnimate()
                            .into(holder.getImageView(R.id.messageItemAlertImg));
                } else {
                    //本地没有缩略图时重新加载
                    loadThumbnail(alertInfo, holder.getImageView(R.id.messageItemAlertImg));
                }
            }
        }
    }
}
