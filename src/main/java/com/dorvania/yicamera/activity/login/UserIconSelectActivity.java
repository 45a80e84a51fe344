/*
 * Loads an image from a path passed in the launching intent, shrinks and rotates it, shows it in a
 * crop view with a fixed aspect ratio, and on "use" scales the crop to a requested size and writes
 * it as a JPEG whose path is returned to the caller. onCreate reads the intent extras into static
 * fields (source path, target size, file name, output directory and path), and loadImage and
 * saveCroppedImage read them later, so onCreate must run first. If opening or decoding the source
 * throws, the screen finishes with RESULT_CANCELED.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.util.BitmapUtil;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserIconSelectActivity extends BaseActivity {
    /**
     * Target width of the saved icon in pixels. The 120 here is only an initial value, because
     * onCreate overwrites it from the intent on every launch. Being static, the value is shared by
     * every instance.
     */
    private static int cropWidth = 120;
    private static int cropHeight = 120;
    private CropImageView cropImageView;

    /**
     * Holds the whole source image scaled to screen width, which is what the crop view displays.
     * The actual crop is taken later from getCroppedImage.
     */
    private Bitmap croppedBitmap;
    private int screenWidth;
    /**
     * Not the display height: loadImage sets it to the height that keeps the image's proportions
     * at screenWidth.
     */
    private int screenHeight;

    private static String sourcePath = null;
    private static String croppedFileName = "cropped_user_icon.jpg";
    /**
     * Directory for the written file. It is joined with croppedFileName into outputPath, which is
     * the path handed back to the caller.
     */
    private static String outputDir;
    private static String outputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView, so the layout is inflated into a
        // window that has no status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_user_icon_select);
        // A missing extra leaves this null. The FileInputStream constructor in loadImage then
        // throws, and the catch turns that into RESULT_CANCELED.
        sourcePath = getIntent().getStringExtra("UserIconFullPath");
        // Both size extras fall back to 120 when absent, so the saved icon defaults to 120x120.
        cropWidth = getIntent().getIntExtra("LIVE_CROPPED_IMAGE_WIDTH",120);
        cropHeight = getIntent().getIntExtra("LIVE_CROPPED_IMAGE_HEIGHT",120);
        String cropFileName = getIntent().getStringExtra("LIVE_CROPPED_IMAGE_NAME");
        // A missing or empty name falls back to the default file name, so outputPath is
        // built from that value.
        if(!TextUtils.isEmpty(cropFileName)){
            croppedFileName = cropFileName;
        } else {
            croppedFileName = "cropped_user_icon.jpg";
        }
        outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/user_icon_camera/";
        outputPath = outputDir + croppedFileName;
        loadImage();
    }

    private void loadImage() {
        cropImageView = (CropImageView) findViewById(R.id.UserIconSelectCropImageView);
        cropImageView.setBackgroundColor(getResources().getColor(R.color.black));

        FileInputStream is = null;
        Bitmap bitmap = null;
        try {
            is = new FileInputStream(sourcePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // The sample size comes from a separate bounds-only decode, so the full-resolution
            // bitmap is never held in memory.
            options.inSampleSize = calculateSampleSize(sourcePath);
            bitmap = BitmapFactory.decodeStream(is, null, options);
            // A non-zero angle from FileUtils rotates the decoded bitmap through a Matrix; the
            // filter flag smooths the rotated pixels.
            int rotation = FileUtils.getImageRotation(sourcePath);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (Exception e) {
            // Any exception while opening, decoding or rotating ends the screen with an empty
            // cancel intent. The return skips the view setup below.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // decodeStream returns null for data it cannot decode. The bundled placeholder gives the
        // width math below a bitmap to work on.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_camera_pic_def);
        }

        screenWidth = DensityUtil.screenWidth;
        // The float cast keeps the ratio from truncating: with a 1080-pixel screen and a 720x1280
        // bitmap, 1080/720 = 1.5, and 1.5 * 1280 = 1920.
        screenHeight =  (int) ((float) screenWidth / bitmap.getWidth() * bitmap.getHeight());
        croppedBitmap = BitmapUtil.scaleBitmap(bitmap, screenWidth, screenHeight);
        cropImageView.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cropImageView.setImageBitmap(croppedBitmap);
        cropImageView.setScreenDensity(DensityUtil.screenDensity);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.a(1, 1);
        cropImageView.a(16, 11);
        cropImageView.setGuidelines(0);
        cropImageView.a();
        ((Button)findViewById(R.id.btnUserIconSelectUse)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so that the caller receives it.
                returnResult();
                finish();
            }
        });

        ((Button)findViewById(R.id.btnUserIconSelectAgain)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish without setResult, so the caller receives Android's default
                // RESULT_CANCELED.
                finish();
            }
        });

    }

    /**
     * Halves the decode resolution in powers of two. For a 4000x3000 image the width gives 4000,
     * 2000, 1000, 500, so the result is 8, since 500 < 720 and 375 < 1280. A failed bounds decode
     * leaves the sizes at -1, and the loop returns 1.
     */
    private static int calculateSampleSize(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        int compressSampleSize = 1;
        int maxWidth = 720;
        int maxHeight = 1280;

        // Double the sample size until both sides fall below the limits
        while (options.outWidth / compressSampleSize >= maxWidth || options.outHeight / compressSampleSize >= maxHeight) {
            compressSampleSize *= 2;
        }

        return compressSampleSize;
    }

    /**
     * Only a successful save adds CroppedUserIconPath. A failed save returns RESULT_CANCELED with
     * an empty intent.
     */
    private void returnResult() {
        Intent intent = new Intent();
        if (saveCroppedImage()) {
            intent.putExtra("CroppedUserIconPath", outputPath);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
    }

    private boolean saveCroppedImage() {
        boolean result = false;
        Bitmap croppedImage = cropImageView.getCroppedImage();
        // The crop is stretched to exactly cropWidth x cropHeight whatever its own aspect ratio,
        // with filtering off.
        croppedImage = Bitmap.createScaledBitmap(croppedImage,cropWidth,cropHeight,false);

        FileOutputStream fos = null;
        try {
            // Built from the same directory and name as outputPath, so the returned path points at
            // this file.
            File outputFile = new File(outputDir, croppedFileName);
            // An existing file with this name is deleted so the new icon replaces it.
            if (outputFile.exists()) {
                outputFile.delete();
            }

            fos = new FileOutputStream(outputFile);
            croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            croppedImage.recycle();
            // Set only after compress returns without an exception, so any throw leaves the result
            // false.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
