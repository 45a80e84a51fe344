/*
 * Shows the panoramic capture messages in a list, builds each missing panorama image on demand and
 * opens a viewer for finished ones. The base message fragment supplies the alert list, filters and
 * query paging. This class narrows the query to event type 101 and to favorite panorama cameras,
 * and reacts to the load and refresh hooks. The inner adapter binds each row. When an alert's
 * image file is absent, it may first refresh expired alert data through AlertManager and then run
 * a PanoramaTask through downloadPanorama. Each async result is matched to its row through the
 * image path stored as a view tag, and viewingAlert links a tap to a download that finishes later.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.message.PanoramaGuideActivity;
import com.dorvania.yicamera.activity.message.PanoramicCaptureViewerActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.HeaderRecyclerAdapter;
import com.dorvania.yicamera.ads.AlertDbManager;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.task.PanoramaTask;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

public class PanoramicFragment extends MyBaseMessageFragment {
    // Hides the network prompt once the delayed message arrives
    private Handler hideHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // What 10000 is posted only by initData, ten seconds after the prompt is
                // shown.
                case 10000:
                    noNetworkView.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * Copy of the base class selection state, kept in step by setSelectionMode, so that bindItem
     * and openAlert can read it directly.
     */
    private boolean selectionMode;
    private TextView netText;
    /**
     * Decoded once in initViews and passed as the watermark to every PanoramaTask that
     * downloadPanorama starts.
     */
    private Bitmap watermarkBitmap;
    /**
     * The alert last opened by a tap, set even when its image is not built yet. downloadPanorama
     * opens the viewer when this exact alert's build finishes, and onResume removes it from the
     * list when the delete flag is set.
     */
    private AlertInfo viewingAlert;
    /**
     * One-shot flag set from outside through setShowPrompt. The next initData shows the wait
     * prompt and clears it.
     */
    private boolean showPrompt;

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        netText = (TextView) view.findViewById(R.id.net_text);
        view.findViewById(R.id.cameraDynamicLayout).setVisibility(View.GONE);
        // The adapter shares the base class's alertMessages list, so later changes to that list
        // appear after notifyDataSetChanged. emptyWrapper becomes the header at adapter position
        // 0.
        messageAdapter = new PanoramicAdapter(getActivity(), alertMessages);
        messageAdapter.setHeaderView(emptyWrapper);
        messageAdapter.setOnItemClickListener(this);
        messageAdapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(messageAdapter);
        initData();
        watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.yi_water_marker);
    }

    @Override
    public void initData() {
        AntsLog.d("PanoramicFragment", "initMessage  isShowPrompt" + showPrompt);
        // Replaces the event type filter with the single id 101 before the base initData runs.
        eventTypeIds.clear();
        eventTypeIds.add(101);
        super.initData();
        if (showPrompt) {
            showPrompt = false;
            noNetworkView.setVisibility(View.VISIBLE);
            netText.setText(R.string.alert_panoramic_capture_wait_prompt);
            // Removing any pending hide first restarts the timer, so a prompt shown again stays up
            // the full 10000 ms instead of vanishing early.
            hideHandler.removeMessages(10000);
            hideHandler.sendEmptyMessageDelayed(10000, 10000);
        }
        // A device id left in preferences selects the filter entry whose Pair.second matches it.
        // The key is then blanked whether or not a match was found, so it affects one load only.
        String uid = PreferenceHelper.getInstance().getString("ALERT_MESSAGE_DEVICE_DID");
        AntsLog.d("PanoramicFragment", " uid: " + uid + " typeList.size: " + filterItems.size());
        if (!TextUtils.isEmpty(uid)) {
            int index = -1;
            for (int i = 0; i < filterItems.size(); i++) {
                Pair<String, String> item = filterItems.get(i);
                AntsLog.d("PanoramicFragment", " typeList: " + item.second);
                if (uid.equals(item.second)) {
                    index = i;
                    break;
                }
            }
            // With no match, the current filter selection is left unchanged.
            if (index != -1) {
                selectItem(index);
            }
            PreferenceHelper.getInstance().putString("ALERT_MESSAGE_DEVICE_DID", "");
        }
    }

    @Override
    protected void resetQueryParams() {
        // Rebuilds the did-to-nickname map from scratch. Only cameras that are favorites, have
        // functions available and support panorama photos get an entry.
        cameraNames.clear();
        for (DeviceInfo deviceInfo : cameraList) {
            if (deviceInfo.favorite && deviceInfo.isFunctionAvailable() && deviceInfo.isPanoramaPhoto()) {
                cameraNames.put(deviceInfo.did, deviceInfo.nickName);
            }
        }
    }

    public void setShowPrompt(boolean showPrompt) {
        this.showPrompt = showPrompt;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        super.setSelectionMode(selectionMode);
        // Stored after the base call so that the adapter and openAlert see the new mode.
        this.selectionMode = selectionMode;
    }

    @Override
    protected void updateViewState() {
        // Row contents depend on selectionMode and on per-alert flags, so every row is rebound.
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onLoadFinished() {
        if (alertCallback != null) {
            alertCallback.onDataRefreshed();
        }
        StatisticHelper.sendDeletePanoramaMessage(getActivity(), newMessages.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delete flag is cleared only together with removing viewingAlert. If no alert was
        // being viewed, the flag stays set for a later resume.
        if (PreferenceHelper.getInstance().getBoolean("isDeletePanoramic", false)) {
            if (viewingAlert != null) {
                alertMessages.remove(viewingAlert);
                messageAdapter.notifyDataSetChanged();
                viewingAlert = null;
                PreferenceHelper.getInstance().putBoolean("isDeletePanoramic", false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every pending message keeps the delayed hide from touching noNetworkView after
        // the fragment is destroyed.
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Passes the alert itself and its camera nickname to the viewer, then logs the view click.
     */
    private void openViewer(AlertInfo alertInfo) {
        Intent intent = new Intent(getActivity(), PanoramicCaptureViewerActivity.class);
        intent.putExtra("alertInfo", alertInfo);
        intent.putExtra("nickname", getCameraName(alertInfo.uid));
        startActivity(intent);
        StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.PANORAMA_MESSAGE_VIEW);
    }

    @Override
    protected void openAlert(AlertInfo alertInfo, int position) {
        if (!selectionMode) {
            // Taps made while offline are refused unless status is 3, the value the adapter sets
            // once the image file exists locally.
            if (!getActivityHelper().isNetworkConnected() && alertInfo.status != 3) {
                getActivityHelper().showToast(R.string.camera_not_network);
                return;
            }
            // Count 1 marks the alert read, since bindItem draws count 0 as unread. The change is
            // persisted before the file check.
            alertInfo.count = 1;
            // Remembered even when the image is missing, so a build finishing later in
            // downloadPanorama opens the viewer for this alert.
            viewingAlert = alertInfo;
            AlertDbManager.getInstance().updateAlertInfo(alertInfo);
            String alertImagePath = alertInfo.getImagePath(getActivity());
            File alertImageFile = new File(alertImagePath);
            if (alertImageFile.exists()) {
                openViewer(alertInfo);
            } else {
                // Status 4 is the value written by every failed refresh or build, so it gets the
                // failure message. Any other status gets the still-building message.
                if (alertInfo.status != 4) {
                    getActivityHelper().showMessage(R.string.alert_panoramic_capture_synthesis_prompt);
                } else {
                    getActivityHelper().showMessage(R.string.alert_panoramic_capture_fail_prompt);
                }
            }
        } else {
            // In selection mode a tap changes the selection instead of opening the alert.
            updateAlertSelection(alertInfo);
        }
        // Rebinds so that the read color and the selection icons update. The offline early return
        // skips this.
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void showEmptyHint() {
        // A selected camera that has the panorama ability and a network type other than 2 gets the
        // cloud hint. It returns before the understand link is made visible.
        if (!TextUtils.isEmpty(selectedCameraUid)) {
            DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(selectedCameraUid);
            if (deviceInfo != null
                    && deviceInfo.hasAbility(PlatformConst.Abilities.PANORAMA_PHOTO)
                    && deviceInfo.getNetworkType() != 2) {
                emptyTitleText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.message_cloud, 0, 0);
                emptyTitleText.setText(R.string.message_list_abilities_unsubcribe_warn);
                return;
            }
        }
        // 604800000 ms = seven days
        boolean isOverSevenDays = TimeUtil.parseTimeMillis(TimeUtil.today() + "235959") - endTimeMillis >= 604800000L;
        // Measures from the end of today (23:59:59) back to the query end. An end time of 23:59:59
        // seven days ago gives exactly 604800000, which counts as over seven days and shows the
        // retention text.
        if (isOverSevenDays) {
            emptyTitleText.setText(getString(R.string.alert_no_save_message, 7));
        } else {
            emptyTitleText.setText(R.string.alert_no_panorama);
        }
        // The guide link shows with both empty-list texts set above.
        understandText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUnderstandClick() {
        Intent intent = new Intent(getActivity(), PanoramaGuideActivity.class);
        startActivity(intent);
        StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.PANORAMA_CLICK_GUIDE);
    }

    @Override
    protected void onHeaderRefreshed() {
        // A refresh whose start is not today's midnight is logged with true, while queryAlerts
        // logs the same event with false on each query.
        long startTimeToday = TimeUtil.parseTimeMillis(TimeUtil.today() + "000000");
        if (startTimeMillis != startTimeToday) {
            StatisticHelper.sendPanoramaPullRefresh(getActivity(), true);
        }
        super.onHeaderRefreshed();
    }

    @Override
    protected void queryAlerts(boolean pullDown) {
        super.queryAlerts(pullDown);
        StatisticHelper.sendPanoramaPullRefresh(getActivity(), false);
    }

    @Override
    protected void onLoadSuccess(List<AlertInfo> newDataList) {
        super.onLoadSuccess(newDataList);
        messageAdapter.notifyDataSetChanged();
        // The received count is reported only when the query starts at today's midnight.
        long startTimeToday = TimeUtil.parseTimeMillis(TimeUtil.today() + "000000");
        if (startTimeMillis == startTimeToday) {
            StatisticHelper.sendPanoramaMessageCount(getActivity(), newDataList.size());
        }
    }

    /**
     * Binds each alert row below the header and starts image work for rows whose panorama file is
     * missing.
     */
    private final class PanoramicAdapter extends HeaderRecyclerAdapter {

        private List<AlertInfo> alertInfoList;
        private Context context;

        public PanoramicAdapter(Context context, List<AlertInfo> alertInfoList) {
            super(R.layout.alert_panoramic_item);
            this.context = context;
            this.alertInfoList = alertInfoList;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an alert's id changes when items before it are added or
            // removed.
            return position;
        }

        // One extra slot for the header at position 0
        @Override
        public int getItemCount() {
            return alertInfoList.size() + 1;
        }

        @Override
        public void bindItem(BaseRecyclerAdapter.BaseViewHolder viewHolder, int i) {
            // Adapter position 0 is the header, so position i shows alert i - 1; position 1 maps
            // to the first alert.
            final AlertInfo info = alertInfoList.get(i - 1);
            viewHolder.getTextView(R.id.panoramicNicknameText).setText(getCameraName(info.uid));
            viewHolder.getTextView(R.id.panoramicTimeText).setText(TimeUtil.formatTime(info.timestamp));
            // Count 0 draws the nickname selected and in the unread color. openAlert sets count to
            // 1.
            if (info.count == 0) {
                viewHolder.getTextView(R.id.panoramicNicknameText).setSelected(true);
                viewHolder.getTextView(R.id.panoramicNicknameText).setTextColor(context.getResources().getColor(R.color.alert_time_unread));
            } else {
                viewHolder.getTextView(R.id.panoramicNicknameText).setSelected(false);
                viewHolder.getTextView(R.id.panoramicNicknameText).setTextColor(context.getResources().getColor(R.color.alert_time_read));
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.findView(R.id.panoramicItemLayout).getLayoutParams();
            RelativeLayout.LayoutParams nicknameTextViewParams = (RelativeLayout.LayoutParams) viewHolder.getTextView(R.id.panoramicNicknameText).getLayoutParams();
            if (selectionMode) {
                viewHolder.getImageView(R.id.panoramicImageChoose).setVisibility(View.VISIBLE);
                if (info.starred)
                    viewHolder.getImageView(R.id.panoramicImageChoose).setImageResource(R.drawable.message_select_pre);
                else
                    viewHolder.getImageView(R.id.panoramicImageChoose).setImageResource(R.drawable.message_select_nor);
                // Alerts not flagged isNew always get the disabled icon, overriding the starred
                // choice just made.
                if (!info.isNew) {
                    viewHolder.getImageView(R.id.panoramicImageChoose).setImageResource(R.drawable.message_select_dis);
                }
                // Selection mode sets the item's left margin to -50dp and the nickname's to 65dp,
                // and normal mode restores 0 and 15dp. Both params are reapplied below because a
                // holder is reused across modes.
                layoutParams.leftMargin = DensityUtil.dip2px(-50);
                nicknameTextViewParams.leftMargin = DensityUtil.dip2px(65);
            } else {
                viewHolder.getImageView(R.id.panoramicImageChoose).setVisibility(View.GONE);
                layoutParams.leftMargin = 0;
                nicknameTextViewParams.leftMargin = DensityUtil.dip2px(15);
            }
            viewHolder.findView(R.id.panoramicItemLayout).setLayoutParams(layoutParams);
            viewHolder.getTextView(R.id.panoramicNicknameText).setLayoutParams(nicknameTextViewParams);
            final String imagePath = info.getImagePath(context);
            // The path tag records which alert this reused view currently shows. downloadPanorama
            // and hidePromptIfLoaded compare it with their own path to tell whether the row still
            // belongs to their alert.
            viewHolder.getImageView(R.id.panoramicImageView).setTag(R.id.glide_image_uri, imagePath);
            File alertImageFile = new File(imagePath);
            if (alertImageFile.exists()) {
                // A file on disk sets status 3 in memory only, with no database write.
                info.status = 3;
                viewHolder.getTextView(R.id.panoramicCapturePrompt).setVisibility(View.GONE);
                // The decode size is the screen width by 5/28 of it, using integer division; a
                // 1080 px wide screen gives 1080 x 192.
                com.bumptech.glide.Glide.with(PanoramicFragment.this)
                        .load(imagePath)
                        .asBitmap()
                        .override(DensityUtil.screenWidth, DensityUtil.screenWidth * 5 / 28)
                        .placeholder(R.drawable.img_panorama_pic)
                        .into(viewHolder.getImageView(R.id.panoramicImageView));
            } else {
                viewHolder.getImageView(R.id.panoramicImageView).setImageResource(R.drawable.img_panorama_pic);
                // With no file, the placeholder shows, and the building prompt is shown unless
                // status is 4.
                if (info.status != 4) {
                    viewHolder.getTextView(R.id.panoramicCapturePrompt).setVisibility(View.VISIBLE);
                } else {
                    viewHolder.getTextView(R.id.panoramicCapturePrompt).setVisibility(View.GONE);
                }
            }
            // Refresh or build work starts only when tryAcquireNotify returns true. The two views
            // are captured as finals for the callbacks.
            if (info.tryAcquireNotify()) {
                final TextView panoramicCapturePrompt = viewHolder.getTextView(R.id.panoramicCapturePrompt);
                final ImageView panoramicImageView = viewHolder.getImageView(R.id.panoramicImageView);
                // Expired alerts fetch fresh data first. Status becomes 1 while fetching and 2
                // while building, but an existing 4 is never overwritten by either.
                if (info.isExpired()) {
                    if (info.status != 4) {
                        info.status = 1;
                    }
                    // Refresh the expired picture data before synthesizing
                    AlertManager.getInstance().updateVideoUrl(getActivityHelper().getString("USER_NAME"), info, new ResultCallback<AlertInfo>() {
                        @Override
                        public void onSuccess(AlertInfo data) {
                            // The fetched points, picture and times are copied onto the bound
                            // alert and saved before the build starts. A null result is handled
                            // the same way as onFailure.
                            if (data != null) {
                                info.xPoints = data.xPoints;
                                info.picture = data.picture;
                                info.receivedTime = data.receivedTime;
                                info.endTime = data.endTime;
                                if (info.status != 4) {
                                    info.status = 2;
                                }
                                AlertDbManager.getInstance().updateAlertInfo(info);
                                downloadPanorama(info, imagePath, panoramicImageView, panoramicCapturePrompt);
                            } else {
                                info.status = 4;
                                AlertDbManager.getInstance().updateAlertInfo(info);
                                hidePromptIfLoaded(panoramicImageView, panoramicCapturePrompt, imagePath);
                            }
                        }

                        @Override
                        public void onFailure() {
                            info.status = 4;
                            AlertDbManager.getInstance().updateAlertInfo(info);
                            hidePromptIfLoaded(panoramicImageView, panoramicCapturePrompt, imagePath);
                        }
                    });
                } else {
                    // Unexpired alerts go straight to the build with status 2, keeping an existing
                    // 4.
                    if (info.status != 4) {
                        info.status = 2;
                    }
                    downloadPanorama(info, imagePath, panoramicImageView, panoramicCapturePrompt);
                }
            }
        }
    }

    /**
     * Runs a PanoramaTask over the alert's x and y points, writing to imagePath with the shared
     * watermark. Both callbacks do nothing once getActivity() returns null.
     */
    private void downloadPanorama(final AlertInfo info, final String imagePath, final ImageView imageView, final TextView panoramicCapturePrompt) {
        new PanoramaTask(watermarkBitmap, false).execute(new PanoramaTask.PanoramaParams(info.xPoints, info.yPoints, imagePath, new PanoramaTask.PanoramaListener() {
            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    String oldImageUri = (String) imageView.getTag(R.id.glide_image_uri);
                    // If the view still shows this alert, status 3 is saved and the image is
                    // loaded into it. Otherwise the whole list is rebound so that the alert's
                    // current row, if any, finds the new file.
                    if (!TextUtils.isEmpty(oldImageUri) && oldImageUri.equals(imagePath)) {
                        info.status = 3;
                        AlertDbManager.getInstance().updateAlertInfo(info);
                        panoramicCapturePrompt.setVisibility(View.GONE);
                        StatisticHelper.sendPanoramaMessageResult(getActivity(), true);
                        // Loads with the application context, whereas bindItem loads with the
                        // fragment.
                        com.bumptech.glide.Glide.with(getActivity().getApplicationContext())
                                .load(imagePath)
                                .asBitmap()
                                .override(DensityUtil.screenWidth, DensityUtil.screenWidth * 5 / 28)
                                .placeholder(R.drawable.img_panorama_pic)
                                .into(imageView);
                        // Identity check: the viewer opens automatically only for the very alert
                        // object tapped in openAlert.
                        if (viewingAlert == info) {
                            openViewer(info);
                        }
                    } else {
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure() {
                if (getActivity() != null) {
                    StatisticHelper.sendPanoramaMessageResult(getActivity(), false);
                    // Failure saves status 4, which openAlert and bindItem treat as a failed
                    // build.
                    info.status = 4;
                    AlertDbManager.getInstance().updateAlertInfo(info);
                    hidePromptIfLoaded(imageView, panoramicCapturePrompt, imagePath);
                }
            }
        }));
    }

    /**
     * Hides the prompt when the view still shows imagePath. If the view has been reused for
     * another alert, it rebinds the whole list instead so that the right rows update.
     */
    private void hidePromptIfLoaded(ImageView panoramicImageView, TextView panoramicCapturePrompt, String imagePath) {
        String oldImageUri = (String) panoramicImageView.getTag(R.id.glide_image_uri);
        if (!TextUtils.isEmpty(oldImageUri) && oldImageUri.equals(imagePath)) {
            panoramicCapturePrompt.setVisibility(View.GONE);
        } else {
            messageAdapter.notifyDataSetChanged();
        }
    }

}
