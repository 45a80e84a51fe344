/*
 * Draws a watermark image into the bottom corner of a new copy of a bitmap. addWaterMarkYuv picks
 * a small or large watermark resource by width and places it near the bottom right of an RGB_565
 * canvas. addWaterMark places a given watermark near the bottom left of an ARGB_8888 copy and
 * recycles the source. Both return null for a null input bitmap; the first also returns null on
 * OutOfMemoryError, the second on any Exception.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dorvania.yicamera.R;
import com.syvolin.log.AntsLog;

public class WaterMarkUtil {

    public static Bitmap addWaterMarkYuv(Context context, Bitmap yuv, int width, int height) {
        Bitmap newImg = null;
        int yuvDataSize = width * height * 2;
        try {

            int[] rgbData = new int[yuvDataSize];
            if (yuv == null) {
                AntsLog.i("FileUtils", "AddWaterMarker-decodeYUV420SPrgb565 return null.");
            } else {

                // Frames narrower than 1280 pixels get the small watermark.
                int resId = width < 1280 ? R.drawable.wartermark_s : R.drawable.wartermark;
                Bitmap waterMarkBmp = BitmapFactory.decodeResource(context.getResources(), resId);

                // The output takes its size from the width and height arguments, not from the
                // source bitmap. A larger source is cropped, and a smaller one leaves the rest
                // unfilled.
                Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                Canvas cv = new Canvas(newb);

                Paint p = new Paint();
                cv.drawBitmap(yuv, 0, 0, p);
                // The watermark's right edge sits 20 pixels from the right and its bottom edge 30
                // pixels from the bottom. Example: width 1280 with a watermark 200 wide puts it at
                // x 1060.
                cv.drawBitmap(waterMarkBmp, width - waterMarkBmp.getWidth() - 20, height - waterMarkBmp.getHeight() - 30, p);
                cv.save(Canvas.ALL_SAVE_FLAG);
                cv.restore();

                newImg = newb;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

        }
        return newImg;
    }

    public static Bitmap addWaterMark(Bitmap src, Bitmap waterMark) {
        Bitmap newImg = null;
        if (src == null)
            AntsLog.i("FileUtils", "AddWaterMarker return null.");
        else {
            try {
                int w = src.getWidth();
                int h = src.getHeight();
                Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(newb);
                Paint p = new Paint();
                cv.drawBitmap(src, 0, 0, p);
                // The watermark is inset 15 dp from the left and 15 dp from the bottom, turned
                // into pixels by DensityUtil.
                cv.drawBitmap(waterMark, DensityUtil.dp2px(15f), h - waterMark.getHeight() - DensityUtil.dp2px(15f), p);
                cv.save(Canvas.ALL_SAVE_FLAG);
                cv.restore();
                // The source is recycled only after drawing succeeds, so callers must not use src
                // after a non-null result. If an exception is thrown, src is left intact.
                src.recycle();
                newImg = newb;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newImg;
    }
}
