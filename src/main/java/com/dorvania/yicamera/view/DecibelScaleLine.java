/*
 * Draws a ruler for the range and turns touch positions into a stored whole-decibel value. xOf and
 * the touch handler are inverses over the same track between left() and right(), each inset 16 dp
 * inside the padding, so touching a tick selects that tick's value. setDecibel clamps the value
 * and requests a redraw, and onDraw reads the stored value on every frame.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal decibel ruler from 40 to 90 dB with a pointer at the chosen value; touching or
 * dragging along it moves the pointer to the nearest whole decibel.
 */
public class DecibelScaleLine extends View {

    private static final int MIN_DB = 40;
    private static final int MAX_DB = 90;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * The starting value. setDecibel clamps every later value to MIN_DB..MAX_DB.
     */
    private int decibel = 80;

    public DecibelScaleLine(Context context) {
        this(context, null);
    }

    public DecibelScaleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setColor(0xFF999999);
        linePaint.setStrokeWidth(density);
        pointerPaint.setColor(0xFF61ADFD);
        pointerPaint.setStrokeWidth(2 * density);
        textPaint.setColor(0xFF666666);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDecibel(int decibel) {
        // Out-of-range values are clamped, not rejected: 95 becomes 90 and 12 becomes 40.
        this.decibel = Math.max(MIN_DB, Math.min(MAX_DB, decibel));
        invalidate();
    }

    public float getDecibel() {
        return decibel;
    }

    private float left() {
        return getPaddingLeft() + 16 * density;
    }

    private float right() {
        return getWidth() - getPaddingRight() - 16 * density;
    }

    private float xOf(int db) {
        // Linear map onto the track. With left 16 and right 516, 65 dB lands at 16 + 500 * 25 / 50
        // = 266. The product is already a float, so the division by 50 keeps the fraction.
        return left() + (right() - left()) * (db - MIN_DB) / (MAX_DB - MIN_DB);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec. The height asks for 80 dp, and resolveSize lets an
        // exact or smaller AT_MOST limit win.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (80 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float base = getHeight() * 0.6f;
        canvas.drawLine(left(), base, right(), base, linePaint);
        for (int db = MIN_DB; db <= MAX_DB; db++) {
            float x = xOf(db);
            // Ticks are 12 dp every 10 dB, 8 dp on the other multiples of 5, and 4 dp elsewhere.
            // Only the 10 dB ticks get a number under the line.
            float tick = (db % 10 == 0 ? 12 : db % 5 == 0 ? 8 : 4) * density;
            canvas.drawLine(x, base - tick, x, base, linePaint);
            if (db % 10 == 0) {
                canvas.drawText(String.valueOf(db), x, base + 16 * density, textPaint);
            }
        }
        float x = xOf(decibel);
        canvas.drawLine(x, base - 24 * density, x, base, pointerPaint);
        canvas.drawText(decibel + "dB", x, base - 28 * density, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float width = right() - left();
                if (width > 0) {
                    // Inverse of xOf, rounded to the nearest value: with left 16 and width 500, a
                    // touch at x 270 gives 40 + round(254 * 50 / 500) = 40 + round(25.4) = 65.
                    // Touches beyond either end are clamped by setDecibel. The width check skips
                    // views too narrow for the 32 dp of insets, where the division would be by
                    // zero or a negative number.
                    setDecibel(MIN_DB + Math.round((event.getX() - left()) * (MAX_DB - MIN_DB) / width));
                }
                // Consuming DOWN is what makes the later MOVE and UP events of the gesture arrive
                // here.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
