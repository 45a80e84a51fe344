/*
 * Fetches the firmware package for the manual update flow, verifies it by MD5, and only then lets
 * the user continue to UserBrushStartHotspotActivity. fetchUpdateInfo asks the cloud for a
 * download path and checksum. If a previously saved package already matches that checksum it is
 * reused; otherwise downloadUpdatePackage fetches it into the cache directory and checks it again.
 * exitAllowed, the Next and Retry buttons, the animation and the progress views are shared state
 * that every outcome updates: success enables Next, any failure goes through showDownloadFailed,
 * and Retry resets the views and starts over.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.Md5Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

public class UserBrushDownloadActivity extends SimpleBarRootActivity {
    private Button nextButton;
    private Button retryButton;
    private ImageView downloadAnimView;
    private AnimationDrawable loadingAnimation;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView tipsText;
    private ImageView picImageView;
    /**
     * While false, back and the toolbar icon ask for confirmation instead of leaving; only
     * showDownloadFailed sets it to true.
     */
    private boolean exitAllowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_download);
        setTitle(R.string.user_brush);
        setBaseLineVisible(true);
        setBaseBackgroundResource(R.color.white);
        nextButton = (Button) findView(R.id.btnNext);
        retryButton = (Button) findView(R.id.btnRetry);
        downloadAnimView = (ImageView) findView(R.id.ivAnimDownload);
        progressBar = (ProgressBar) findView(R.id.pbDownload);
        progressText = (TextView) findView(R.id.tvProgress);
        tipsText = (TextView) findView(R.id.tvDownloadTips);
        picImageView = (ImageView) findView(R.id.ivPic);

        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        // Both stay disabled until the fetch or download finishes, so Next can never be pressed
        // before a package with a matching MD5 is in place.
        nextButton.setEnabled(false);
        retryButton.setEnabled(false);
        
        fetchUpdateInfo();
    }
    
    
    @Override
    public void onBackPressed() {
        if (exitAllowed) {
            super.onBackPressed();
        } else {
            confirmCancelDownload();
        }
    }
    
    
    @Override
    public void onNavigationIconClick(View view) {
        if (exitAllowed) {
            super.onNavigationIconClick(view);
        }else {
            confirmCancelDownload();
        }
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task, removing the
        // activities stacked above it and reusing that instance; finish also closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void confirmCancelDownload() {
        getDialogs().showMessage(R.string.user_brush_update_cancel, new SimpleDialogCallback() {

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                gotoMainActivity();
            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                startActivity(new Intent(this, UserBrushStartHotspotActivity.class));
                break;
            case R.id.btnRetry:
                // Puts the screen back into its loading state (retry disabled, progress 0%,
                // default picture) before fetching again, matching what onCreate leaves on screen.
                exitAllowed = false;
                retryButton.setEnabled(false);
                startLoadingAnimation();
                progressBar.setProgress(0);
                progressText.setText("0%");
                tipsText.setText(R.string.user_brush_download_loading);
                picImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_download));

                fetchUpdateInfo();
                break;
        }
    }

    /**
     * 请求更新文件信息
     */
    private void fetchUpdateInfo() {
        // The device model comes from DeviceUtil and the remaining arguments are fixed; onSuccess
        // still has to check the response code and the payload.
        HttpClientFactory.getClient(false).requestUpdateInfo(null, null, null, DeviceUtil.getModelName(), "micn", "000000000000000", "old", new CloudCallback<DeviceUpdateInfo>() {
            @Override
            public void onSuccess(int code, DeviceUpdateInfo _deviceUpdateInfo) {
                // A code other than 20000, a null payload, or an empty download path or checksum
                // all end the same way: a failure dialog plus showDownloadFailed.
                if (code != 20000) {
                    getDialogs().showMessage(R.string.user_brush_acquire_file_path_fail);
                    showDownloadFailed();
                    return;
                } else if(_deviceUpdateInfo==null){
                    getDialogs().showMessage(R.string.user_brush_acquire_file_path_fail);
                    showDownloadFailed();
                    return;
                }
                
                String downloadUrl = _deviceUpdateInfo.downloadPath;
                // pendingText carries the expected MD5 that both the saved file and a fresh
                // download are compared against.
                String md5 = _deviceUpdateInfo.pendingText;
                AntsLog.d("UserBrushDownloadActivity", "downloadUrl="+downloadUrl);
                
                if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(md5)) {
                    getDialogs().showMessage(R.string.user_brush_acquire_file_path_fail);
                    showDownloadFailed();
                    return;
                }
                
                // The download is skipped only when the saved path is non-empty, the file there
                // exists, and its MD5 equals the expected one; every other case downloads again.
                String firmwareManualPath = ConfigStore.getFirmwareManualPath();
                boolean doDownload = true;
                if (TextUtils.isEmpty(firmwareManualPath)) {
                    doDownload = true;
                } else {
                    File updateFile = new File(firmwareManualPath);
                    if (!updateFile.exists()) {
                        doDownload = true;
                    } else {
                        if (Md5Util.md5OfFile(updateFile).equals(md5)) {
                            doDownload = false;
                        } else {
                            doDownload = true;
                        }
                    }
                }
                if (doDownload) {
                    // Stored as update_restore.zip under the cache directory; see getDownloadFile.
                    downloadUpdatePackage(downloadUrl, "restore.zip", md5);
                } else {
                    // Reused package: jump straight to 100% and enable Next without any network
                    // transfer.
                    progressBar.setProgress(100);
                    progressText.setText(100+"%");
                    stopLoadingAnimation();
                    nextButton.setEnabled(true);
                    tipsText.setText(R.string.user_brush_download_loaded);
                }
            }

            @Override
            public void onError(int code, Bundle ex) {
                showDownloadFailed();
                getDialogs().showMessage(R.string.user_brush_acquire_file_path_fail);
            }
        });

    }

    private void startLoadingAnimation() {
        downloadAnimView.setScaleX(1);
        downloadAnimView.setScaleY(1);
        downloadAnimView.requestFocus();
        if (loadingAnimation == null) {
            // Taken from the ImageView once and cached; the cast requires the view's drawable to
            // be an AnimationDrawable.
            loadingAnimation = (AnimationDrawable) downloadAnimView.getDrawable();
        }
        loadingAnimation.start();
    }
    
    private void stopLoadingAnimation() {
        if (loadingAnimation!=null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
    }

    /**
     * 根据云平台的path和filename下载更新包，并校验MD5
     */
    public void downloadUpdatePackage(final String path, final String fileName, final String md5) {
        // Returns null only if building the path throws, and in that case no request is made and
        // no UI state changes.
        File downFile = getDownloadFile("update", fileName);
        if (downFile != null) {
            final String filePath = downFile.getAbsolutePath();
            AntsLog.d("UserBrushDownloadActivity", "downloadUpdatePkg filePath="+filePath);
            if (downFile.exists()) {
                AntsLog.d("UserBrushDownloadActivity", "file exists will delete");
                downFile.delete();
            }
            // No separator is added, so downloadPath must already end with one; for example, a
            // path ending in /fw/ gives .../fw/restore.zip.
            String url = path + fileName;

            AntsLog.d("UserBrushDownloadActivity", "downloadUpdatePkg start download picture, url:" + url);
            AsyncHttpClient client = new AsyncHttpClient();
            // BinaryHttpResponseHandler accepts only responses whose Content-Type is in this list;
            // others are routed to onFailure.
            final String[] allowedTypes = new String[] { "application/octet-stream" };
            // The URL is sent exactly as assembled, without the client re-encoding it.
            client.setURLEncodingEnabled(false);
            client.get(url, new BinaryHttpResponseHandler(allowedTypes) {
                @Override
                public void onSuccess(int arg0, Header[] arg1, byte[] binaryData) {
                    AntsLog.d("UserBrushDownloadActivity", "downloadUpdatePkg onSuccess");

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(filePath);
                        fos.write(binaryData);
                        AntsLog.d("UserBrushDownloadActivity", "Finish download downloadUpdatePkg path:" + filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The check runs only when the stream was opened, and after it is
                            // closed. The file is hashed from disk, so a short or failed write
                            // shows up as a mismatch.
                            String md5OfFile = Md5Util.md5OfFile(new File(filePath));
                            AntsLog.d("UserBrushDownloadActivity", "md5=" + md5OfFile);
                            if (md5.equals(md5OfFile)) {
                                stopLoadingAnimation();
                                nextButton.setEnabled(true);
                                tipsText.setText(R.string.user_brush_download_loaded);
                                // Persisting the path lets the next fetchUpdateInfo reuse this
                                // file while its MD5 still matches.
                                ConfigStore.saveFirmwareManualPath(filePath);
                                exitAllowed = false;
                            } else {
                                getDialogs().showMessage(R.string.user_brush_download_md5_fail);
                                showDownloadFailed();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                    showDownloadFailed();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    // The multiplication is done in long before dividing. For example, 512000 of
                    // 2048000 bytes gives 51200000 / 2048000 = 25%.
                    int progress = (int) (bytesWritten * 100 / totalSize);
                    progressBar.setProgress(progress);
                    progressText.setText(progress+"%");
                }

                @Override
                public void onStart() {
                    super.onStart();
                    progressBar.setProgress(0);
                    startLoadingAnimation();
                }
            });
        }
    }
    
    private void showDownloadFailed() {
        // Single failure path for every error: it lets the user leave freely, enables Retry, stops
        // the animation and shows the failure picture and text.
        exitAllowed = true;
        retryButton.setEnabled(true);
        picImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_download_fail));
        tipsText.setText(R.string.user_brush_download_fail);
        stopLoadingAnimation();
    }

    public File getDownloadFile(String uid, String url) {
        File downloadFile = null;
        try {
            String path = getCachePath(uid, url);
            downloadFile = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadFile;
    }

    public String getCachePath(String uid, String url) {
        String cachePath = "";
        // Uses the external cache when storage is mounted or not removable and getExternalCacheDir
        // returns a directory; otherwise it uses the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (getExternalCacheDir() != null) {
                cachePath = getExternalCacheDir().getAbsolutePath();
            } else {
                cachePath = getCacheDir().getAbsolutePath();
            }
        } else {
            cachePath = getCacheDir().getAbsolutePath();
        }
        // A file name is appended when either part is non-empty. For example, uid update and url
        // restore.zip give <cache>/update_restore.zip; with both empty, the directory path itself
        // is returned.
        if (!TextUtils.isEmpty(uid) || !TextUtils.isEmpty(url)) {
            cachePath = cachePath + "/" + uid + "_" + url;
        }
        return cachePath;
    }
}
