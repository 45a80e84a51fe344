/*
 * Lets the user draw a rectangular monitoring region over the device's latest snapshot and returns
 * it in result extras. The stored region arrives in 1280x720 camera space with its y values
 * negated, and is scaled to screen pixels to place the crop window. When all four values are zero,
 * a default vertical strip is used instead. On submit the window is converted back to camera
 * space, clamped, y-negated and returned with RESULT_OK. If the snapshot can't be read, a bundled
 * drawable is shown.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.BitmapUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.edmodo.cropper.CropImageView;
import com.syvolin.log.AntsLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudPeopleStatisticsMonitorAreaActivity extends BaseActivity {

    private CropImageView cropImageView;
    private String uid;
    private DeviceInfo deviceInfo;
    private int screenWidth;
    private int screenHeight;

    /**
     * Default window used when no region is stored: x from 2/5 to 3/5 of the screen width, over
     * the full height. A 1920-pixel-wide screen gives x from 768 to 1152.
     */
    private float resetCropWindowTopX;
    private float resetCropWindowTopY;
    private float resetCropWindowBottomX;
    private float resetCropWindowBottomY;

    /**
     * Hold the extras as received (y negated) until submitCropArea overwrites them with clamped,
     * positive camera values.
     */
    private int cropTopLeftX = 0;
    private int cropTopLeftY = 0;
    private int cropBottomRightX = 0;
    private int cropBottomRightY = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cloud_people_statistics_monitor_area);

        uid = this.getIntent().getStringExtra("uid");
        cropTopLeftX = this.getIntent().getIntExtra("alarm_region_crop_top_left_x", 0);
        cropTopLeftY = this.getIntent().getIntExtra("alarm_region_crop_top_left_y", 0);
        cropBottomRightX = this.getIntent().getIntExtra("alarm_region_crop_bottom_right_x", 0);
        cropBottomRightY = this.getIntent().getIntExtra("alarm_region_crop_bottom_right_y", 0);
        // The device's snapshot path comes from this lookup by uid.
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        resetCropWindowTopX = DensityUtil.screenWidth * 2.0f / 5.0f;
        resetCropWindowTopY = 0;
        resetCropWindowBottomX = DensityUtil.screenWidth * 3.0f / 5.0f;
        resetCropWindowBottomY = DensityUtil.screenHeight;

        loadCropImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled result for request 4004 is passed on as this activity's own canceled result,
        // and the activity closes.
        if (requestCode == 4004 && resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void loadCropImage() {
        cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        cropImageView.setScreenDensity(DensityUtil.screenDensity);

        final ImageView cropButton = (ImageView) findViewById(R.id.btnCrop);
        final ImageView backButton = (ImageView) findViewById(R.id.btnBack);

        FileInputStream in = null;
        Bitmap bitmap = null;
        // Any failure to open or decode leaves bitmap null, so the fallback drawable below is
        // used. The stream is closed in finally either way.
        try {
            in = new FileInputStream(deviceInfo.getSnapshotPath());
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (null == bitmap) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_help_play);
        }
        screenWidth = DensityUtil.screenWidth;
        screenHeight = DensityUtil.screenHeight;
        // The bitmap is scaled to screen size, so crop coordinates are in the same screen pixels
        // that the mw/mh and pw/ph factors assume.
        Bitmap scaledBitmap = BitmapUtil.scaleBitmap(bitmap, screenWidth, screenHeight);

        cropImageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        cropImageView.setImageBitmap(scaledBitmap);

        cropImageView.setFixedAspectRatio(false);
        cropImageView.a(10, 10);
        cropImageView.setGuidelines(0);

        List<String> prompts = new ArrayList<String>();
        prompts.add(this.getString(R.string.cloud_people_statistics_monitor_area_prompt_upper));
        prompts.add(this.getString(R.string.cloud_people_statistics_monitor_area_prompt_middle));
        prompts.add(this.getString(R.string.cloud_people_statistics_monitor_area_prompt_lower));
        cropImageView.setPromptText(prompts);

        AntsLog.d("CloudPeopleStatisticsMonitorAreaActivity", "nTopLeftX=" + cropTopLeftX + " nTopLeftY=" + cropTopLeftY + " nBottomRightX=" + cropBottomRightX + " nBottomRightY=" + cropBottomRightY);
        AntsLog.d("CloudPeopleStatisticsMonitorAreaActivity", "fResetCropWindowTopX=" + resetCropWindowTopX + " fResetCropWindowTopY=" + resetCropWindowTopY + " fResetCropWindowBottomX=" + resetCropWindowBottomX + " fResetCropWindowBottomY=" + resetCropWindowBottomY);
        // All four zero is read as no stored region.
        if (cropTopLeftX == 0 && cropTopLeftY == 0 && cropBottomRightX == 0 && cropBottomRightY == 0) {
            cropImageView.a(resetCropWindowTopX, resetCropWindowTopY, resetCropWindowBottomX, resetCropWindowBottomY);
        } else {
            // Stored region is in 1280x720 camera space with negated y values
            float mw = (float) screenWidth / 1280;
            float mh = (float) screenHeight / 720;
            // Example on a 1920x1080 screen: mw = mh = 1.5, so a stored (100, -200, 500, -600)
            // becomes 150, 300, 750, 900.
            cropImageView.a(cropTopLeftX * mw, (0 - cropTopLeftY) * mh, cropBottomRightX * mw, (0 - cropBottomRightY) * mh);
        }

        // Crop submits a result. Back only finishes, so the caller sees the default
        // RESULT_CANCELED.
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCropArea();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void submitCropArea() {
        Rect bitmapRect = new Rect();
        cropImageView.getDrawingRect(bitmapRect);
        RectF cropRect = cropImageView.getActualCropRect();
        // These are the inverse of the load factors. With 1920x1080 they are both 2/3, so a window
        // spanning 150 to 750 across and 300 to 900 down maps to x 100 to 500 and y 200 to 600.
        float pw = (float) 1280 / screenWidth;
        float ph = (float) 720 / screenHeight;

        // Casts truncate, and each edge is clamped into 0..1280 or 0..720 so the region stays
        // inside camera space.
        cropTopLeftY = Math.max(0, (int) (cropRect.top * ph));
        cropBottomRightY = Math.min(720, (int) (cropRect.bottom * ph));
        cropTopLeftX = Math.max(0, (int) (cropRect.left * pw));
        cropBottomRightX = Math.min(1280, (int) (cropRect.right * pw));

        Intent intent = new Intent();
        intent.putExtra("alarm_region_crop_top_left_x", (int) (cropTopLeftX));
        // y is negated again to match the convention read in onCreate. The example above returns
        // -200 and -600.
        intent.putExtra("alarm_region_crop_top_left_y", (int) (0 - cropTopLeftY));
        intent.putExtra("alarm_region_crop_bottom_right_x", (int) (cropBottomRightX));
        intent.putExtra("alarm_region_crop_bottom_right_y", (int) (0 - cropBottomRightY));
        this.setResult(RESULT_OK, intent);
        finish();
    }
}
