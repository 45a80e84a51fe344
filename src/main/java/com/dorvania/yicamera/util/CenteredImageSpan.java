/*
 * Draws an image inside text and shifts it vertically by the span's alignment, including a
 * centered mode. getSize also rewrites the line's font metrics so the line grows to fit the image,
 * with the extra height split around the text instead of all of it going below the baseline.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.style.ImageSpan;

/**
 * @Description 垂直居中的ImageSpan
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, @DrawableRes int drawableId, int verticalAlignment) {
        super(context, drawableId, verticalAlignment);
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x,
                     final int top, final int y, final int bottom, final Paint paint) {
        final Drawable b = getDrawable();
        canvas.save();


        final Paint.FontMetricsInt fm = paint.getFontMetricsInt();

        // Bottom alignment puts the image's bounds bottom on the line bottom. Baseline alignment
        // then lifts it further by the descent.
        int transY = bottom - b.getBounds().bottom;// 默认底部对齐
        if (mVerticalAlignment == ImageSpan.ALIGN_BASELINE) {
            transY -= fm.descent;
        } else if (mVerticalAlignment == 2) { // 居中对齐
            // Centered mode takes the midpoint between ascent and descent around baseline y, minus
            // half the image height. Example: y=50, ascent=-20, descent=6 and an image 24 high
            // give (56+30)/2-12 = 31.
            transY = (y + fm.descent + y + fm.ascent) / 2 - b.getBounds().bottom/2;
        }

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
                       final Paint.FontMetricsInt fm) {
        final Drawable d = getDrawable();
        final Rect rect = d.getBounds();

        if (fm != null) {
            final Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            final int paintHeight = fmPaint.bottom - fmPaint.top;
            final int drHeight = rect.bottom - rect.top;
            // Example: a text height of 40 and an image height of 24 give bottomAligned 12-10=2
            // and topAligned 10+12=22. Ascent and top become -22, descent and bottom become 2, so
            // the line is exactly the image's 24 pixels tall.
            final int bottomAligned = drHeight / 2 - paintHeight / 4;
            final int topAligned = paintHeight / 4 + drHeight / 2;
            fm.ascent = -topAligned;
            fm.top = -topAligned;
            fm.bottom = bottomAligned;
            fm.descent = bottomAligned;
        }

        // The width reported is the drawable's right bound, which equals its width when its bounds
        // start at 0.
        return rect.right;
    }
}
