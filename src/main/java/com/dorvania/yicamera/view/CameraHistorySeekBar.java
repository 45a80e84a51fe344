/*
 * Time is mapped to x with the progress at the centre. msPerPixel derives the rate from the
 * one-hour base span, the scale and the width, and xOf places any time relative to the centre.
 * onDraw uses both to paint event bars, ticks with local-time labels and the cursor line.
 * onTouchEvent passes every event to the ScaleGestureDetector, which changes the scale, and turns
 * single-finger moves into progress changes. While dragging is true, setProgress is ignored so
 * outside updates do not pull the timeline away from the finger.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timeline of the camera's SD-card recordings. The time under the centre line is the progress; the
 * recorded events are drawn as bars. Dragging the timeline moves the progress (never past now) and
 * reports it while moving and once more on release, the time to seek to. Two fingers change the
 * time scale, which is reported as a factor of the first scale.
 */
public class CameraHistorySeekBar extends View {

    /** One recorded stretch, in milliseconds since the epoch. */
    public static class Event {
        public long startTime;
        public long endTime;
    }

    public interface OnProgressChangeListener {
        /** The user let go at this time. */
        void onProgressChanged(long newProgress);

        /** The time under the centre line changed; fromUser is true while the user drags. */
        void onProgressChanging(long newProgress, boolean fromUser);

        void onProgressTouched();

        void onDragging(boolean dragging);
    }

    public interface ScaleStatsListener {
        void onScreenScaleChanged(float factor);
    }

    private static final long HOUR = 3600 * 1000L;
    private static final long MINUTE = 60 * 1000L;
    /** At the first scale the view's width spans one hour. */
    private static final long DEFAULT_SPAN = HOUR;

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eventPaint = new Paint();
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat labelFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final ScaleGestureDetector scaleDetector;
    private final float density;

    private final List<Event> events = new ArrayList<>();
    /**
     * Starts at the current time; each drag move caps it at the then-current time.
     */
    private long progress = System.currentTimeMillis();
    private float scale = 1f;
    private boolean dragging;
    private float lastX;
    private OnProgressChangeListener progressListener;
    private ScaleStatsListener scaleStatsListener;

    public CameraHistorySeekBar(Context context) {
        this(context, null);
    }

    public CameraHistorySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        tickPaint.setStrokeWidth(density);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        eventPaint.setColor(0x9961ADFD);
        cursorPaint.setColor(0xFFFF9D00);
        cursorPaint.setStrokeWidth(2 * density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped between 0.25 and 12, so the width spans from 4 hours down to 5 minutes.
                scale = Math.max(0.25f, Math.min(12f, scale * detector.getScaleFactor()));
                if (scaleStatsListener != null) {
                    scaleStatsListener.onScreenScaleChanged(scale);
                }
                invalidate();
                return true;
            }
        });
        // Starts in portrait colours.
        setMode(0);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        progressListener = listener;
    }

    public void setScaleStatsListener(ScaleStatsListener listener) {
        scaleStatsListener = listener;
    }

    /** 0 for portrait (light), 1 for landscape (over the video). */
    public void setMode(int mode) {
        int color = mode == 1 ? 0xFFFFFFFF : 0xFF666666;
        tickPaint.setColor(color);
        textPaint.setColor(color);
        setBackgroundColor(mode == 1 ? 0x66000000 : 0xFFF5F5F5);
    }

    /** Moves the centre line to this time, unless the user is dragging. */
    public void setProgress(long time) {
        if (!dragging) {
            progress = time;
            invalidate();
        }
    }

    /** Shows these events; null shows none. */
    public void setEvents(ArrayList<Event> newEvents) {
        events.clear();
        if (newEvents != null) {
            events.addAll(newEvents);
        }
        invalidate();
    }

    /** Drops the events and goes back to now. */
    public void reset() {
        events.clear();
        dragging = false;
        progress = System.currentTimeMillis();
        invalidate();
    }

    private float msPerPixel() {
        // The span shown across the width, divided by the width; 1 before layout, when the width
        // is 0, to avoid dividing by zero. E.g. 1080 px at scale 1 gives 3600000 / 1080 ≈ 3333 ms
        // per pixel, and at scale 2 the width spans 30 minutes at ≈ 1667 ms per pixel.
        return getWidth() == 0 ? 1 : DEFAULT_SPAN / scale / getWidth();
    }

    private float xOf(long time) {
        // Times before the progress fall left of the centre and later ones right of it; the result
        // may lie off screen.
        return getWidth() / 2f + (time - progress) / msPerPixel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float ms = msPerPixel();
        // from and to are the times at the left and right edges.
        long from = progress - (long) (w / 2f * ms);
        long to = progress + (long) (w / 2f * ms);
        for (Event event : events) {
            // Only events that overlap the visible range are drawn, from 30 % of the height down
            // to the bottom; a bar may reach past the edges.
            if (event.endTime >= from && event.startTime <= to) {
                canvas.drawRect(xOf(event.startTime), h * 0.3f, xOf(event.endTime), h, eventPaint);
            }
        }
        // A tick every 10 minutes, one every minute when zoomed in far; labels on the big ones.
        long step = ms * w > 2 * HOUR ? 10 * MINUTE : MINUTE;
        // The visible span sets the steps. At scale 1 it is one hour, so ticks are 1 minute apart
        // and labels 10 minutes apart. At scale 0.25 it is 4 hours, so ticks are 10 minutes apart,
        // and since 10 × 10 minutes exceeds an hour, labels are hourly.
        long labelStep = step * 10 > HOUR ? HOUR : step * 10;
        // The local offset from UTC at the progress time, so that ticks and labels fall on local
        // clock minutes and hours.
        long zone = TimeZone.getDefault().getOffset(progress);
        // Shifts to local time, rounds down to a step boundary and shifts back; e.g. with a
        // 10-minute step and a left edge at local 14:37, the first tick is at 14:30.
        for (long t = (from + zone) / step * step - zone; t <= to; t += step) {
            float x = xOf(t);
            // A tick is big, drawn taller and with a label, when its local time is a whole
            // multiple of labelStep.
            boolean big = (t + zone) % labelStep == 0;
            canvas.drawLine(x, 0, x, (big ? 0.3f : 0.15f) * h, tickPaint);
            if (big) {
                canvas.drawText(labelFormat.format(new Date(t)), x, 0.3f * h + 12 * density, textPaint);
            }
        }
        canvas.drawLine(w / 2f, 0, w / 2f, h, cursorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The detector sees every event first so a pinch can start at any point; isInProgress
        // below then stops the pinch from also panning.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                dragging = true;
                if (progressListener != null) {
                    progressListener.onProgressTouched();
                    progressListener.onDragging(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // Dragging right (positive dx) goes back in time, and the result is capped at
                    // the current time. E.g. 30 px to the right at 3333 ms per pixel moves the
                    // progress about 100 s earlier.
                    progress = Math.min(System.currentTimeMillis(), progress - (long) ((event.getX() - lastX) * msPerPixel()));
                    if (progressListener != null) {
                        progressListener.onProgressChanging(progress, true);
                    }
                    invalidate();
                }
                // Updated even while pinching, so a pan after the pinch starts from the finger's
                // current position without a jump.
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (progressListener != null) {
                    progressListener.onDragging(false);
                    // Reported on release or cancel, after onDragging(false), as the time to seek
                    // to.
                    progressListener.onProgressChanged(progress);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the other finger's x becomes the reference:
                // pointer index 1 if index 0 lifted, else index 0.
                lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                break;
            default:
                break;
        }
        return true;
    }
}
