/*
 * Draws a time-range selector: a dark mask outside two vertical handles, lines along the top and
 * bottom edges between them, and formatted start and end times under the handles. setSelection
 * places the handles symmetrically around the screen middle. On ACTION_DOWN, hitTest stores a zone
 * in mode; later MOVE events use that mode to move the left or right handle, report the position
 * to the DragSelectListener, and stop the parent from intercepting the gesture. onDraw clamps the
 * handle positions to the screen edges and the minimum gap before drawing the handles. The times
 * are set only through the public setters; dragging does not change them.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;

public class DragSelectionAreaView extends View {

    public interface DragSelectListener {
        void onSelectionDragged(boolean isLeft, float x);
    }

    private Drawable lineDrawable,leftHandleDrawable,rightHandleDrawable;
    //偏移量
    private int leftX;
    /**
     * Inner edge of the right handle; the handle drawable extends handleWidth to the right of it.
     */
    private int rightX;
    //绘制线条粗细
    private int lineThickness;
    //滑块高度
    private int viewHeight;
    /**
     * Smallest allowed distance between leftX and rightX.
     */
    private int minGap;
    //滑块宽度
    private int handleWidth;
    private Paint textPaint,maskPaint;
    /**
     * Millisecond-style values passed straight to TimeUtil.formatTime for the two labels.
     */
    private long leftSelectTime, rightSelectTime;
    //拖动开始时的位置状态
    private int mode;
    //拖动的监听接口
    private DragSelectListener dragListener;

    public DragSelectionAreaView(Context context) {
        super(context);
        initView();
    }

    public DragSelectionAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        textPaint = new Paint();
        maskPaint = new Paint();
        textPaint.setTextSize(DensityUtil.sp2px(11));
        maskPaint.setColor(getResources().getColor(R.color.black70));
        // This must follow the Paint creation, because setLineColor sets the text colour on
        // textPaint.
        setLineColor(true);
        lineThickness = DensityUtil.dpToPx(2f);
        minGap = DensityUtil.dpToPx(10);
        handleWidth = DensityUtil.dpToPx(15);
        viewHeight = DensityUtil.dpToPx(65);
    }

    public void setLineColor(boolean isCloud) {
        if (isCloud) {
            textPaint.setColor(getResources().getColor(R.color.cloud_video_select_time));
            lineDrawable = getResources().getDrawable(R.drawable.ic_cloud_select_line);
            leftHandleDrawable = getResources().getDrawable(R.drawable.ic_cloud_select_time_left);
            rightHandleDrawable = getResources().getDrawable(R.drawable.ic_cloud_select_time_right);
        } else {
            textPaint.setColor(getResources().getColor(R.color.cloud_video_delete_time));
            lineDrawable = getResources().getDrawable(R.drawable.ic_cloud_delete_line);
            leftHandleDrawable = getResources().getDrawable(R.drawable.ic_cloud_delete_time_left);
            rightHandleDrawable = getResources().getDrawable(R.drawable.ic_cloud_delete_time_right);
        }
    }

    /**
     * Example: with screenWidth 1080 and i 200, leftX becomes 340 and rightX 740, giving a 400 px
     * selection centred on the screen.
     */
    public void setSelection(int i, long lgft, long rgft) {
        int midPosition = DensityUtil.screenWidth / 2;
        leftX = midPosition - i;
        rightX = midPosition + i;
        leftSelectTime = lgft;
        rightSelectTime = rgft;
        invalidate();
    }

    public void setLeftSelectTime(long lgft) {
        leftSelectTime = lgft;
        invalidate();
    }

    public void setRightSelectTime(long rgft) {
        rightSelectTime = rgft;
        invalidate();
    }

    public void setSelectTimes(long leftTime, long rightTime) {
        leftSelectTime = leftTime;
        rightSelectTime = rightTime;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mask and lines use the positions as they are on entry; the clamps below change them
        // for the handles and labels from this point on.
        this.drawMask(canvas);
        this.drawHandleLines(canvas);
        if ((leftX - handleWidth) < 0) {
            leftX = handleWidth;
        }
        // When the handles are closer than minGap, the dragged handle gives way: mode 3 pulls
        // leftX back and mode 4 pushes rightX forward; other modes leave the positions as they
        // are.
        if (leftX > rightX - minGap) {
            if (mode == 3) {
                leftX = rightX - minGap;
            } else if (mode == 4) {
                rightX = leftX + minGap;
            }
        }
        // Keeps the right handle drawable fully inside the screen width.
        if ((rightX + handleWidth) > DensityUtil.screenWidth) {
            rightX = DensityUtil.screenWidth - handleWidth;
        }
        leftHandleDrawable.setBounds(leftX - handleWidth, 0, leftX, viewHeight);
        leftHandleDrawable.draw(canvas);
        rightHandleDrawable.setBounds(rightX, 0, rightX + handleWidth, viewHeight);
        rightHandleDrawable.draw(canvas);
        drawTimeLabels(canvas);
    }

    /**
     * 绘制左右两侧遮罩
     *
     * @param canvas
     */
    private void drawMask(Canvas canvas) {
        // Each mask ends half a handle width outside the inner edge, so part of it lies under the
        // handle drawables.
        Rect leftRect = new Rect(0, 0, leftX - handleWidth / 2, viewHeight);
        Rect rightRect = new Rect(rightX + handleWidth / 2, 0, DensityUtil.screenWidth, viewHeight);
        canvas.drawRect(leftRect, maskPaint);
        canvas.drawRect(rightRect, maskPaint);
    }

    /**
     * 绘制裁剪区域上下边缘线条
     *
     * @param canvas
     */
    private void drawHandleLines(Canvas canvas) {
        // Each line reaches 2 px past both inner edges so it meets the handles; the top line and
        // the bottom line are each lineThickness tall.
        lineDrawable.setBounds(leftX - 2, 0, rightX + 2, lineThickness);
        lineDrawable.draw(canvas);
        lineDrawable.setBounds(leftX - 2,viewHeight - lineThickness,rightX + 2, viewHeight);
        lineDrawable.draw(canvas);
    }

    /**
     * 绘制裁剪时间刻度
     *
     * @param canvas
     */
    private void drawTimeLabels(Canvas canvas) {
        String startTimeFormatted = TimeUtil.formatTime(leftSelectTime);
        String endTimeFormatted = TimeUtil.formatTime(rightSelectTime);
        float textWidth = textPaint.measureText(startTimeFormatted);
        // If the gap exceeds twice the start label width, the start label begins at the left
        // handle's outer edge and the end label ends at the right handle's outer edge. Otherwise
        // the start label ends at leftX and the end label starts at rightX, pushing both outward.
        // Example: with textWidth 40, a gap of 100 is over 80, so the first layout is used. Both
        // labels sit 10 dp below viewHeight.
        if ((rightX - leftX) > textWidth * 2) {
            canvas.drawText(startTimeFormatted, leftX - handleWidth, viewHeight + DensityUtil.dpToPx(10), textPaint);
            canvas.drawText(endTimeFormatted, rightX + handleWidth - textWidth, viewHeight + DensityUtil.dpToPx(10), textPaint);
        } else {
            canvas.drawText(startTimeFormatted, leftX - textWidth, viewHeight + DensityUtil.dpToPx(10), textPaint);
            canvas.drawText(endTimeFormatted, rightX, viewHeight + DensityUtil.dpToPx(10), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for modes 5 and -1 declines the gesture, so the later events of
                // that gesture do not arrive here.
                return updateHitZone(event.getX(), event.getY());
            case MotionEvent.ACTION_MOVE:
                boolean hasDragged = dragHandle((int) event.getX(), (int) event.getY());
                if (hasDragged){
                    // While a handle is being dragged, the parent is asked not to intercept, so a
                    // scrolling container cannot take over the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return hasDragged;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling hands interception back to the parent.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }

    private boolean updateHitZone(float x, float y) {
        mode = hitTest(x, y);
        return mode != 5 && mode != -1;
    }

    /**
     * 拖动滑块区域
     *
     * @param x
     * @param y
     */
    private boolean dragHandle(int x, int y) {
        boolean hasChanged = false;
        // Every mode other than 5 returns true, including 1 and 2, which move no handle.
        if (mode != 5) {
            if (mode == 3) {
                // Reaching the other handle clamps to minGap and the listener gets the clamped
                // position.
                if (x > rightX - minGap) {
                    x = rightX - minGap;
                    invalidate();
                }
                leftX = x;
                if (dragListener != null) {
                    dragListener.onSelectionDragged(true, x);
                }
            } else if (mode == 4) {
                // Mirrors the left case. Example: with leftX 340 and minGap 30, a finger at 350 is
                // moved to 370.
                if (x < leftX + minGap) {
                    x = leftX + minGap;
                    invalidate();
                }
                rightX = x;
                if (dragListener != null) {
                    dragListener.onSelectionDragged(false, x);
                }
            }
            hasChanged = true;
        }
        return hasChanged;
    }

    private static boolean isOnHorizontalBar(float x, float y, float left, float right, float top, float handleWidth) {
        // A bar hit is any point strictly between the handles and within handleWidth above or
        // below the bar's y.
        return x > left && x < right && Math.abs(y - top) <= handleWidth;
    }

    private static boolean isOnLeftEdge(float x, float y, float left, float top, float bottom, float handleWidth) {
        // The left zone is the strip of width handleWidth just left of leftX, strictly inside the
        // view height; the point x == leftX itself is excluded.
        return 0 < left - x && left - x < handleWidth && y > top && y < bottom;
    }

    private static boolean isOnRightEdge(float x, float y, float right, float top, float bottom, float handleWidth) {
        return 0 < x - right && x - right < handleWidth && y > top && y < bottom;
    }

    private static boolean isInsideSelection(float x, float y, float left, float top, float right, float bottom) {
        return x > left && x < right && y > top && y < bottom;
    }

    /**
     * The tests run in order, so a point in overlapping zones gets the first match: the bar at y 0
     * is checked first, then the bar at viewHeight, the left handle, the right handle, and the
     * inside. Example: with handleWidth 45, leftX 340 and viewHeight 195, a touch at (320,100) is
     * not between the handles, and 340-320 = 20 lies in (0,45), so the result is 3.
     */
    private int hitTest(float x, float y) {
        int left = this.leftX;
        int right = this.rightX;
        int bottom = 0;
        int top = this.viewHeight;
        return isOnHorizontalBar(x, y, left, right, bottom, (float) handleWidth) ? 1 : (isOnHorizontalBar(x, y, left, right, top, (float) handleWidth) ? 2 : (isOnLeftEdge(x, y, left, bottom, top, (float) handleWidth) ? 3 : (isOnRightEdge(x, y, right, bottom, top, (float) handleWidth) ? 4 : (isInsideSelection(x, y, left, bottom, right, top) ? 5 : -1))));
    }

    public void setOnDragSelectListener(DragSelectListener dragListener) {
        this.dragListener = dragListener;
    }
}
