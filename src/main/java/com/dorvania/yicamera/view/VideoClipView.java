/*
 * Video trim bar: two draggable handle bitmaps mark a start and end time on a track, the area
 * outside them is masked, and a progress line shows the playback position inside the selection.
 * Positions are stored as x coordinates on trackRect, which onSizeChanged insets by half a handle
 * width, and convert linearly to milliseconds over maxDuration. onTouchEvent picks a handle or the
 * progress line on press, moves it by the finger's horizontal delta while keeping the selection at
 * least minSegmentWidth wide, and reports through the listener; the setters move the same
 * coordinates from times and redraw.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DensityUtil;

public class VideoClipView extends View {

    /**
     * onSectionChanged receives both times in milliseconds and the handle that moved, 0 for left
     * and 1 for right.
     */
    public interface OnVideoSectionChangedListener {
        void onSectionChanged(VideoClipView view, int startTime, int endTime, int changedHandle);

        void onProgressChanged(VideoClipView view, int time);

        void onDragStart(VideoClipView view);

        void onDragEnd(VideoClipView view);
    }

    private Paint handlePaint = new Paint();
    private Paint progressPaint = new Paint();
    private Paint maskPaint = new Paint();
    private Paint borderPaint = new Paint();
    private int touchSlop = DensityUtil.dpToPx(10.0F);


    private float viewHeight;
    private float viewWidth;
    private float handleWidth = 0;

    private Bitmap leftHandle;
    private Bitmap rightHandle;
    private float leftX;
    private float rightX;
    private float progressX;
    private float minSegmentWidth = DensityUtil.dpToPx(80.0F);

    /**
     * -1 when the press missed both handles, otherwise 0 for left or 1 for right, as returned by
     * hitTestHandle.
     */
    private int touchedHandle = -1;
    private float lastTouchX;
    private boolean isDraggingHandle;
    /**
     * Lets a press away from the handles drag the progress line; off by default.
     */
    private boolean supportDragProgress;

    /**
     * Length in milliseconds that the full track width stands for.
     */
    private int maxDuration = 20 * 1000;

    private OnVideoSectionChangedListener listener;

    private RectF trackRect = new RectF();

    public VideoClipView(Context context) {
        super(context);
        initPaints();
    }

    public VideoClipView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VideoClipView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(getResources().getColor(R.color.color_FF9D00));
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setStrokeWidth(DensityUtil.dpToPx(2.0F));

        progressPaint.setAntiAlias(true);
        progressPaint.setColor(getResources().getColor(R.color.white));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(DensityUtil.dpToPx(2.0F));

        maskPaint.setAntiAlias(true);
        maskPaint.setColor(getResources().getColor(R.color.black40));
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setStrokeWidth(DensityUtil.dpToPx(5.0F));

        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.white70));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtil.dpToPx(2.0F));

        rightHandle = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slider_right);
        leftHandle = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slider_left);
        handleWidth = rightHandle.getWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewHeight = h;
        viewWidth = w;

        // The track runs from half a handle width to the width minus half, so a handle centered at
        // either end still fits in the view; every resize puts both handles at the track ends and
        // progress at the start.
        trackRect.left = handleWidth / 2f;
        trackRect.top = 0;
        trackRect.bottom = viewHeight;
        trackRect.right = viewWidth - handleWidth / 2f;

        leftX = trackRect.left;
        rightX = trackRect.right;
        progressX = trackRect.left;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMask(canvas);
        // While a handle is being dragged the progress line is hidden and a border around the
        // whole view is drawn instead.
        if (!isDraggingHandle) {
            drawProgressLine(canvas);
        } else {
            drawDraggingBorder(canvas);
        }
        drawHandles(canvas);
        drawSelectionLines(canvas);
    }

    private void drawDraggingBorder(Canvas canvas) {
        canvas.drawRect(new RectF(0, 0, viewWidth, viewHeight), borderPaint);
    }

    private void drawMask(Canvas canvas) {
        // Masks the parts outside the selection: from the view's left edge to leftX and from
        // rightX to its right edge.
        canvas.drawRect(new RectF(0, trackRect.top, leftX, trackRect.bottom), maskPaint);
        canvas.drawRect(new RectF(rightX, trackRect.top, viewWidth, trackRect.bottom), maskPaint);
    }

    private void drawHandles(Canvas canvas) {
        // Each handle bitmap is stretched into a handle-wide, full-height box centered on its x
        // position.
        canvas.drawBitmap(leftHandle, null, new RectF(leftX - handleWidth / 2, 0, leftX + handleWidth / 2, trackRect.bottom), handlePaint);
        canvas.drawBitmap(rightHandle, null, new RectF(rightX - handleWidth / 2, 0, rightX + handleWidth / 2, trackRect.bottom), handlePaint);
    }

    private void drawSelectionLines(Canvas canvas) {
        canvas.drawLine(leftX, 0, rightX, 0, handlePaint);
        canvas.drawLine(leftX, viewHeight, rightX, viewHeight, handlePaint);
    }

    private void drawProgressLine(Canvas canvas) {
        canvas.drawLine(progressX, 0, progressX, viewHeight, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean superValue = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                // A press that hits no handle while progress dragging is off returns false, so the
                // view gets no further events of that gesture.
                touchedHandle = hitTestHandle(lastTouchX);
                if (touchedHandle != -1 || supportDragProgress) {
                    if (listener != null) {
                        listener.onDragStart(this);
                    }
                } else {
                    superValue = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float touchX = event.getX();
                // Movement is applied as the delta since the last event, not as the absolute
                // finger position.
                float deltaX = touchX - lastTouchX;
                lastTouchX = touchX;
                int changedHandle = touchedHandle;
                if (changedHandle == -1) {
                    isDraggingHandle = false;
                    if (supportDragProgress) {
                        progressX += deltaX;
                        // Progress is kept inside the current selection.
                        if (progressX < leftX) progressX = leftX;
                        if (progressX > rightX) progressX = rightX;
                        if (listener != null) {
                            listener.onProgressChanged(this, positionToTime(progressX));
                        }
                    }
                } else {
                    isDraggingHandle = true;
                    if (changedHandle == 0) {
                        leftX += deltaX;
                        // Keeps at least minSegmentWidth between handles by pushing back the
                        // handle being dragged, never the other one.
                        if (leftX + minSegmentWidth >= rightX) {
                            leftX = rightX - minSegmentWidth;
                        }
                    } else {
                        rightX += deltaX;
                        if (leftX + minSegmentWidth >= rightX) {
                            rightX = leftX + minSegmentWidth;
                        }
                    }
                    // The edge clamps come after the width clamp, so at a track end they win: a
                    // right handle pushed to leftX plus the minimum beyond the track end is pulled
                    // back to it.
                    if (leftX <= trackRect.left) leftX = trackRect.left;
                    if (rightX >= trackRect.right) rightX = trackRect.right;
                    if (listener != null) {
                        listener.onSectionChanged(this, positionToTime(leftX), positionToTime(rightX), changedHandle);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                isDraggingHandle = false;
                // On release the progress line is pulled back inside the selection, in case a
                // handle drag left it outside.
                if (progressX < leftX) {
                    progressX = leftX;
                } else if (progressX > rightX) {
                    progressX = rightX;
                }
                if (listener != null) {
                    listener.onDragEnd(this);
                }
                invalidate();
                break;
        }
        return superValue;
    }

    private int hitTestHandle(float x) {
        // Each hit zone is the handle center ± (handleWidth + touchSlop), and the left handle is
        // tested first, so it wins where zones overlap. With handleWidth 40, touchSlop 30 and
        // leftX 20, any x between −50 and 90 hits the left handle.
        if (x < leftX + handleWidth + touchSlop && x > leftX - handleWidth - touchSlop) {
            return 0;
        }
        if (x < rightX + handleWidth + touchSlop && x > rightX - handleWidth - touchSlop) {
            return 1;
        }
        return -1;
    }

    private int positionToTime(float x) {
        // Returns 0 before a size is known. With a 600 px track starting at 20 and maxDuration
        // 20000, x = 320 maps to 300 × 20000 / 600 = 10000 ms, truncated.
        if (trackRect.width() == 0) return 0;
        return (int) ((x - trackRect.left) * maxDuration / trackRect.width());
    }

    private float timeToPosition(int time) {
        // Times outside 0 to maxDuration are clamped, so the setters never place a mark off the
        // track.
        if (time < 0) {
            time = 0;
        } else if (time > maxDuration) {
            time = maxDuration;
        }
        return trackRect.left + time * trackRect.width() / maxDuration;
    }

    public void initDuration(int maxDuration, int minSegmentDuration) {
        this.maxDuration = maxDuration;
        // Converts with the current track width, so this must run after the view has a size;
        // before that the width is 0 and so is the minimum. With 3000 ms, 15000 ms and a 600 px
        // track, the minimum is 120 px.
        minSegmentWidth = minSegmentDuration * trackRect.width() / maxDuration;
        invalidate();
    }

    public int getVideoSegmentDuration() {
        // Each end is truncated separately, so the result can differ by a millisecond from
        // converting the pixel width directly.
        return positionToTime(rightX) - positionToTime(leftX);
    }

    public void setSupportDragProgress(boolean supportDragProgress) {
        this.supportDragProgress = supportDragProgress;
    }

    public void setCurrentPosition(int currentPosition) {
        progressX = timeToPosition(currentPosition);
        invalidate();
    }

    public int getCurrentPosition() {
        return positionToTime(progressX);
    }

    public void setStartTime(int startTime) {
        // Only the range clamp of timeToPosition applies here; unlike dragging, the gap to the
        // other handle is not checked.
        this.leftX = timeToPosition(startTime);
        invalidate();
    }

    public void setEndTime(int endTime) {
        this.rightX = timeToPosition(endTime);
        invalidate();
    }

    public int getStartTime() {
        return positionToTime(this.leftX);
    }

    public int getEndTime() {
        return positionToTime(this.rightX);
    }

    public void setOnVideoSectionChangedListener(OnVideoSectionChangedListener clipVideoListener) {
        listener = clipVideoListener;
    }
}
