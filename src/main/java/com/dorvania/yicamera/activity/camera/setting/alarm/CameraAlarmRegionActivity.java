/*
 * Lets the user drag a motion-detection rectangle over the camera's last snapshot and sends it to
 * the camera. Coordinates arrive and leave in a fixed 1280x720 camera space. setupCropView scales
 * them up to the screen-sized image, and applyCropRegion scales the dragged rectangle back, clamps
 * it and calls setMotionDetect with the y values negated. The command callback records the outcome
 * and shows a dialog. For ROI-capable cameras a follow-up choice calls setRoiMode, and only after
 * its reply is a result set and the activity finished. The pending-dialog flag and the coordinates
 * are saved across recreation, so the same dialog can be shown again.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.BitmapUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.edmodo.cropper.CropImageView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraAlarmRegionActivity extends BaseActivity {
    private static final String TAG = "CameraAlarmRegionActivity";
    private static final String ACTIVITY_DEBUG_TAG = "CameraAlarmRegionActivityDebug";
    private CropImageView cropImageView;
    private AntsCamera camera;
    private String deviceUid;
    private DeviceInfo deviceInfo;
    private RelativeLayout backgroundLayout;
    private int actualWidth;
    private int actualHeight;
    private float defaultLeft;
    private float defaultTop;
    private float defaultRight;
    private float defaultBottom;
    /**
     * Returned as close_open_roi. setRoiMode sets it to "open_roi" only for mode 2 on a successful
     * reply.
     */
    private String roiState = "close_roi";
    private String roiSuccess = "success";
    private String roiSuccessKey = "region_roi_success";
    /**
     * Set before any result dialog appears and cleared when the dialog is answered, so
     * onSaveInstanceState knows whether to show it again after recreation.
     */
    private boolean isShowDialog = false;
    private boolean isSetMotionDetectSuccess = false;


    /***
     * 客户端与摄像机画面分辨率的转化
     */
    private int cropTopLeftX = 0;
    /**
     * The four crop fields are kept in 1280x720 camera space with non-negative y. Only the values
     * sent to the camera have y negated.
     */
    private int cropTopLeftY = 0;
    private int cropBottomRightX = 0;
    private int cropBottomRightY = 0;

    private boolean mIsRoiSupport = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_alarm_region);
        deviceUid = getIntent().getStringExtra("uid");
        cropTopLeftX = getIntent().getIntExtra("alarm_region_crop_top_left_x", 0);
        cropTopLeftY = getIntent().getIntExtra("alarm_region_crop_top_left_y", 0);
        cropBottomRightX = getIntent().getIntExtra("alarm_region_crop_bottom_right_x", 0);
        cropBottomRightY = getIntent().getIntExtra("alarm_region_crop_bottom_right_y", 0);

        // The y extras may arrive negated, in the same form that setMotionDetect receives. Taking
        // the absolute value puts them back into 0..720 camera space for the scaling in
        // setupCropView.
        cropBottomRightY = Math.abs(cropBottomRightY);
        cropTopLeftY = Math.abs(cropTopLeftY);

        // Decides which result-dialog path runs after setMotionDetect replies.
        mIsRoiSupport = getIntent().getBooleanExtra("isRoiSupport", false);
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(deviceUid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // Default rectangle centred on the screen, 95dp to each side horizontally and 80dp up and
        // down. It uses screenHeight as the horizontal extent to match actualWidth. Example: with
        // screenHeight 1920 and dp2px(95.0F) giving 285, left is 675 and right is 1245.
        defaultLeft = DensityUtil.screenHeight / 2 - DensityUtil.dp2px(95.0F);
        defaultTop = DensityUtil.screenWidth / 2 - DensityUtil.dp2px(80.0F);
        defaultRight = DensityUtil.screenHeight / 2 + DensityUtil.dp2px(95.0F);
        defaultBottom = DensityUtil.screenWidth / 2 + DensityUtil.dp2px(80.0F);
        setupCropView();
    }

    private void setupCropView() {
        cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        cropImageView.setScreenDensity(DensityUtil.density);
        backgroundLayout = (RelativeLayout) findViewById(R.id.CameraAlarmRegionBackground);
        final ImageView cropButton = (ImageView) findViewById(R.id.btnCrop);
        ImageView backBtnButton = (ImageView) findViewById(R.id.btnBack);
        Button backBtn = (Button) findViewById(R.id.camera_alarm_region_back_button);
        Button setupBtn = (Button) findViewById(R.id.camera_alarm_region_setup_button);
        // Any failure while opening or decoding the snapshot leaves bmSnapshot null, which selects
        // the bundled drawable below. The stream is closed in finally either way.
        FileInputStream fisSnapshot = null;
        Bitmap bmSnapshot = null;
        try {
            fisSnapshot = new FileInputStream(deviceInfo.getSnapshotPath());
            bmSnapshot = BitmapFactory.decodeStream(fisSnapshot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fisSnapshot != null) {
                try {
                    fisSnapshot.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Bitmap sourceBitmap = null;
        if (bmSnapshot != null) {
            sourceBitmap = bmSnapshot;
        } else {
            sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_help_play);
        }
        // The image is scaled to screenHeight by screenWidth, so every later conversion treats
        // screenHeight as the preview's width.
        actualWidth = DensityUtil.screenHeight;
        actualHeight = DensityUtil.screenWidth;
        Bitmap resizedImage = BitmapUtil.scaleBitmap(sourceBitmap, actualWidth, actualHeight);
        cropImageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        cropImageView.setImageBitmap(resizedImage);
        AntsLog.d(ACTIVITY_DEBUG_TAG, "ScreenUtil.screenHeight=" + DensityUtil.screenHeight
                + ",ScreenUtil.screenWidth=" + DensityUtil.screenWidth
                + ",sourceImage.getHeight()=" + sourceBitmap.getHeight()
                + ",sourceImage.getWidth()=" + sourceBitmap.getWidth()
                + ",resizedImage.getHeight()=" + resizedImage.getHeight()
                + ",resizedImage.getWidth()=" + resizedImage.getWidth()
                + ",actualWidth=" + actualWidth
                + ",actualHeight=" + actualHeight
        );
        cropImageView.setFixedAspectRatio(false);
        cropImageView.a(10, 10);
        cropImageView.setGuidelines(0);
        List<String> lsPromptText = new ArrayList<String>();
        // Each newline in the prompt string becomes its own entry in the list passed to
        // setPromptText.
        String[] strPromptUpper = getString(R.string.camera_setting_region_prompt_upper).split("\n");
        for (int i = 0; i < strPromptUpper.length; i++) {
            lsPromptText.add(strPromptUpper[i]);
        }
        cropImageView.setPromptText(lsPromptText);
        // All four values zero means no stored region. The overlay layout is hidden, the crop
        // button is shown, and the default screen bounds are passed in instead of converted ones.
        if (cropTopLeftX == 0 && cropTopLeftY == 0 && cropBottomRightX == 0 && cropBottomRightY == 0) {
            backgroundLayout.setVisibility(View.GONE);
            cropButton.setVisibility(View.VISIBLE);
            cropImageView.a(defaultLeft, defaultTop, defaultRight, defaultBottom);
        } else {
            // Converts camera space to screen pixels. Example: actualWidth 1920 and actualHeight
            // 1080 give factors 1.5 and 1.5, so a stored region (320,180)-(960,540) becomes
            // (480,270)-(1440,810).
            float fScaleWidthFactor = actualWidth / 1280F;
            float fScaleHeightFactor = actualHeight / 720F;
            float left = cropTopLeftX * fScaleWidthFactor;
            float top = cropTopLeftY * fScaleHeightFactor;
            float right = cropBottomRightX * fScaleWidthFactor;
            float bottom = cropBottomRightY * fScaleHeightFactor;
            cropImageView.a(left, top, right, bottom);
            AntsLog.d(TAG, "getMotionDetect onResult:" +
                    "fScaleWidthFactor=" + fScaleWidthFactor
                    + ",fScaleHeightFactor=" + fScaleHeightFactor
                    + ",left=" + left
                    + ",right=" + right
                    + ",top=" + top
                    + ",bottom=" + bottom);
        }
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyCropRegion();
            }
        });
        backBtnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraAlarmRegionActivity.this.finish();
            }
        });
        // The setup button hides the overlay and resets the selection to the default bounds, the
        // same as the no-region case.
        setupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundLayout.setVisibility(View.GONE);
                cropButton.setVisibility(View.VISIBLE);
                cropImageView.a(defaultLeft, defaultTop, defaultRight, defaultBottom);
            }
        });
        // Both back controls finish without setResult, so the caller receives RESULT_CANCELED.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraAlarmRegionActivity.this.finish();
            }
        });
    }

    private void applyCropRegion() {
        Rect r = new Rect();
        cropImageView.getDrawingRect(r);
        RectF rf = cropImageView.getActualCropRect();
        AntsLog.d(TAG, "screen:" + r.toString() + ", crop:" + rf.toString());
        // Inverse of the scaling in setupCropView. Example with actualWidth 1920 and actualHeight
        // 1080: a crop of (480,270)-(1440,810) maps back to (320,180)-(960,540). The int casts
        // truncate, and the clamps keep the result inside 0..1280 by 0..720 even when the crop
        // edges go past the image.
        float fScaleWidthFactor = 1280F / actualWidth;
        float fScaleHeightFactor = 720F / actualHeight;

        cropTopLeftY = Math.max(0, (int) (rf.top * fScaleHeightFactor));
        cropBottomRightY = Math.min(720, (int) (rf.bottom * fScaleHeightFactor));
        cropTopLeftX = Math.max(0, (int) (rf.left * fScaleWidthFactor));
        cropBottomRightX = Math.min(1280, (int) (rf.right * fScaleWidthFactor));
        AntsLog.d(TAG, "bitmap:1280,720;crop:("
                + cropTopLeftX + ","
                + (0 - cropTopLeftY) + ","
                + cropBottomRightX + ","
                + (0 - cropBottomRightY) + ")");
        // connect is called before the command. The loading indicator stays up until one of the
        // two callbacks dismisses it.
        showLoading();
        camera.connect();
        // The y coordinates go to the camera negated, while the fields keep them positive, so the
        // returned extras and saved state stay in non-negative camera space.
        camera.getCommandHelper().setMotionDetect(1, 5, cropTopLeftX, 0 - cropTopLeftY, cropBottomRightX, 0 - cropBottomRightY, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg response) {
                AntsLog.d(TAG, "setMotionDetect onResult isRoiSupport=" + mIsRoiSupport);
                dismissLoading();
                // Both flags are set before the dialog appears, so a recreation while the dialog
                // is open can show the same outcome again through onRestoreInstanceState.
                isShowDialog = true;
                isSetMotionDetectSuccess = true;
                if (mIsRoiSupport) {
                    showRoiSetResult(true);
                } else {
                    showSetResult(true);
                }
            }

            @Override
            public void onError(int error) {
                AntsLog.d(TAG, "setMotionDetect onError isRoiSupport=" + mIsRoiSupport);
                dismissLoading();
                isShowDialog = true;
                isSetMotionDetectSuccess = false;
                if (mIsRoiSupport) {
                    showRoiSetResult(false);
                } else {
                    showSetResult(false);
                }
                // After the failure dialog, a disconnected camera also gets a toast.
                if (!camera.isConnected()) {
                    getDialogHelper().showToast(R.string.camera_status_disconnected);
                }
            }
        });
    }

    /**
     * On failure, a single alert is shown whose positive button cancels and finishes. On success,
     * a choice dialog is shown: its negative button sends mode 1 and its positive button sends
     * mode 2 through setRoiMode. The activity stays open until that command replies.
     */
    private void showRoiSetResult(final boolean isSuccess) {
        if (!isSuccess) {
            getDialogHelper().showAlertDialog(R.string.alarm_region_set_failure, new SimpleDialogCallback() {
                @Override
                public void onNegativeClick(SimpleDialogFragment simpleDialogFragment) {

                }

                @Override
                public void onPositiveClick(SimpleDialogFragment simpleDialogFragment) {
                    isShowDialog = false;
                    CameraAlarmRegionActivity.this.setResult(RESULT_CANCELED);
                    CameraAlarmRegionActivity.this.finish();
                }
            });

        } else {
            getDialogHelper().showChoiceDialog(R.string.alarm_region_set_success,
                    R.string.sure_to_region_set_roi, R.string.cancel, R.string.ok, new SimpleDialogCallback() {
                        @Override
                        public void onNegativeClick(SimpleDialogFragment simpleDialogFragment) {
                            isShowDialog = false;
                            setRoiMode(1, isSuccess);
                        }

                        @Override
                        public void onPositiveClick(SimpleDialogFragment simpleDialogFragment) {
                            isShowDialog = false;
                            setRoiMode(2, isSuccess);
                        }
                    });
        }
    }

    /**
     * Non-ROI path: the positive button ends the activity whatever the outcome. Only a successful
     * setMotionDetect returns the four coordinates with RESULT_OK.
     */
    private void showSetResult(final boolean isSuccess) {
        int resultStringId = !isSuccess ? R.string.alarm_region_set_failure : R.string.alarm_region_set_success;
        getDialogHelper().showMessageDialog(resultStringId, true, new SimpleDialogCallback() {
            @Override
            public void onNegativeClick(SimpleDialogFragment simpleDialogFragment) {

            }

            @Override
            public void onPositiveClick(SimpleDialogFragment simpleDialogFragment) {
                isShowDialog = false;
                if (isSuccess) {
                    Intent intent = new Intent();
                    intent.putExtra("alarm_region_crop_top_left_x", cropTopLeftX);
                    intent.putExtra("alarm_region_crop_top_left_y", cropTopLeftY);
                    intent.putExtra("alarm_region_crop_bottom_right_x", cropBottomRightX);
                    intent.putExtra("alarm_region_crop_bottom_right_y", cropBottomRightY);
                    CameraAlarmRegionActivity.this.setResult(RESULT_OK, intent);
                } else {
                    CameraAlarmRegionActivity.this.setResult(RESULT_CANCELED);
                }
                CameraAlarmRegionActivity.this.finish();
            }
        });
    }

    /**
     * Sends the ROI mode to the camera (1 closes the ROI, 2 opens it) and returns the result.
     */
    private void setRoiMode(final int mode, final boolean isSuccess) {
        AntsLog.d(TAG, "doSetMotionRectRoi");
        // The same argument, 3, is passed to showLoadingDialog here and to dismissLoadingDialog in
        // both callbacks.
        showLoadingDialog(3);
        camera.connect();
        camera.getCommandHelper().setMotionRectRoiMode(mode, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp response) {
                AntsLog.d(TAG, "doSetMotionRectRoi onResult isSuccess=" + isSuccess + " mode" + mode);
                // A reply that arrives while isActive is false is ignored, so nothing is
                // dismissed, no result is set and the activity is not finished by this callback.
                if (isActive) {
                    dismissLoadingDialog(3);
                    Intent intent = new Intent();
                    if (isSuccess) {
                        intent.putExtra("alarm_region_crop_top_left_x", cropTopLeftX);
                        intent.putExtra("alarm_region_crop_top_left_y", cropTopLeftY);
                        intent.putExtra("alarm_region_crop_bottom_right_x", cropBottomRightX);
                        intent.putExtra("alarm_region_crop_bottom_right_y", cropBottomRightY);
                        // On a successful reply, the coordinates, roi_success "success" and the
                        // ROI state matching the mode are returned with RESULT_OK.
                        roiSuccess = "success";
                        intent.putExtra("roi_success", roiSuccess);
                        if (mode == 1) {
                            roiState = "close_roi";
                        } else {
                            roiState = "open_roi";
                        }
                        intent.putExtra("close_open_roi", roiState);
                        CameraAlarmRegionActivity.this.setResult(RESULT_OK, intent);
                    } else {
                        roiState = "close_roi";
                        intent.putExtra("close_open_roi", roiState);
                        roiSuccess = "fail";
                        intent.putExtra("roi_success", roiSuccess);
                        CameraAlarmRegionActivity.this.setResult(RESULT_CANCELED);
                    }
                    CameraAlarmRegionActivity.this.finish();
                }
            }

            @Override
            public void onError(int error) {
                AntsLog.d(TAG, "doSetMotionRectRoi onResult isSuccess=" + isSuccess + " onError" + error);
                if (isActive) {
                    dismissLoadingDialog(3);
                    Intent intent = new Intent();
                    // If the mode command fails after the region was stored, the coordinates still
                    // go back with RESULT_OK. In that case roi_success is "fail" and the ROI state
                    // is reported as closed.
                    if (isSuccess) {
                        intent.putExtra("alarm_region_crop_top_left_x", cropTopLeftX);
                        intent.putExtra("alarm_region_crop_top_left_y", cropTopLeftY);
                        intent.putExtra("alarm_region_crop_bottom_right_x", cropBottomRightX);
                        intent.putExtra("alarm_region_crop_bottom_right_y", cropBottomRightY);
                        intent.putExtra("roi_success", "fail");
                        roiState = "close_roi";
                        intent.putExtra("close_open_roi", roiState);
                        CameraAlarmRegionActivity.this.setResult(RESULT_OK, intent);
                    } else {
                        roiState = "close_roi";
                        intent.putExtra("close_open_roi", roiState);
                        intent.putExtra("roi_success", "fail");
                        CameraAlarmRegionActivity.this.setResult(RESULT_CANCELED);
                    }
                    CameraAlarmRegionActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The y values are stored as absolute values. These keys differ from the intent extra
        // names that onCreate reads.
        outState.putBoolean("isRoiSupport", mIsRoiSupport);
        outState.putBoolean("isShowDialog", isShowDialog);
        outState.putInt("region_crop_top_left_x", cropTopLeftX);
        outState.putInt("region_crop_top_left_y", Math.abs(cropTopLeftY));
        outState.putInt("region_crop_bottom_right_x", cropBottomRightX);
        outState.putInt("region_crop_bottom_right_y", Math.abs(cropBottomRightY));
        outState.putString("close_open_roi", roiState);
        outState.putString(roiSuccessKey, roiSuccess);
        outState.putBoolean("setMotionDetectRet", isSetMotionDetectSuccess);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The coordinates are restored before setupCropView runs again, so the rebuilt view
        // converts the saved region rather than the one from the launch intent.
        cropTopLeftX = savedInstanceState.getInt("region_crop_top_left_x", 0);
        cropTopLeftY = savedInstanceState.getInt("region_crop_top_left_y", 0);
        cropBottomRightX = savedInstanceState.getInt("region_crop_bottom_right_x", 0);
        cropBottomRightY = savedInstanceState.getInt("region_crop_bottom_right_y", 0);
        isShowDialog = savedInstanceState.getBoolean("isShowDialog", false);
        mIsRoiSupport = savedInstanceState.getBoolean("isRoiSupport", false);
        isSetMotionDetectSuccess = savedInstanceState.getBoolean("setMotionDetectRet", false);
        setupCropView();
        // getString returns null when a key is absent, and that null would replace the field
        // defaults.
        roiState = savedInstanceState.getString("close_open_roi");
        roiSuccess = savedInstanceState.getString(roiSuccessKey);
        // Shows again the result dialog that was open before recreation, using the saved outcome.
        if (isShowDialog) {
            if (mIsRoiSupport) {
                showRoiSetResult(isSetMotionDetectSuccess);
            } else {
                showSetResult(isSetMotionDetectSuccess);
            }
        }
    }
}
