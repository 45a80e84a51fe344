/*
 * Shows one panoramic alert image in a zoomable view and offers four actions: delete, save to the
 * gallery, share, and a jump to the camera's player at the alert moment. onCreate reads the
 * AlertInfo extra and loads its image. The title-bar delete item goes through onMenuItemClick, and
 * the three bottom buttons go through onClick to the private helpers. The alert is the shared
 * state that every action reads, and each user action, as well as destroy, sends one
 * panoramic-message statistic event.
 */
package com.dorvania.yicamera.activity.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.util.UriUtil;
import com.dorvania.yicamera.view.TouchImageView;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PanoramicCaptureViewerActivity extends SimpleBarRootActivity {

    /**
     * Alert passed in the "alertInfo" extra; the actions read its image path, uid, timestamp or
     * isNew flag from it.
     */
    private AlertInfo alertInfo;
    private TouchImageView touchImageView;
    private ImageView saveView, shareView;

    /**
     * Stays true until the first zoom gesture, so the ZOOM statistic goes out at most once per
     * activity instance.
     */
    private boolean zoomPending = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panoramic_capture_viewer);
        setTitleBarColor(getResources().getColor(R.color.white));
        setToolbarColor(getResources().getColor(R.color.activity_title_bar_text_color));
        setNavigationIconResource(R.drawable.ic_back_player);
        // The rest of onCreate dereferences alertInfo, so the launching intent has to carry this
        // extra.
        alertInfo = getIntent().getParcelableExtra("alertInfo");

        setTitle(getResources().getString(R.string.tab_message));

        addImageMenuItem(R.id.delete, R.drawable.alert_video_delete);
        touchImageView = (TouchImageView) findView(R.id.panoramicTouchView);

        // Alerts whose isNew flag is false keep the delete item visible but disabled.
        if (!alertInfo.isNew) {
            ((ImageView) getMenuItem(R.id.delete)).setEnabled(false);
        }

        touchImageView.setOnZoomListener(new TouchImageView.ZoomListener() {
            @Override
            public void onZoom() {
                if (zoomPending) {
                    StatisticHelper.sendPanoramaMessageOperation(PanoramicCaptureViewerActivity.this, StatisticHelper.PanoramaMessageOperationEvent.ZOOM);
                    zoomPending = false;
                }
            }
        });

        String path = alertInfo.getImagePath(this);

        // Decodes the bitmap at three screen widths wide, with a height of 5/28 of that width
        // using integer division. For a 1080-pixel screen that is 3240 by 578, since 16200 / 28
        // truncates to 578. The placeholder shows until loading ends.
        Glide.with(this).load(path).asBitmap().override(DensityUtil.screenWidth * 3, DensityUtil.screenWidth * 3 * 5 / 28).placeholder(R.drawable.img_camera_pic_def).into(touchImageView);

        saveView = (ImageView) findView(R.id.panoramicSave);
        shareView = (ImageView) findView(R.id.panoramicShare);

        shareView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        findView(R.id.panoramicLive).setOnClickListener(this);
    }

    private void showDeleteDialog() {
        getHelper().showConfirmDialog(R.string.alert_delete_panoramic_picture, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialogFragment) {
                showLoading();
                List<AlertInfo> list = new ArrayList<>();
                list.add(alertInfo);
                UserInfo senseUser = UserManager.getInstance().getUser();
                // Deletes only this alert, under the current user's name. On success the
                // "isDeletePanoramic" preference is set to true before the screen closes. The
                // onStart branch dismisses loading and shows the delete-failed toast, leaving the
                // screen open.
                AlertManager.getInstance().deleteAlerts(senseUser.getUserName(), list, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        dismissLoading();
                        PreferenceHelper.getInstance().putBoolean("isDeletePanoramic", true);
                        getHelper().showToast(R.string.delete_success);
                        finish();
                    }

                    @Override
                    public void onStart() {
                        dismissLoading();
                        getHelper().showToast(R.string.delete_failed);
                    }
                });
            }

            @Override
            public void onCancel(SimpleDialogFragment dialogFragment) {

            }
        });
    }

    @Override
    public void onMenuItemClick(View menuItem) {
        // The DELETE event is sent as soon as the menu item is tapped, whether or not the user
        // then confirms the dialog.
        super.onMenuItemClick(menuItem);
        if (menuItem.getId() == R.id.delete) {
            showDeleteDialog();
            StatisticHelper.sendPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.DELETE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.panoramicLive:
                jumpToCamera();
                StatisticHelper.sendPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.WATCH_BACK);
                break;
            case R.id.panoramicSave:
                String path = alertInfo.getImagePath(getApplicationContext());
                // Saving needs the image file to be on disk already; otherwise only the failure
                // toast shows. The SAVE event is sent in both cases.
                if (new File(path).exists()) {
                    saveImage(path);
                } else {
                    getHelper().showToast(R.string.save_failed);
                }
                StatisticHelper.sendPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.SAVE);
                break;
            case R.id.panoramicShare:
                shareImage(alertInfo.getImagePath(getApplicationContext()));
                StatisticHelper.sendPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.SHARE);
                break;
        }
    }

    /**
     * Copies the alert image into the DCIM directory, creating it if needed, under a name built
     * from the alert timestamp. Saving the same alert twice therefore checks the same target path.
     * After a successful copy, a media-scanner broadcast for the new file lets gallery apps list
     * it.
     */
    private void saveImage(String srcFile) {
        String dcimDir = FileUtils.getDcimDir() + "/";
        File dirFile = new File(dcimDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String destFile = dcimDir + TimeUtil.formatFileTime(alertInfo.timestamp) + ".jpg";

        if (AlbumUtil.getInstance().isPhotoSaved(destFile)) {
            getHelper().showToast(R.string.image_is_saved);
        } else {
            if (FileUtils.copyFile(srcFile, destFile)) {
                Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(destFile));
                scannerIntent.setData(uri);
                sendBroadcast(scannerIntent);
                getHelper().showToast(R.string.save_success);
            } else {
                getHelper().showToast(R.string.save_failed);
            }
            AntsLog.d("PanoramicCaptureViewerActivity", "newPath : " + destFile);
        }
    }

    private void shareImage(String path) {
        Uri imageUri = UriUtil.getUriForFile(this, new File(path));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        startActivity(shareIntent);
    }

    /**
     * Shifts the alert time back by a per-model offset: 3000 ms for isModelHtwo1, 6000 ms for
     * isModelV1, and none for other models. A null device or a value of zero or less gives 0. For
     * example, 1,000,000 ms on an isModelHtwo1 device becomes 997,000.
     */
    private long getAdjustedAlertTime(DeviceInfo deviceInfo, long value) {
        if (deviceInfo == null || value <= 0) {
            value = 0;
        } else {
            if (deviceInfo.isModelHtwo1()) {
                value -= 3 * 1000;
            } else if (deviceInfo.isModelV1()) {
                value -= 6 * 1000;
            }
        }
        return value;
    }

    /**
     * Only a known, online device leads anywhere. An unknown uid shows a toast and an offline
     * device shows a message, and both leave this screen open.
     */
    private void jumpToCamera() {
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByDeviceId(alertInfo.uid);
        if (deviceInfo != null) {
            if (deviceInfo.online) {
                boolean fromPlayer = getIntent().getBooleanExtra("fromPlayer", false);
                long time = getAdjustedAlertTime(deviceInfo, alertInfo.timestamp);
                // When the "fromPlayer" extra is set, the uid and adjusted time go back to the
                // caller as the result with RESULT_CANCELED. Otherwise a new player is started,
                // and this screen closes in both branches.
                if (fromPlayer) {
                    Intent intent = new Intent();
                    intent.putExtra("uid", deviceInfo.uid);
                    intent.putExtra("alert_time", time);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } else {
                    AntsLog.d("PanoramicCaptureViewerActivity", "Jump  to camera:" + alertInfo.uid +
                            ", at time:" + TimeUtil.formatToNormalStyle(alertInfo.timestamp));
                    Intent intent;
                    // Models H19, H20, Y19 and the common model open CameraPlayerV2Activity, and
                    // all others open CameraPlayerActivity; both receive the same uid and
                    // alert_time extras.
                    if (deviceInfo.isModelH19() || deviceInfo.isModelH20() || deviceInfo.isModelY19() || deviceInfo.isModelCommon()) {
                        intent = new Intent(PanoramicCaptureViewerActivity.this, CameraPlayerV2Activity.class);
                    } else {
                        intent = new Intent(PanoramicCaptureViewerActivity.this, CameraPlayerActivity.class);
                    }
                    intent.putExtra("uid", deviceInfo.uid);
                    intent.putExtra("alert_time", time);
                    startActivity(intent);
                    finish();
                }
            } else {
                AntsLog.d("PanoramicCaptureViewerActivity", "device is offline");
                getHelper().showMessage(R.string.camera_not_connection);
            }
        } else {
            getHelper().showToast(R.string.device_not_exist);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including after finish() from delete or the camera jump, so BACK
        // is sent in those cases as well.
        StatisticHelper.sendPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.BACK);
    }
}
