/*
 * Image view that, while its animation is enabled, redraws itself about every 20 ms as an update
 * indicator: a background bitmap with pulsing alpha, a centered wave bitmap, and a sine wave of
 * points scrolling across it. init loads the bitmaps and takes the wave length from the wave
 * bitmap's width, onSizeChanged builds one sine period with that many samples, and each onDraw
 * steps the alpha, rotates the samples and schedules the next frame. startUpdating, finishUpdating
 * and stopUpdating switch between animated, frozen and plain ImageView drawing.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.dorvania.yicamera.R;

public class UserFirmwareUpdatingView extends ImageView {
    //正弦波
    private Paint paint;
    private float angleStep;

    /**
     * sineTable holds one sine period, waveLength samples long; wavePoints is that table rotated
     * by waveOffset for the current frame.
     */
    private float[] sineTable;
    private float[] wavePoints;
    private int viewWidth;
    private int viewHeight;

    /**
     * waveSpeed is how many samples the wave shifts per frame; waveOffset is kept below
     * waveLength.
     */
    private int waveSpeed;
    private int waveOffset;

    private int waveLength;
    private int strokeWidth;

    private DrawFilter drawFilter;
    private Rect bounds;
    private int tintColor;
    /**
     * Background alpha, bounced between 40 and 100 in steps of 5.
     */
    private int alpha = 60;
    private boolean alphaRising = false;
    /**
     * Turning animating off freezes alpha and wave but keeps redrawing; turning animationEnabled
     * off falls back to ImageView drawing and ends the frame loop.
     */
    private boolean animating = true;
    private boolean animationEnabled = true;

    Bitmap tipsBackground;
    Bitmap waveBitmap;
    Rect waveBounds;

    public UserFirmwareUpdatingView(Context context) {
        super(context);
        init(context, null);
    }

    public UserFirmwareUpdatingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UserFirmwareUpdatingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        tintColor = 0xFFFFFFFF;
        strokeWidth = dpToPx(context, 3);
        waveSpeed = dpToPx(context, 3);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFD1FFFB);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        tipsBackground = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_brush_update_fireware_tips_bg0);
        waveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_brush_update_fireware_tips_bg1);

        waveLength = waveBitmap.getWidth();

        waveBounds = new Rect();
        // Centers a square of side waveLength within the background bitmap's own width and height:
        // a 200 by 160 background and a 100 px wave give the box 50,30 to 150,130.
        waveBounds.left = (tipsBackground.getWidth() - waveLength) / 2;
        waveBounds.top = (tipsBackground.getHeight() - waveLength) / 2;
        waveBounds.right = (tipsBackground.getWidth() + waveLength) / 2;
        waveBounds.bottom = (tipsBackground.getHeight() + waveLength) / 2;
    }

    /**
     * Scales by the display density and truncates: 3 dp at density 2.0 gives 6 px.
     */
    public int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("UpdateView", "onMeasure");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("UpdateView", "onSizeChanged");
        viewWidth = w;
        viewHeight = h;

        //计算绘制资源

        sineTable = new float[waveLength];
        wavePoints = new float[waveLength];
        // With waveLength 120, angleStep is 2π/120, and sample 30 is 60 × sin(π/2) = 60 px, the
        // peak.
        angleStep = (float) (Math.PI * 2 / waveLength);

        int i = 0;
        while (i < waveLength) {
            sineTable[i] = (float) (60.0 * Math.sin(angleStep * i) + 0.0);
            i++;
        }

        bounds = new Rect(0, 0, viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animationEnabled) {
            if (animating) {
                int a = alpha;
                // Clamp first, then step: from 60 while falling the value goes 55 down to 40,
                // flips to rising, climbs to 100 and flips back, so alpha stays within 40 to 100.
                if (a >= 100) {
                    a = 100;
                    alphaRising = false;
                } else if (a <= 40) {
                    a = 40;
                    alphaRising = true;
                }
                alpha = a;
                if (alphaRising) {
                    a += 5;
                } else {
                    a -= 5;
                }
                alpha = a;

                // Uses the tables from onSizeChanged, so drawing relies on the view having been
                // sized first.
                updateWavePoints();
            }
            paint.setAlpha(alpha);
            canvas.drawBitmap(tipsBackground, null, bounds, paint);

            //绘制波纹背景
            resetPaint();
            canvas.drawBitmap(waveBitmap, null, waveBounds, paint);
            canvas.setDrawFilter(drawFilter);
            for (int i = 0; i < waveLength; i++) {
                // Points are centered horizontally in the view, and positive samples rise above
                // its vertical middle.
                canvas.drawPoint((viewWidth - waveLength) / 2 + i, viewHeight / 2 - wavePoints[i], paint);
            }

            //波纹自动滚动
            waveOffset += waveSpeed;
            // Reset to 0 rather than wrapped, so updateWavePoints never gets an offset at or past
            // the table length, which would make its copy length negative.
            if (waveOffset >= waveLength) {
                waveOffset = 0;
            }

            // The background drawable is rendered into a new bitmap every frame and stretched over
            // the whole view, on top of the wave.
            canvas.drawBitmap(drawableToBitmap(getBackground()), null, bounds, paint);

            // 20 ms gives roughly 50 frames per second until stopUpdating stops the loop.
            postInvalidateDelayed(20);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Freezes alpha and wave at their current values; the 20 ms loop keeps running because
     * animationEnabled stays true.
     */
    public void finishUpdating() {
        animating = false;
        postInvalidate();
    }

    public void startUpdating() {
        animationEnabled = true;
        animating = true;
        postInvalidate();
    }

    /**
     * The next onDraw takes the ImageView branch and posts no further frame, which ends the loop.
     */
    public void stopUpdating() {
        animationEnabled = false;
        postInvalidate();
    }


    private void updateWavePoints() {
        // Rotates left by waveOffset: with length 120 and offset 9, entries 9 to 119 fill slots 0
        // to 110 and entries 0 to 8 fill slots 111 to 119.
        int remainingLength = sineTable.length - waveOffset;
        System.arraycopy(sineTable, waveOffset, wavePoints, 0, remainingLength);
        System.arraycopy(sineTable, 0, wavePoints, remainingLength, waveOffset);
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Opaque drawables get the 16-bit RGB_565 config, which has no alpha; all others get
        // ARGB_8888.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Sets the stroke settings from init again after the background was drawn with the pulsing
     * alpha.
     */
    private void resetPaint() {
        paint.setAntiAlias(true);
        paint.setAlpha(100);
        paint.setColor(0xFFD1FFFB);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
}
