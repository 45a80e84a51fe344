/*
 * Shows one alert's recorded video and still images, and lets the user save, share or delete them.
 * initData reads the AlertInfo and video path from the intent, builds one zoomable image view per
 * image entry and fills each through loadImage. loadImage uses the local file when present and
 * otherwise downloads it with ImageLoader, refreshing the alert first if it has expired. Page
 * indexes from the base class are mapped so that, when a video path exists, page 0 is the video
 * and page n is image n - 1. Deletion goes through AlertManager and finishes the activity on
 * success.
 */
package com.dorvania.yicamera.activity.message;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.base.AccountManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.task.ImageLoader;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.util.UriUtil;
import com.dorvania.yicamera.view.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageAlertVideoPlayActivity extends BaseAlertVideoPlayActivity<AlertInfo> {

    @Override
    protected void initData() {
        // data must be non-null, since getImageFiles is called on it right away.
        data = getIntent().getParcelableExtra("alertInfo");
        // An empty or null videoPath means there is no video page; the save and share index
        // mappings depend on it.
        videoPath = getIntent().getStringExtra("path");
        imagePaths = data.getImageFiles();

        if (!data.isNew) {
            //禁止删除旧的动态
            ImageView ivDelete = (ImageView) getMenuItem(R.id.delete);
            ivDelete.setEnabled(false);
        }

        // With no image entries nothing is built here, and imageViews and navigationDots are not
        // assigned.
        if (imagePaths != null && imagePaths.size() > 0) {
            imageViews = new ArrayList<TouchImageView>(data.getImageFiles().size());
            for (int i = 0; i < data.getImageFiles().size(); i++) {
                TouchImageView imageView = new TouchImageView(getApplicationContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(params);
                imageViews.add(imageView);
                loadImage(i);
            }
            navigationDots = new ArrayList<ImageView>();
            // Dots appear only for two or more images. Their count is one more than the image
            // count, so 3 images give 4 dots, and the first starts highlighted.
            if (imageViews.size() > 1) {
                dotsLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < imagePaths.size() + 1; i++) {
                    ImageView dot = new ImageView(this);
                    navigationDots.add(dot);
                }
                for (ImageView imageView : navigationDots) {
                    imageView.setImageResource(R.drawable.alert_navigation_dot_normal);
                    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    dotParams.leftMargin = DensityUtil.dip2px(5.0F);
                    dotParams.rightMargin = DensityUtil.dip2px(5.0F);
                    dotsLayout.addView(imageView, dotParams);
                }
                navigationDots.get(0).setImageResource(R.drawable.alert_navigation_dot_highlight);
            }
        }
    }

    /**
     * Saves only an image already on disk at the alert's image path for that index; one not yet
     * downloaded reports a save failure.
     */
    private void saveImage(int index) {
        String imagePath = data.getImagePath(getApplicationContext(), index);
        File file = new File(imagePath);
        if (file.exists()) {
            saveImageToFile(imagePath, index);
        } else {
            getHelper().showMessage(R.string.save_failed);
        }
    }

    @Override
    protected void saveImageAt(int index) {
        // With a video, page 0 saves the video under the alert time and page 2 saves image 1;
        // without one, the page number is the image index. A negative page does nothing when a
        // video exists.
        if (!TextUtils.isEmpty(videoPath)) {
            if (index == 0) {
                saveAlertVideo(getAlertTime());
            } else if (index > 0) {
                saveImage(index - 1);
            }
        } else {
            saveImage(index);
        }
    }

    @Override
    protected void shareImageAt(int index) {
        // Same page mapping as saveImageAt: page 0 shares the video file and later pages share the
        // image one index lower.
        if (!TextUtils.isEmpty(videoPath)) {
            if (index == 0) {
                shareVideo(videoPath);
            } else if (index > 0) {
                String imagePath = data.getImagePath(getApplicationContext(), index - 1);
                shareImage(imagePath);
            }
        } else {
            String imagePath = data.getImagePath(getApplicationContext(), index);
            shareImage(imagePath);
        }
    }

    @Override
    protected void onDialogNegative() {
        showLoadingDialog();
        List<AlertInfo> alerts = new ArrayList<>();
        alerts.add(data);
        UserInfo account=AccountManager.getInstance().getUser();
        AlertManager.getInstance().deleteAlerts(account.getUserName(), alerts, new ResultCallback<Boolean>() {
            @Override
            public void onFailure() {
                hideLoadingDialog();
                getHelper().showMessage(R.string.delete_failed);
            }

            @Override
            public void onSuccess(Boolean result) {
                hideLoadingDialog();
                PreferenceHelper.getInstance().putBoolean("isDeleteAlertVideo",true);
                getHelper().showMessage(R.string.delete_success);
                StatisticHelper.sendDeleteAlertVideoInPlay(MessageAlertVideoPlayActivity.this);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void deleteAlert() {
        confirmWithDialog(R.string.alert_video_delete);
    }

    @Override
    protected long getAlertTime() {
        return data.timestamp;
    }

    @Override
    protected String getDeviceUid() {
        return data.uid;
    }


    private void saveImageToFile(String imagePath, int index) {
        String folderPath = FileUtils.getDcimDir() + "/";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The name is the formatted alert time plus the image index, so index 1 gives <time>_1.jpg
        // in the DCIM folder, and re-saving the same image is caught by isPhotoSaved.
        String savePath = folderPath + TimeUtil.formatFileTime(data.timestamp) + "_"+index+".jpg";
        if (AlbumUtil.getInstance().isPhotoSaved(savePath)) {
            getHelper().showMessage(R.string.image_is_saved);
        } else {
            boolean result = FileUtils.copyFile(imagePath, savePath);
            if (result) {
                // The media scanner broadcast makes the copied file visible to gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(savePath));
                intent.setData(uri);
                sendBroadcast(intent);
                getHelper().showMessage(R.string.save_success);
            } else {
                getHelper().showMessage(R.string.save_failed);
            }
        }
    }

    /**
     * Index a addresses imagePaths, imageViews and the image path alike. The pair's first and
     * second values go to ImageLoader as fileId and aesKey, with the local path as the
     * destination.
     */
    private void loadImage(final int a) {
        synchronized (this) {
            final String filePath = data.getImagePath(getApplicationContext(), a);
            File file = new File(filePath);
            if (file.exists()) {
                com.bumptech.glide.Glide.with(this).load(filePath).placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(imageViews.get(a));
            } else {
                Pair<String, String> imagePair = imagePaths.get(a);
                if (imagePair != null) {
                    String fileId = imagePair.first;
                    String aesKey = imagePair.second;
                    // For an expired alert Glide is pointed at the missing file with the default
                    // placeholder, then the alert is refreshed. Only a true result re-reads the
                    // image entries and loads image a with the new values; a failure changes
                    // nothing further.
                    if (data.isExpired()) {
                        com.bumptech.glide.Glide.with(this).load(filePath).placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(imageViews.get(a));
                        AlertManager.getInstance().updateAlert(getHelper().getString("USER_NAME"), data, new ResultCallback<Boolean>() {
                            @Override
                            public void onFailure() {
                            }

                            @Override
                            public void onSuccess(Boolean result) {
                                if (result) {
                                    imagePaths = data.getImageFiles();
                                    if (imagePaths != null && imagePaths.size() > 0) {
                                        Pair<String, String> imagePair = imagePaths.get(a);
                                        if (imagePair != null) {
                                            String fileId = imagePair.first;
                                            String aesKey = imagePair.second;
                                            new ImageLoader().load(getApplicationContext(), fileId, aesKey, filePath, imageViews.get(a), null);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        new ImageLoader().load(getApplicationContext(), fileId, aesKey, filePath, imageViews.get(a), null);
                    }
                }
            }
        }
    }

    private void shareImage(String imagePath){
        Uri imageUri = UriUtil.getFileUri(this, new File(imagePath));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        startActivity(shareIntent);
    }


}
