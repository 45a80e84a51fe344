/*
 * Shows a pageable list of timelapse videos from the user's cameras. It downloads one video at a
 * time from its HLS play URL into a local file with Hls2Mp4, and opens a player once a download
 * completes. Pages of 20 come from TimelapsedManager through header and footer refresh callbacks,
 * and each page is appended to both alertMessages and loadedMessages. Download and read state is
 * written back through TimelapsedDbManager. onCreate must run before the first appendAlerts,
 * because it arms needsSave, which makes the first load reset unfinished downloads and save the
 * whole list once. In selection mode the same rows are toggled instead, and newMessages collects
 * the rows to delete or mark read.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.message.TimelapsedAlertVideoPlayActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.HeaderRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.ads.TimelapsedDbManager;
import com.dorvania.yicamera.base.TimelapsedManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.dialog.LoadCallback;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.ShowEvent;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;
import com.syvolin.media.Hls2Mp4;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimelapsedFragment extends BaseMessageFragment<TimelapsedPhotography> {
    /**
     * One converter for the fragment. openOrDownload refuses a new download while it is running,
     * so at most one download is active at a time.
     */
    private Hls2Mp4 hlsConverter = new Hls2Mp4();
    /**
     * The photo being downloaded. The converter callbacks update this field rather than a captured
     * copy, which is why only one download may run.
     */
    private TimelapsedPhotography downloadingPhoto;
    /**
     * The photo last opened in the player. A later ShowEvent removes it from both lists.
     */
    private TimelapsedPhotography selectedPhoto;
    private rx.Subscription subscription;
    /**
     * Set in onCreate and cleared by buildDynamicItems, so the reset-and-save pass runs only after
     * the first page arrives.
     */
    private boolean needsSave;
    /**
     * Mirrors the base class selection mode. It decides whether a tap selects or plays, and the
     * adapter uses it to show the select icon.
     */
    private boolean editMode;

    @Override
    protected void openAlert(TimelapsedPhotography object, int viewId) {
        TimelapsedPhotography photo = (TimelapsedPhotography) object;
        openOrDownload(photo, viewId);
    }

    @Override
    protected void removeAlert(TimelapsedPhotography object) {
        toggleSelection((TimelapsedPhotography) object);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retires old timelapse records before any list is queried.
        TimelapsedManager.getInstance().retireOutOfDate(getActivity());
        // The subscription is kept so onDestroy can unsubscribe it. Delivery is moved to the main
        // thread because the handler touches the adapter.
        subscription = RxBus.getInstance().observe(ShowEvent.class)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<ShowEvent>() {
                    @Override
                    public void call(ShowEvent event) {
                        if (selectedPhoto != null) {
                            alertMessages.remove(selectedPhoto);
                            loadedMessages.remove(selectedPhoto);
                        }
                        messageAdapter.notifyDataSetChanged();
                    }
                });
        needsSave = true;
    }

    @Override
    protected void initViews(View parentView) {
        super.initViews(parentView);
        // Hides the cameraDynamicLayout section of the base layout, since this list does not use
        // it.
        parentView.findViewById(R.id.cameraDynamicLayout).setVisibility(View.GONE);
        // The adapter shares the alertMessages list instead of a copy, so appends and removals
        // show up after a notify call.
        messageAdapter = new TimelapsedAdapter(getActivity(), alertMessages);
        messageAdapter.setHeaderView(emptyWrapper);
        messageAdapter.setOnItemClickListener(this);
        messageAdapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(messageAdapter);
        initData();
    }

    @Override
    public void initData() {
        // Clears the event type filter before the base class reloads, so the timelapse query is
        // not restricted by it.
        eventTypeIds.clear();
        super.initData();
    }

    @Override
    protected List<String> getAlertDates() {
        List<String> cameraUids = new ArrayList<String>();
        // With no camera selected, every camera uid is queried. Otherwise only the selected camera
        // is queried.
        if (TextUtils.isEmpty(selectedCameraUid)) {
            cameraUids = getCameraUids();
        } else {
            cameraUids.add(selectedCameraUid);
        }
        return TimelapsedManager.getInstance().queryDevicesTimelapse(cameraUids);
    }

    @Override
    protected void resetQueryParams() {
        // Rebuilds the uid to nickname map from cameraList. A camera is kept only if it is a
        // favorite, has its function available and reports isLapseVideo.
        cameraNames.clear();
        for (DeviceInfo deviceInfo : cameraList) {
            if (deviceInfo.favorite && deviceInfo.isFunctionAvailable() && deviceInfo.isLapseVideo()) {
                cameraNames.put(deviceInfo.did, deviceInfo.nickName);
            }
        }
    }

    @Override
    public void setSelectionMode(boolean selectable) {
        super.setSelectionMode(selectable);
        editMode = selectable;
    }

    @Override
    protected void updateViewState() {
        // Skipped once the fragment is detached. Otherwise the notify is posted to the UI thread
        // so this can be called from any callback thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onLoadFinished() {
        if (alertCallback != null) alertCallback.onDataRefreshed();
    }

    @Override
    protected void appendAlerts(List<TimelapsedPhotography> photos) {
        if (photos != null) {
            // Each page is added to both lists. alertMessages backs the adapter and loadedMessages
            // backs select-all in requestData.
            alertMessages.addAll((List<TimelapsedPhotography>) photos);
            loadedMessages.addAll((List<TimelapsedPhotography>) photos);
        }
        buildDynamicItems();
        messageAdapter.notifyDataSetChanged();
    }

    private void buildDynamicItems() {
        if (!needsSave) return;
        // Downloads that did not finish are reset once after the first load
        for (int i = 0; i < alertMessages.size(); i++) {
            TimelapsedPhotography photo = alertMessages.get(i);
            if (photo.downloadState != 2) {
                photo.downloadState = 0;
                photo.downloadProgress = 0;
            }
        }
        // Saves the whole list, including the states just reset, so the database matches what is
        // shown.
        TimelapsedDbManager.getInstance().insertAll(alertMessages);
        needsSave = false;
    }

    @Override
    protected void showEmptyHint() {
        // When one camera is selected, has the lapse video ability and its network type is not 2,
        // a cloud icon and a subscription warning are shown instead of the date-based hint.
        if (!TextUtils.isEmpty(selectedCameraUid)) {
            DeviceInfo device = DevicesManager.getInstance().findDeviceByUid(selectedCameraUid);
            if (device != null
                    && device.hasAbility(PlatformConst.Abilities.LAPSE_VIDEO)
                    && device.getNetworkType() != 2) {
                emptyTitleText.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.message_cloud, 0, 0);
                emptyTitleText.setText(R.string.message_list_abilities_unsubcribe_warn);
                return;
            }
        }
        // Compares the query end time with 23:59:59 today. For example, an end time 12 days back
        // differs by more than 864,000,000 ms, which is 10 days, so the hint says nothing is kept
        // past 10 days.
        long current = TimeUtil.parseTimeMillis(TimeUtil.today() + "235959");
        boolean tenDaysAgo = current - endTimeMillis >= 10 * 24 * 60 * 60 * 1000L;
        if (tenDaysAgo) {
            emptyTitleText.setText(getString(R.string.alert_no_save_message, 10));
        } else {
            emptyTitleText.setText(R.string.alert_no_timelapsed);
        }
        understandText.setText(R.string.alert_understand_timelapsed_feature);
        understandText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUnderstandClick() {
        if (getActivity() == null) return;
        TimelapsedSampleDialogFragment.newInstance().show(getFragmentManager());
    }

    @Override
    protected void onHeaderRefreshed() {
        AntsLog.d("TimelapsedFragment", "getHeaderRefresh isPullHeaderRefreshSuccess : " + headerLoadEnabled);
        // headerLoadEnabled guards against overlapping header requests. It is cleared here and set
        // again in either callback.
        if (!headerLoadEnabled) return;
        headerLoadEnabled = false;
        // The header refresh always loads the first window, rows 0 to 20.
        TimelapsedManager.getInstance().refreshHeader(selectedCameraUid, startTimeMillis, endTimeMillis,
                0, 20, new LoadCallback<List<TimelapsedPhotography>>() {
                    @Override
                    public void onSuccess(List<TimelapsedPhotography> result) {
                        AntsLog.d("TimelapsedFragment", " result: " + result.size());
                        headerLoadEnabled = true;
                        pullToRefresh.onHeaderRefreshComplete();
                        onLoadSuccess(result);
                        // Setting pageNum to 1 after a header load makes the next footer load ask
                        // for rows 20 to 40.
                        pageNum = 1;
                    }

                    @Override
                    public void onStart() {
                        headerLoadEnabled = true;
                        AntsLog.d("TimelapsedFragment", "getHeaderRefresh onFailure");
                        pullToRefresh.onHeaderRefreshComplete();
                        refreshEmptyState();
                    }

                    @Override
                    public void onFailure() {
                        AntsLog.d("TimelapsedFragment", "getHeaderRefresh onUpdate");
                        // Resets paging to the first window before querying again.
                        pageNum = 0;
                        queryAlerts(false);
                    }
                });
    }

    @Override
    protected void queryAlerts(final boolean isHeaderFresh) {
        AntsLog.d("TimelapsedFragment", "getFooterRefresh pageNum :" + pageNum + ", isPullFooterRefreshSuccess : " + footerLoadEnabled);
        // footerLoadEnabled keeps one footer request in flight at a time. It is set again in
        // onSuccess and onStart.
        if (!footerLoadEnabled) return;
        footerLoadEnabled = false;
        // Each page is a 20-row window from pageNum * 20 to (pageNum + 1) * 20. For example,
        // pageNum 2 asks for rows 40 to 60.
        TimelapsedManager.getInstance().refreshFooter(isHeaderFresh, selectedCameraUid, startTimeMillis, endTimeMillis,
                pageNum * 20, (pageNum + 1) * 20, new LoadCallback<List<TimelapsedPhotography>>() {
                    @Override
                    public void onSuccess(List<TimelapsedPhotography> result) {
                        footerLoadEnabled = true;
                        AntsLog.d("TimelapsedFragment", "getFooterRefresh onSuccess, result:" + result.size());
                        pullToRefresh.onFooterRefreshComplete();
                        onLoadSuccess(result);
                        // pageNum advances only after a successful page, so a footer load that
                        // ends in onStart asks for the same window again next time.
                        pageNum++;
                    }

                    @Override
                    public void onStart() {
                        footerLoadEnabled = true;
                        AntsLog.d("TimelapsedFragment", "getFooterRefresh onFailure");
                        pullToRefresh.onFooterRefreshComplete();
                    }

                    @Override
                    public void onFailure() {
                        AntsLog.d("TimelapsedFragment", "getFooterRefresh onUpdate");
                        pageNum = 0;
                        queryAlerts(false);
                    }
                });
    }

    /**
     * In selection mode a tap toggles the selection instead of playing or downloading. Outside it, a
     * downloaded photo is marked clicked and saved after the player opens.
     */
    protected void openOrDownload(TimelapsedPhotography photo, int position) {
        // Outside selection mode a downloaded photo opens at once. Otherwise a download starts,
        // unless the converter is busy, in which case only a message is shown.
        if (!editMode) {
            if (photo.isDownloaded()) {
                openPlayer(photo);
                photo.isClicked = true;
                TimelapsedDbManager.getInstance().insert(photo);
            } else {
                if (hlsConverter.isRunning()) {
                    getActivityHelper().showMessage(R.string.camera_player_timelapsed_downloading);
                } else {
                    photo.isClicked = true;
                    downloadPhoto(photo, position);
                }
            }
        } else {
            updateAlertSelection(photo);
        }
        // Refreshes every row so the changed isClicked or selection state is drawn.
        messageAdapter.notifyDataSetChanged();
    }

    private void openPlayer(TimelapsedPhotography photo) {
        Intent intent = new Intent(getActivity(), TimelapsedAlertVideoPlayActivity.class);
        // The photo goes to the player as the alertInfo extra. Remembering it in selectedPhoto
        // lets a ShowEvent remove it from the list later.
        intent.putExtra("alertInfo", photo);
        selectedPhoto = photo;
        // Any failure to start the activity is only printed, so the list stays usable.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void requestData(boolean isRequestData) {
        // Select-all or select-none: every loaded photo's isDownloading flag is set to the
        // argument, and newMessages is rebuilt to hold exactly the flagged ones.
        newMessages.clear();
        for (TimelapsedPhotography photo : loadedMessages) {
            photo.isDownloading = isRequestData;
            if (photo.isDownloading) newMessages.add(photo);
        }
    }

    protected void toggleSelection(TimelapsedPhotography photo) {
        // Flips isDownloading and keeps newMessages in step with it. The adapter draws this flag
        // as the ivSelect checked state.
        photo.isDownloading = !photo.isDownloading;
        if (photo.isDownloading) {
            newMessages.add(photo);
        } else {
            newMessages.remove(photo);
        }
    }

    public void deleteSelected() {
        // With nothing selected, only a hint message is shown and nothing is deleted.
        if (newMessages.size() > 0) {
            activity.showLoading();

            TimelapsedManager.getInstance().deleteTimelapses(newMessages, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    activity.dismissLoading();
                    // On success the deleted rows leave both lists.
                    alertMessages.removeAll(newMessages);
                    loadedMessages.removeAll(newMessages);
                    // If the list becomes empty, paging restarts from window 0 with the header
                    // flag set. Otherwise only the empty state is refreshed.
                    if (alertMessages.size() == 0) {
                        pageNum = 0;
                        queryAlerts(true);
                    } else {
                        refreshEmptyState();
                    }
                    updateViewState();
                    onLoadFinished();
                    getActivityHelper().showMessage(R.string.delete_success);
                }

                @Override
                public void onStart() {
                    activity.dismissLoading();
                    getActivityHelper().showMessage(R.string.delete_failed);
                }
            });
        } else {
            getActivityHelper().showMessage(R.string.alert_delete_no_message);
        }
    }

    public void markSelectedRead() {
        for (TimelapsedPhotography photo : newMessages) {
            // Marks each selected photo read and clears its selection flag, then saves the
            // selection in one insertAll.
            photo.isClicked = true;
            photo.isDownloading = false;
        }
        updateViewState();
        TimelapsedDbManager.getInstance().insertAll(newMessages);
        getActivityHelper().showMessage(R.string.alert_readed_success);
    }

    private void downloadPhoto(TimelapsedPhotography photo, final int position) {
        AntsLog.d("TimelapsedFragment", " download: " + photo);
        showToast(getString(R.string.timelapsed_msg_start_download));
        // The local destination comes from the photo itself. It is stored into filePath only when
        // onComplete fires.
        final String destPath = photo.getFilePath(getActivity());
        downloadingPhoto = photo;
        // Marks the row as downloading before the converter starts, so the adapter shows the
        // progress overlay from the first update.
        downloadingPhoto.downloadState = 1;
        updatePhoto(downloadingPhoto, position);
        hlsConverter.start(photo.videoPlayUrl, destPath, "timelapsed");
        hlsConverter.setInfoListener(new Hls2Mp4.InfoListener() {
            @Override
            public void onStart() {
                AntsLog.d("TimelapsedFragment", "onStart");
            }

            @Override
            public void onComplete() {
                AntsLog.d("TimelapsedFragment", "onComplete");
                // filePath is set before state 2 is recorded, so the row and the player read a
                // finished file path.
                downloadingPhoto.filePath = destPath;
                downloadingPhoto.downloadState = 2;
                updatePhoto(downloadingPhoto, position);
            }

            @Override
            public void onCancelled() {
                AntsLog.d("TimelapsedFragment", " onCancelled: ");
                // Cancel and error both store state 3. The first-load pass in buildDynamicItems
                // resets any state other than 2 back to 0.
                downloadingPhoto.downloadState = 3;
                updatePhoto(downloadingPhoto, position);
            }

            @Override
            public void onWarning(int type) {
                AntsLog.d("TimelapsedFragment", " onInfo  " + type);
            }

            @Override
            public void onErrorData(int errCode) {
                AntsLog.d("TimelapsedFragment", " onError   " + errCode);
                showToast(getString(R.string.timelapsed_msg_start_download_failed));
                downloadingPhoto.downloadState = 3;
                updatePhoto(downloadingPhoto, position);
            }

            @Override
            public void onProgress(int percent) {
                AntsLog.d("TimelapsedFragment", " onProgress  progress: " + percent);
                // Each progress report is saved and redrawn through updatePhoto, which updates
                // only the row at the given position.
                downloadingPhoto.downloadProgress = percent;
                updatePhoto(downloadingPhoto, position);
            }

            @Override
            public void onSize(int size) {
                // Only the size is stored here. It is saved with the next updatePhoto call and
                // shown by the adapter once the row reaches state 2.
                downloadingPhoto.downloadedSize = size;
            }
        });
    }

    private void showToast(final String message) {
        // Does nothing once detached. Otherwise the message is posted to the UI thread so
        // converter callbacks can call it.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivityHelper().showMessage(message);
            }
        });
    }

    private void updatePhoto(final TimelapsedPhotography photo, final int position) {
        // Only photos already in the database are saved and redrawn. For an unknown photo, a
        // running conversion is cancelled and its listener removed, then the whole list is
        // refreshed.
        boolean exist = TimelapsedDbManager.getInstance().isExist(photo.devUid, photo.id);
        if (exist) {
            TimelapsedDbManager.getInstance().insert(photo);
            if (getActivity() == null) return;
            // The list is only read and changed on the UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TimelapsedPhotography old = null;
                    if (alertMessages != null) {
                        for (TimelapsedPhotography current : alertMessages) {
                            // The list entry is matched by isSameId and updated in place with
                            // copyFrom, so the adapter's list object gets the new state.
                            if (current.isSameId(photo)) {
                                old = current;
                                old.copyFrom(photo);
                                break;
                            }
                        }
                    }
                    if (old != null && getActivity() != null) {
                        // Row updates and auto-play happen only while both this fragment and its
                        // parent are visible to the user.
                        boolean isDate = initAlertDataCalendar();
                        if (isDate) {
                            // The first adapter row is the header
                            messageAdapter.notifyItemChanged(position + 1);
                            // A finished download opens the player automatically, unless selection
                            // mode is on.
                            if (old.downloadState == 2 && !editMode) {
                                openPlayer(old);
                            }
                        }
                    }
                }
            });
        } else {
            if (hlsConverter != null && hlsConverter.isRunning()) {
                hlsConverter.cancel();
                hlsConverter.removeInfoListener();
            }
            updateViewState();
        }
    }

    private boolean initAlertDataCalendar() {
        // True only when the parent fragment exists, and both it and this fragment are visible and
        // have the user visible hint set.
        boolean isDate = getParentFragment() != null
                && (getParentFragment().isVisible()
                && getParentFragment().getUserVisibleHint())
                && (isVisible()
                && getUserVisibleHint());
        AntsLog.d("TimelapsedFragment", " isShowing: " + isDate);
        return isDate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the ShowEvent subscription so its handler no longer touches the removed adapter.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * Adapter whose row 0 is the header and whose rows 1 onward map to alertMessages one place
     * lower.
     */
    private final class TimelapsedAdapter extends HeaderRecyclerAdapter {

        private List<TimelapsedPhotography> items;

        public TimelapsedAdapter(Context context, List<TimelapsedPhotography> items) {
            super(R.layout.alert_timelapsed_item);
            this.items = items;
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so ids shift when rows are removed.
            return position;
        }

        @Override
        public int getItemCount() {
            // The extra row is the header view.
            return items.size() + 1;
        }

        @Override
        public void bindItem(BaseRecyclerAdapter.BaseViewHolder vh, int position) {
            // Position 0 is the header, so row 1 shows alertMessages index 0.
            final TimelapsedPhotography timelapsedPhotography = alertMessages.get(position - 1);
            // createTime is scaled by 1000 before formatting, so it is taken as seconds.
            vh.getTextView(R.id.tvTime).setText(TimeUtil.formatTime(timelapsedPhotography.createTime * 1000L));
            vh.getTextView(R.id.tvDeviceName).setText(getCameraName(timelapsedPhotography.devUid));
            // Only rows in state 2 load a thumbnail from the local file and show a size. The size
            // is downloadedSize divided by 1048576, so 5242880 is shown as 5.00M.
            if (timelapsedPhotography.downloadState == 2) {
                com.bumptech.glide.Glide.with(TimelapsedFragment.this).load(timelapsedPhotography.filePath).asBitmap().placeholder(
                        R.drawable.img_camera_pic_def).into(vh.getImageView(R.id.ivThumbImage));
                vh.getTextView(R.id.tvVideoSize).setText(
                        String.format(Locale.getDefault(), "%.2fM",
                                timelapsedPhotography.downloadedSize / 1.048576E06F));
            } else {
                // Other rows get the default image and an empty size. Setting both every time
                // clears values left in a recycled view holder.
                vh.getImageView(R.id.ivThumbImage).setImageResource(R.drawable.img_camera_pic_def);
                vh.getTextView(R.id.tvVideoSize).setText("");
            }
            // Rows with isClicked set have all their views put in the selected state, which marks
            // them as read in the layout.
            if (timelapsedPhotography.isClicked) {
                vh.getImageView(R.id.ivItemType).setSelected(true);
                vh.getImageView(R.id.ivThumbImage).setSelected(true);
                vh.getTextView(R.id.tvTime).setSelected(true);
                vh.getTextView(R.id.tvDeviceName).setSelected(true);
                vh.getTextView(R.id.tvVideoSize).setSelected(true);
            } else {
                vh.getImageView(R.id.ivItemType).setSelected(false);
                vh.getImageView(R.id.ivThumbImage).setSelected(false);
                vh.getTextView(R.id.tvTime).setSelected(false);
                vh.getTextView(R.id.tvDeviceName).setSelected(false);
                vh.getTextView(R.id.tvVideoSize).setSelected(false);
            }
            // Selection mode swaps the type icon area for the select icon, and isDownloading
            // drives whether the icon is checked.
            if (editMode) {
                vh.findView(R.id.llItemTypeLayout).setVisibility(View.GONE);
                vh.getImageView(R.id.ivSelect).setVisibility(View.VISIBLE);
                if (timelapsedPhotography.isDownloading) {
                    vh.getImageView(R.id.ivSelect).setSelected(true);
                } else {
                    vh.getImageView(R.id.ivSelect).setSelected(false);
                }
            } else {
                vh.findView(R.id.llItemTypeLayout).setVisibility(View.VISIBLE);
                vh.getImageView(R.id.ivSelect).setVisibility(View.GONE);
            }

            // The loading overlay and progress bar show only while a row is in state 1.
            if (timelapsedPhotography.downloadState == 1) {
                vh.findView(R.id.rlLoading).setVisibility(View.VISIBLE);
                vh.getProgressBar(R.id.progressBarDownload).setProgress(timelapsedPhotography.downloadProgress);
            } else {
                vh.findView(R.id.rlLoading).setVisibility(View.GONE);
            }
        }
    }

}
