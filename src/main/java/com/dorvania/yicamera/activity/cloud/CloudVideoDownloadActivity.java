/*
 * Shows the current user's cloud-video download records from the record database, with each row's
 * state, progress, speed and saved size. Users can play a finished video, retry a failed one, or
 * select rows in edit mode and delete them. A running download is tracked by a listener registered
 * with the shared download manager; its callbacks only write fields. A runnable posted every
 * second copies those fields into the downloading row and refreshes it, and it stops rescheduling
 * once the end flag is set. Per record, level holds progress, status holds the byte size and read
 * holds the edit-mode selection.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.album.VideoPlayActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.CloudRecordDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.AccountManager;
import com.dorvania.yicamera.base.CloudRecordManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.MessageRecord;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Download state kept in MessageRecord.count: 0 = finished, 1 = downloading, 2 = failed
public class CloudVideoDownloadActivity extends BaseActivity implements View.OnClickListener, BaseRecyclerAdapter.ItemClickListener {
    private final static String TAG = "CloudVideoDownloadActivity";
    private View showTitleLayout;
    private View editTitleLayout;
    private ImageView deleteButton;
    private TextView deleteChooseText;
    private TextView deleteTitleText;
    private TextView mobileSizeText;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;
    private boolean isEditMode;
    private boolean isAllSelected;
    private List<MessageRecord> selectedItems;
    /**
     * Position in cloudRecordList of the row being downloaded, or -1 when there is none; because
     * it is a position, it must be recomputed whenever rows are removed.
     */
    private int downloadingIndex = -1;
    /**
     * Latest value from onProgress; it drives the downloading row's progress bar while the
     * download runs.
     */
    private int currentProgress;
    /**
     * Value of downloadedBytes at the previous bind of the downloading row; the speed shown is the
     * difference between the two.
     */
    private int lastDownloadedBytes;
    private int downloadedBytes;
    /**
     * True whenever no download is active; initData sets it to true before any resume check, and
     * only a resumed or retried download sets it back to false.
     */
    private boolean isDownloadEnd;
    /**
     * Read only once isDownloadEnd is true, to choose between the finished state (0) and the
     * failed state (2).
     */
    private boolean isDownloadSuccess;
    private DownloadEventHandler downloadEventHandler;
    private List<MessageRecord> cloudRecordList = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Polls once a second. While the download runs it reposts itself and rebinds the row, so
     * onBindItem picks up the live progress and speed. Once the end flag is set, it writes the
     * final progress, the byte size and the end state into the record and stops rescheduling; that
     * last rebind shows the final state.
     */
    private Runnable updateDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            AntsLog.d(TAG, "updateDownloadRunnable isDownloadEnd : " + isDownloadEnd + ", mDownloadItem : " + downloadingIndex);
            if (isDownloadEnd) {
                MessageRecord info = cloudRecordList.get(downloadingIndex);
                info.level = currentProgress;
                info.status = downloadedBytes;
                if (isDownloadSuccess) {
                    info.count = 0;

                } else {
                    info.count = 2;
                }

                // Drops any extra post made by onRecordStarted or a retry, so nothing polls after
                // the end.
                handler.removeCallbacks(updateDownloadRunnable);
            } else {
                handler.postDelayed(updateDownloadRunnable, 1000);
            }
            adapter.notifyItemChanged(downloadingIndex);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_video_download);
        // initViews must run before initData, because initData can call updateItemStatus, which
        // needs the adapter; initStorageInfo needs mobileSizeText.
        initViews();
        initData();
        initStorageInfo();
    }

    private void initViews() {
        mobileSizeText = (TextView) findView(R.id.mobileTotalSizeText);
        showTitleLayout = findView(R.id.titleLayoutShow);
        editTitleLayout = findView(R.id.titleLayoutEdit);
        deleteButton = (ImageView) findView(R.id.videoMessageDelete);
        deleteButton.setEnabled(false);
        deleteChooseText = (TextView) findView(R.id.videoMessageDeleteChoose);
        deleteTitleText = (TextView) findView(R.id.videoMessageDeleteTitle);

        deleteButton.setOnClickListener(this);
        deleteChooseText.setOnClickListener(this);
        findView(R.id.ivBack).setOnClickListener(this);
        findView(R.id.videoMessageEdit).setOnClickListener(this);
        findView(R.id.videoMessageDeleteCancel).setOnClickListener(this);

        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BaseRecyclerAdapter(R.layout.item_cloud_video_download) {
            @Override
            public void onBindItem(BaseViewHolder holder, int position) {
                MessageRecord info = cloudRecordList.get(position);
                // While a download runs, the bar reads currentProgress live; after the end, the
                // runnable has already stored the final value in level.
                if (!isDownloadEnd && position == downloadingIndex) {
                    info.level = currentProgress;
                }
                // With no matching device the path stays empty, so the File check below fails and
                // the default picture is shown.
                String deviceSnapShot = "";
                DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(info.deviceUid);
                if (deviceInfo != null) {
                    deviceSnapShot = deviceInfo.getSnapshotPath();
                }
                String time = TimeUtil.formatDate(info.startTime) + "(" + TimeUtil.formatTime(info.startTime) + " - " + TimeUtil.formatTime(info.endTime) + ")";
                holder.getTextView(R.id.videoDownloadTime).setText(time);
                if (info.count == 0) {
                    holder.getTextView(R.id.videoDownloadSpeed).setVisibility(View.GONE);
                    holder.getProgressBar(R.id.videoDownloadProgressBar).setVisibility(View.GONE);
                    String sizeText = Formatter.formatFileSize(CloudVideoDownloadActivity.this, info.status);
                    String text = getString(R.string.cloud_video_download_success) + " " + sizeText;
                    holder.getTextView(R.id.videoDownloadState).setText(text);
                } else {
                    holder.getProgressBar(R.id.videoDownloadProgressBar).setProgress(info.level);
                    holder.getProgressBar(R.id.videoDownloadProgressBar).setVisibility(View.VISIBLE);

                    if (info.count == 2) {
                        holder.getTextView(R.id.videoDownloadState).setText(R.string.cloud_video_download_fail);
                    } else if (info.count == 1) {
                        // Only the row at downloadingIndex gets a speed text; other rows in state
                        // 1 show just the progress label.
                        if (position == downloadingIndex) {
                            String speed;
                            // Integer KB per interval. For example, 3,145,728 minus 1,048,576
                            // bytes gives 2,097,152 / 1024 = 2048 KB, which is at least 1024, so
                            // the text is "2.00MB/s"; a 512,000-byte difference gives "500KB/s".
                            int s = (downloadedBytes - lastDownloadedBytes) / 1024;
                            if (s < 1024) {
                                speed = s + "KB/s";
                            } else {
                                speed = String.format("%.2f", s * 1.0f / 1024) + "MB/s";
                            }
                            // Because this is updated on every bind, a rebind from
                            // notifyDataSetChanged also starts a new interval, so the text is a
                            // true per-second rate only when the runnable alone binds the row.
                            lastDownloadedBytes = downloadedBytes;
                            holder.getTextView(R.id.videoDownloadSpeed).setText(speed);
                        }
                        holder.getTextView(R.id.videoDownloadState).setText(R.string.cloud_video_download_progress);
                    }
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.getImageView(R.id.videoDownloadIcon).getLayoutParams();
                // In edit mode read is the selection flag; the icon's margin moves from 18dp to
                // -20dp while the selection image is visible.
                if (isEditMode) {
                    if (info.read) {
                        holder.getImageView(R.id.videoImageChoose).setImageResource(R.drawable.message_select_pre);
                    } else {
                        holder.getImageView(R.id.videoImageChoose).setImageResource(R.drawable.message_select_nor);
                    }
                    holder.getImageView(R.id.videoImageChoose).setVisibility(View.VISIBLE);
                    lp.leftMargin = DensityUtil.dpToPx(-20.0F);
                } else {
                    holder.getImageView(R.id.videoImageChoose).setVisibility(View.GONE);
                    lp.leftMargin = DensityUtil.dpToPx(18.0F);
                }
                holder.getImageView(R.id.videoDownloadIcon).setLayoutParams(lp);
                File snapshotFile = new File(deviceSnapShot);
                if (snapshotFile.exists()) {
                    // Both Glide caches are skipped, so each bind decodes the snapshot from disk
                    // and a file rewritten at the same path shows its new content.
                    Glide.with(CloudVideoDownloadActivity.this)
                            .load(deviceSnapShot)
                            .asBitmap()
                            .thumbnail(0.5f)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.img_camera_pic_def)
                            .dontAnimate()
                            .into(new SimpleTarget<Bitmap>() {
                                      @Override
                                      public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                          holder.getImageView(R.id.videoDownloadIcon).setImageBitmap(resource);
                                      }
                                  }
                            );
                } else {
                    holder.getImageView(R.id.videoDownloadIcon).setImageResource(R.drawable.img_camera_pic_def);
                }
            }

            @Override
            public int getItemCount() {
                return cloudRecordList.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // With no item animator, the per-second notifyItemChanged redraws the row in place with no
        // change animation.
        recyclerView.setItemAnimator(null);
        adapter.setOnItemClickListener(this);
    }

    /**
     * Loads the user's records by the account's cache key and decides which of them, if any, is
     * still downloading.
     */
    private void initData() {
        isDownloadEnd = true;
        selectedItems = new ArrayList<>();
        UserInfo userInfo = AccountManager.getInstance().getUser();
        cloudRecordList = CloudRecordDbManager.getInstance().queryAllRecords(userInfo.getCacheKey());
        AntsLog.d(TAG, "initData cloudRecordInfoList size : " + cloudRecordList.size());
        if (cloudRecordList.size() == 0) {
            findView(R.id.recyclerView).setVisibility(View.GONE);
            findView(R.id.videoMessageEdit).setVisibility(View.GONE);
            findView(R.id.cloudVideoNoTask).setVisibility(View.VISIBLE);
        } else {
            // Asks the shared download manager whether it is downloading right now.
            boolean isRecording = CloudRecordManager.getInstance().isDownloading();
            AntsLog.d(TAG, "initData isRecording : " + isRecording);
            for (int i = 0; i < cloudRecordList.size(); ++i) {
                MessageRecord info = cloudRecordList.get(i);
                // A record left in state 1 is treated as still running only while the manager is
                // busy, only if it is the first such record, and only if it is recent enough.
                // Without a url the limit is 3 minutes, with a url 15 minutes. Example: a record
                // with a url started 10 minutes ago gives 600,000 ≤ 900,000 and is kept; without a
                // url it exceeds 180,000 and is marked failed.
                if (info.count == 1) {
                    if (isRecording) {
                        long time = System.currentTimeMillis() - info.timestamp;
                        if (downloadingIndex == -1 && ((TextUtils.isEmpty(info.url) && time <= 3 * 60 * 1000) || (!TextUtils.isEmpty(info.url) && time <= 15 * 60 * 1000))) {
                            downloadingIndex = i;
                        } else {
                            // Marks the record failed, deletes its partial file and saves it.
                            updateItemStatus(info, false);
                        }
                    } else {
                        updateItemStatus(info, false);
                    }
                }
            }
            if (isRecording) {
                // If the manager is busy but no record matched, its download is cancelled.
                // Otherwise the listener is attached and polling starts for the matched row.
                if (downloadingIndex == -1) {
                    CloudRecordManager.getInstance().onCancelled();
                } else {
                    isDownloadEnd = false;
                    downloadEventHandler = new DownloadEventHandler();
                    CloudRecordManager.getInstance().addListener(downloadEventHandler);
                    handler.postDelayed(updateDownloadRunnable, 1000);
                }
            }
        }
    }

    private void initStorageInfo() {
        File path;
        // Uses external storage when it is mounted, and the data partition otherwise.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory();
        } else {
            path = Environment.getDataDirectory();
        }
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        // blockSize is a long, so the products are computed in long. For example, 4096-byte blocks
        // × 1,000,000 blocks = 4,096,000,000 bytes, which Formatter then turns into readable text.
        String totalBlockSize = Formatter.formatFileSize(this, blockSize * totalBlocks);
        String availableBlockSize = Formatter.formatFileSize(this, blockSize * availableBlocks);

        String text = String.format(getString(R.string.cloud_video_download_mobile_size), totalBlockSize, availableBlockSize);
        mobileSizeText.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.videoMessageDelete:
                // 提示删除
                showDeleteDialog();
                break;
            case R.id.videoMessageDeleteCancel:
                // Exit edit mode
                exitEditMode();
                break;
            case R.id.videoMessageDeleteChoose:
                // Toggle select all
                toggleSelectAll();
                break;
            case R.id.videoMessageEdit:
                enterEditMode();
                break;
        }
    }

    /**
     * Shows the edit title bar and rebinds every row to show its selection image; the delete
     * button stays disabled until something is selected.
     */
    private void enterEditMode() {
        isEditMode = true;
        showTitleLayout.setVisibility(View.GONE);
        editTitleLayout.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        mobileSizeText.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears every record's selection flag as well as the selected list, so the rows rebind
     * unselected.
     */
    private void exitEditMode() {
        isEditMode = false;
        selectedItems.clear();
        for (MessageRecord info : cloudRecordList) {
            info.read = false;
        }
        showTitleLayout.setVisibility(View.VISIBLE);
        editTitleLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        mobileSizeText.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private void showDeleteDialog() {
        // The dialog text is filled with the number of selected records.
        String string = String.format(getString(R.string.cloud_video_download_delete), selectedItems.size());
        getHelper().showConfirmDialog(string, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialog) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                // The in-memory list changes only after the database delete succeeds; on failure
                // nothing but a toast happens.
                if (CloudRecordDbManager.getInstance().deleteRecords(selectedItems)) {
                    if (!isDownloadEnd) {
                        // Stop the running download if its record is among the deleted ones
                        long type = cloudRecordList.get(downloadingIndex).type;
                        // A selected record is matched against the downloading one by its type
                        // value, not by object identity.
                        for (MessageRecord info : selectedItems) {
                            if (info.type == type) {
                                CloudRecordManager.getInstance().onCancelled();
                                handler.removeCallbacks(updateDownloadRunnable);
                                break;
                            }
                        }
                    }
                    // downloadingIndex is recomputed after rows are removed, so it follows the
                    // downloading record to its new position.
                    MessageRecord downloadingRecord = downloadingIndex >= 0 && downloadingIndex < cloudRecordList.size() ? cloudRecordList.get(downloadingIndex) : null;
                    cloudRecordList.removeAll(selectedItems);
                    downloadingIndex = downloadingRecord == null ? -1 : cloudRecordList.indexOf(downloadingRecord);
                    // The runnable reads cloudRecordList at downloadingIndex, so polling must stop
                    // once the downloading row is gone.
                    if (downloadingIndex == -1) {
                        handler.removeCallbacks(updateDownloadRunnable);
                    }
                    // With every record deleted, the list and edit button are hidden and the
                    // empty-state view is shown.
                    if (cloudRecordList.size() == 0) {
                        findView(R.id.recyclerView).setVisibility(View.GONE);
                        findView(R.id.videoMessageEdit).setVisibility(View.GONE);
                        findView(R.id.cloudVideoNoTask).setVisibility(View.VISIBLE);
                    }
                    exitEditMode();
                    getHelper().showToast(R.string.delete_success);
                } else {
                    getHelper().showToast(R.string.delete_failed);
                }
            }
        });
    }

    /**
     * Selects or clears every row. The delete button is enabled only in the all-selected state,
     * and the titles switch between the all-chosen and choose texts.
     */
    private void toggleSelectAll() {
        isAllSelected = !isAllSelected;
        deleteButton.setEnabled(isAllSelected);
        for (MessageRecord item : cloudRecordList) {
            item.read = isAllSelected;
        }
        selectedItems.clear();
        if (isAllSelected) {
            selectedItems.addAll(cloudRecordList);
            deleteTitleText.setText(R.string.alert_choosed_all);
            deleteChooseText.setText(R.string.alert_no_choose);
        } else {
            deleteTitleText.setText(R.string.album_choose);
            deleteChooseText.setText(R.string.alert_all_choose);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and closes the screen only on a second press.
        if (isEditMode)
            exitEditMode();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending post on this handler, including the polling runnable.
        handler.removeCallbacksAndMessages(null);
        // Removes this screen's listener so the manager no longer calls into a destroyed activity.
        // downloadEventHandler is null unless a download was resumed or started on this screen.
        CloudRecordManager.getInstance().removeListener(downloadEventHandler);
    }

    /**
     * Resets a record either to downloading (state 1, progress 0) or to failed (state 2). In both
     * cases its size is zeroed, any file at its url is deleted, all rows are rebound and the
     * record is saved to the database.
     */
    private void updateItemStatus(MessageRecord info, boolean downloading) {
        if (downloading) {
            info.count = 1;
            info.level = 0;
        } else {
            info.count = 2;
        }
        info.status = 0;
        if (!TextUtils.isEmpty(info.url)) {
            File file = new File(info.url);
            if (file.exists()) {
                file.delete();
            }
        }
        adapter.notifyDataSetChanged();
        CloudRecordDbManager.getInstance().updateRecord(info);
    }

    @Override
    public void onItemClick2(View view, int position) {
        MessageRecord info = cloudRecordList.get(position);
        AntsLog.d(TAG, "onItemClick position : " + position + ", isEdit : " + isEditMode + ", info.status : " + info.count);
        // In edit mode, a tap toggles the row's selection and updates the titles from the count.
        // With 5 records, 3 selected shows the chosen-count text; selecting the fifth switches to
        // the all-chosen text and sets isAllSelected.
        if (isEditMode) {
            info.read = !info.read;
            if (info.read) {
                selectedItems.add(info);
            } else {
                selectedItems.remove(info);
            }
            int size = selectedItems.size();
            deleteButton.setEnabled(true);
            if (size == 0) {
                isAllSelected = false;
                deleteButton.setEnabled(false);
                deleteTitleText.setText(R.string.album_choose);
                deleteChooseText.setText(R.string.alert_all_choose);
            } else if (size > 0 && size < cloudRecordList.size()) {
                isAllSelected = false;
                String s = String.format(getString(R.string.alert_choosed_item), selectedItems.size());
                deleteTitleText.setText(s);
                deleteChooseText.setText(R.string.alert_all_choose);
            } else {
                isAllSelected = true;
                deleteTitleText.setText(R.string.alert_choosed_all);
                deleteChooseText.setText(R.string.alert_no_choose);
            }
            adapter.notifyDataSetChanged();
        } else {
            // A finished record is played only when exactly one video in the album matches its
            // url; when none matches, the user is told it was deleted.
            if (info.count == 0) {
                List<VideoInfo> infoList = AlbumUtil.getInstance().queryVideos(info.url);
                int count = infoList.size();
                if (count == 0) {
                    getHelper().showToast(R.string.cloud_video_download_video_deleted);
                } else if (count == 1) {
                    Intent intent = new Intent(this, VideoPlayActivity.class);
                    intent.putExtra("videoInfo", infoList.get(0));
                    startActivity(intent);
                }
            } else if (info.count == 2) {
                // Only one download can run at a time, so a retry is refused while one is active.
                if (!isDownloadEnd) {
                    getHelper().showToast(R.string.cloud_video_downloading);
                } else {
                    downloadingIndex = position;
                    // One listener is created per screen and reused for later retries.
                    if (downloadEventHandler == null) {
                        downloadEventHandler = new DownloadEventHandler();
                        CloudRecordManager.getInstance().addListener(downloadEventHandler);
                    }
                    isDownloadEnd = false;
                    // Clears the values left by the previous download, so the first speed and
                    // progress shown belong to this one.
                    currentProgress = 0;
                    downloadedBytes = 0;
                    lastDownloadedBytes = 0;
                    updateItemStatus(info, true);
                    CloudRecordManager.getInstance().startDownload(info);
                    // Removing before posting keeps a single polling chain.
                    handler.removeCallbacks(updateDownloadRunnable);
                    handler.postDelayed(updateDownloadRunnable, 1000);
                }
            }
        }
    }

    /**
     * Receives download events from the manager. Each callback only updates fields, and the
     * polling runnable later turns them into row state and UI.
     */
    private final class DownloadEventHandler implements CloudRecordManager.RecordListener {
        @Override
        public void onRecordStarted(String title, String url) {
            isDownloadEnd = false;
            MessageRecord info = cloudRecordList.get(downloadingIndex);
            info.title = title;
            info.url = url;
            info.count = 1;
            handler.removeCallbacks(updateDownloadRunnable);
            handler.postDelayed(updateDownloadRunnable, 1000);
        }

        @Override
        public void onRecordCompleted() {
            // Only sets flags; the runnable's next tick writes state 0 and the final size.
            isDownloadEnd = true;
            isDownloadSuccess = true;
            AntsLog.d(TAG, "onComplete");
        }

        @Override
        public void onCancelled() {
            // This and onRecordFailed end the download as failed; the next tick writes state 2.
            isDownloadEnd = true;
            isDownloadSuccess = false;
            AntsLog.d(TAG, "onCancelled");
        }

        @Override
        public void onSegmentProgress(int info) {
            AntsLog.d(TAG, "onInfo : " + info);
        }

        @Override
        public void onRecordFailed(int error) {
            isDownloadEnd = true;
            isDownloadSuccess = false;
            AntsLog.d(TAG, "error : " + error);
        }

        @Override
        public void onProgress(int progress) {
            currentProgress = progress;
            AntsLog.d(TAG, "mCurrentProgress : " + currentProgress);
        }

        @Override
        public void onTotalChanged(int total) {
            downloadedBytes = total;
        }
    }
}
