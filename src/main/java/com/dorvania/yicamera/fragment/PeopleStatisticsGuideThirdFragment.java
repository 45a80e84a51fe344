/*
 * Third guide page, where the user marks the monitored area for a camera over its latest snapshot
 * and returns the area to the calling activity. onCreateView reads the device id and any stored
 * corner coordinates from the activity's intent. getClassName then loads the snapshot, scales it
 * to the landscape screen and places the starting crop box. Coordinates are stored on a 1280 by
 * 720 grid with y negated; the crop button converts the box back to that grid, clamps it and
 * finishes with RESULT_OK.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.BitmapUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.edmodo.cropper.CropImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PeopleStatisticsGuideThirdFragment extends BaseFragment {
    private View rootView;
    private CropImageView cropImageView;
    
    /**
     * Corners of the stored area on the 1280x720 grid as read from the intent. The y values arrive
     * negated, and all four being zero means no area is stored.
     */
    private int cropTopLeftX = 0;
    private int cropTopLeftY = 0;
    private int cropBottomRightX = 0;
    private int cropBottomRightY = 0;
    /**
     * Default crop box in screen pixels, used when no area is stored.
     */
    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom;
    /**
     * Landscape screen size, with the device's long side as the width. Set in getClassName and
     * reused by returnCropResult.
     */
    private int screenWidth;
    private int screenHeight;

    private String deviceUid;
    private DeviceInfo deviceInfo;
    private ViewPager viewPager;

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        rootView = inflater.inflate(R.layout.activity_cloud_people_statistics_monitor_area, null);
        if (getActivity() != null) {
            deviceUid = getActivity().getIntent().getStringExtra("uid");
            cropTopLeftX = getActivity().getIntent().getIntExtra("alarm_region_crop_top_left_x", 0);
            cropTopLeftY = getActivity().getIntent().getIntExtra("alarm_region_crop_top_left_y", 0);
            cropBottomRightX = getActivity().getIntent().getIntExtra("alarm_region_crop_bottom_right_x", 0);
            cropBottomRightY = getActivity().getIntent().getIntExtra("alarm_region_crop_bottom_right_y", 0);
        }
        // The default box is the middle fifth of the long side at full height. A 1920 x 1080
        // screen gives left 768, right 1152, top 0 and bottom 1080.
        cropLeft = DensityUtil.screenHeight * 2.0F / 5.0F;
        cropTop = 0;
        cropRight = DensityUtil.screenHeight * 3.0F / 5.0F;
        cropBottom = DensityUtil.screenWidth;
        // If no device is found, deviceInfo stays null, and the snapshot load in getClassName then
        // fails inside its try and falls back.
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(deviceUid);
        getClassName();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);
    }

    /**
     * Wires the crop view and buttons, loads the background image and sets the starting crop box.
     * It relies on rootView having been inflated in onCreateView.
     */
    private void getClassName() {
        cropImageView = (CropImageView) rootView.findViewById(R.id.CropImageView);
        cropImageView.setScreenDensity(DensityUtil.density);
        ImageView btnCrop = (ImageView) rootView.findViewById(R.id.btnCrop);
        ImageView backButton = (ImageView) rootView.findViewById(R.id.btnBack);

        Bitmap cloudCoverBitmap;
        FileInputStream coverFile = null;
        // Any failure here, including a null deviceInfo or a missing file, is caught and leaves
        // the bitmap null. The stream is closed in every case.
        try {
            coverFile = new FileInputStream(deviceInfo.getSnapshotPath());
            cloudCoverBitmap = BitmapFactory.decodeStream(coverFile);
        } catch (Exception e) {
            e.printStackTrace();
            cloudCoverBitmap = null;
        } finally {
            if (coverFile != null) {
                try {
                    coverFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // decodeStream can also return null for an unreadable file, so both cases fall back to the
        // bundled image.
        if (cloudCoverBitmap == null) {
            cloudCoverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_help_play);
        }

        // The crop screen is landscape, so the long side is the width
        screenWidth = DensityUtil.screenHeight;
        screenHeight = DensityUtil.screenWidth;

        // Scaled to the same landscape size that the grid ratios below are based on.
        Bitmap resizeCoverBitmap = BitmapUtil.scaleBitmap(cloudCoverBitmap, screenWidth, screenHeight);
        
        cropImageView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        cropImageView.setImageBitmap(resizeCoverBitmap);
        cropImageView.setFixedAspectRatio(false);
        cropImageView.a(10, 10);
        cropImageView.setGuidelines(0);
        List<String> promptStrings = new ArrayList<>();
        promptStrings.add(getString(R.string.cloud_people_statistics_monitor_area_prompt_upper));
        promptStrings.add(getString(R.string.cloud_people_statistics_monitor_area_prompt_middle));
        promptStrings.add(getString(R.string.cloud_people_statistics_monitor_area_prompt_lower));
        cropImageView.setPromptText(promptStrings);

        // All four values being zero is read as no stored area, so the default box is used.
        if (cropTopLeftX == 0 && cropTopLeftY == 0 && cropBottomRightX == 0 && cropBottomRightY == 0) {
            cropImageView.a(cropLeft, cropTop, cropRight, cropBottom);
        } else {
            // Stored coordinates are on a 1280x720 grid with negated y values
            float ratioOfStorageSize2ScreenSizeX = (float)screenWidth / 1280;
            float ratioOfStorageSize2ScreenSizeY = (float)screenHeight / 720;
            // On a 1920 x 1080 screen both ratios are 1.5, so a stored area of (100, -50) to (900,
            // -600) becomes (150, 75) to (1350, 900).
            cropImageView.a(ratioOfStorageSize2ScreenSizeX * cropTopLeftX,
                    ratioOfStorageSize2ScreenSizeY * (0 - cropTopLeftY),
                    ratioOfStorageSize2ScreenSizeX * cropBottomRightX,
                    ratioOfStorageSize2ScreenSizeY * (0 - cropBottomRightY));
        }

        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCropResult();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(1, false);
                }
            }
        });
    }

    /**
     * Maps the box from getActualCropRect back onto the 1280x720 grid, clamps it and hands it back
     * through the activity result.
     */
    private void returnCropResult() {
        Rect cropRect = new Rect();
        cropImageView.getDrawingRect(cropRect);

        RectF actualAreaInImage = cropImageView.getActualCropRect();

        float ratioOfScreenSize2StorageSizeX = 1280 / (float)screenWidth;
        float ratioOfScreenSize2StorageSizeY = 720 / (float)screenHeight;
        // The casts truncate toward zero. On 1920 x 1080 both ratios are 2/3, so a box of (150,
        // 75) to (1350, 900) becomes (100, 50) to (900, 600).
        cropTopLeftY = (int)(actualAreaInImage.top * ratioOfScreenSize2StorageSizeY);
        cropBottomRightY = (int)(actualAreaInImage.bottom * ratioOfScreenSize2StorageSizeY);

        cropTopLeftX = (int)(actualAreaInImage.left * ratioOfScreenSize2StorageSizeX);
        cropBottomRightX = (int)(actualAreaInImage.right * ratioOfScreenSize2StorageSizeX);

        // Only the outer edges are clamped: top and left to at least 0, bottom to at most 720 and
        // right to at most 1280.
        cropTopLeftY = Math.max(0, cropTopLeftY);
        cropBottomRightY = Math.min(720, cropBottomRightY);

        cropTopLeftX = Math.max(0, cropTopLeftX);
        cropBottomRightX = Math.min(1280, cropBottomRightX);

        Intent intent = new Intent();
        intent.putExtra("alarm_region_crop_top_left_x", cropTopLeftX);
        // The y values are negated on the way out, matching how onCreateView negates them again
        // when reading them back.
        intent.putExtra("alarm_region_crop_top_left_y", 0 - cropTopLeftY);
        intent.putExtra("alarm_region_crop_bottom_right_x", cropBottomRightX);
        intent.putExtra("alarm_region_crop_bottom_right_y", 0 - cropBottomRightY);

        // With no attached activity, the result is not delivered.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

}
