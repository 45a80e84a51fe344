/*
 * Utilities that load, resize, compose and save Android bitmaps. The two decode paths first read
 * only the image bounds, then pick a power-of-two sample size so the decoded image is under 720 by
 * 1280, and finally decode the full image. decodeFile opens a file stream and hands it to
 * decodeStream, which marks and rewinds a buffered stream so both passes read the same bytes. The
 * other methods are independent: they scale to exact dimensions, report image size, centre an
 * image and a caption on a coloured canvas, or write a bitmap to disk.
 */
package com.dorvania.yicamera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;

import com.syvolin.log.AntsLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil {

    /**
     * Returns null for a null stream or when any step throws. The bitmap is decoded as ARGB_8888,
     * which uses four bytes per pixel, and the buffered wrapper is always closed.
     */
    public static Bitmap decodeStream(InputStream in) {
        Bitmap bitmap = null;
        if (in != null) {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                // mark so the stream can be rewound after reading the bounds
                bufferedInputStream.mark(in.available());
                options.inSampleSize = calculateSampleSize(bufferedInputStream);
                // Rewinding is required because the bounds pass has already consumed bytes;
                // without it the full decode would start partway through the data.
                bufferedInputStream.reset();
                bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
                logAllocatedSize(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns null for an empty path, a missing file, or a failed decode, and closes the file
     * stream on every path.
     */
    public static Bitmap decodeFile(String path) {
        FileInputStream inputStream = null;
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                inputStream = new FileInputStream(path);
                bitmap = decodeStream(inputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Stretches the image to exactly the requested size, so the aspect ratio is not kept: 200x100
     * to 100x100 gives scaleX 0.5 and scaleY 1.0. Passing true applies bilinear filtering.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int dstWidth, int dstHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        float scaleX = (float) dstWidth / (float) width;
        float scaleY = (float) dstHeight / (float) height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    /**
     * Reads only the header, then doubles the sample size until both sides, after integer
     * division, fall strictly below 720 and 1280. For 4000x3000 the loop tries 1, 2 and 4, then
     * stops at 8, giving 500x375. An exactly 720-wide image still gets 2, because the test is
     * strict.
     */
    private static int calculateSampleSize(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        final int REQUIRED_WIDTH = 720;
        final int REQUIRED_HEIGHT = 1280;
        int sampleSize = 1;
        while (true) {
            if (options.outWidth / sampleSize < REQUIRED_WIDTH && options.outHeight / sampleSize < REQUIRED_HEIGHT)
                break;
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Performs the same two passes as decodeStream, but through BitmapFactory.decodeFile. The
     * options object is reused, so inJustDecodeBounds must be reset to false before the second
     * decode or it would return no pixels.
     */
    public static Bitmap decodeSampledFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        final int REQUIRED_WIDTH = 720;
        final int REQUIRED_HEIGHT = 1280;
        int sampleSize = 1;
        while (true) {
            if (options.outWidth / sampleSize < REQUIRED_WIDTH && options.outHeight / sampleSize < REQUIRED_HEIGHT)
                break;
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        AntsLog.d("BitmapUtil", " inSampleSize: " + sampleSize + " outWidth: " + options.outWidth + " outHeight: " + options.outHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap != null) {
            AntsLog.d("BitmapUtil", " width: " + bitmap.getWidth() + " height: " + bitmap.getHeight());
        }
        return bitmap;
    }

    /**
     * Only logs when the API level is above 19. For example, 720x1280 ARGB_8888 is 3,686,400
     * bytes, logged as 3.5M.
     */
    public static void logAllocatedSize(Bitmap bitmap) {
        final float MEGA = 1.0f * 1024 * 1024;
        if (Build.VERSION.SDK_INT > 19) {
            AntsLog.d("BitmapUtil", "Bitmap's size : " + String.format("%.1f", bitmap.getAllocationByteCount() * 1.0f / MEGA) + "M");
        }
    }

    /**
     * Returns {0, 0} when the file does not exist; otherwise it holds width and height from a
     * bounds-only decode.
     */
    public static int[] getImageSize(String path) {
        int[] size = new int[2];
        File file = new File(path);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            size[0] = options.outWidth;
            size[1] = options.outHeight;
            AntsLog.w("BitmapUtil", "width:" + size[0] + " height: " + size[1]);
        }
        return size;
    }

    /**
     * Draws onto a new ARGB_8888 canvas. Returns null when the image is larger than the canvas in
     * either dimension.
     */
    public static Bitmap composeImage(int width, int height, int bgColor, Bitmap img, String logo, int logoTopPadding, int logoColor, int logoTextSize) {
        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        canvas.drawColor(bgColor);
        int imgWidth, imgHeight;
        if (img != null) {
            imgWidth = img.getWidth();
            imgHeight = img.getHeight();
            if (width < imgWidth || height < imgHeight) {
                return null;
            }
            // Integer centring: with a width of 1080 and an image 600 wide, x is 240.
            canvas.drawBitmap(img, (width - imgWidth) / 2, (height - imgHeight) / 2, null);
        } else {
            // With no image, the caption baseline is computed from the canvas centre alone.
            imgHeight = 0;
        }
        if (!TextUtils.isEmpty(logo)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(logoColor);
            paint.setTextSize(DensityUtil.sp2px(logoTextSize));
            Rect rect = new Rect();
            paint.getTextBounds(logo, 0, logo.length(), rect);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // (imgHeight + height) / 2 is the bottom edge of the centred image. Adding the padding
            // and the text height places the caption baseline that far below it.
            canvas.drawText(logo, (width - rect.width()) / 2, (imgHeight + height) / 2 + logoTopPadding + rect.height(), paint);
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return background;
    }

    /**
     * Returns true only if compress ran and the stream closed without an exception. Quality is
     * fixed at 100, which lossless formats such as PNG ignore.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        File file = new File(path);
        boolean result = false;
        try {
            OutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(format, 100, outputStream);
            outputStream.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
