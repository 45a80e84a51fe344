/*
 * Content layout for a floating window that is dragged by changing its WindowManager.LayoutParams.
 * It intercepts every touch, and onTouchEvent feeds a GestureDetector for single taps while
 * turning raw-coordinate moves into position deltas. The new position is clamped to the screen
 * using the size from the last onMeasure. attach must run before any touch arrives, because it
 * supplies the window manager, the params, the moved view and the detector.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.util.DensityUtil;

public class SuspendRelativeLayout extends RelativeLayout {
    private GestureDetector gestureDetector;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View floatView;
    private int parentWidth, parentHeight;
    private float lastRawX, lastRawY;
    private float deltaX, deltaY;
    /**
     * Set directly or through setOnMotionClickListener, and receives single taps confirmed by the
     * detector.
     */
    public OnMotionClickListener motionListener;
    private Context context;

    public SuspendRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public SuspendRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SuspendRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches. Taps are reported only through motionListener.
        return true;
    }

    public void attach(WindowManager mWindowManager, WindowManager.LayoutParams mLayoutParams, View view) {
        this.layoutParams = mLayoutParams;
        this.floatView = view;
        this.windowManager = mWindowManager;
        this.gestureDetector = new GestureDetector(context, new SingleTapListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec size is stored as the window's extent for the screen clamping in
        // updatePosition.
        this.parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // gestureDetector is created in attach, so a touch before attach throws
        // NullPointerException.
        this.gestureDetector.onTouchEvent(event);
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                this.deltaX = rawX - this.lastRawX;
                this.deltaY = rawY - this.lastRawY;
                updatePosition();
                break;
            case MotionEvent.ACTION_DOWN:
                this.lastRawX = rawX;
                this.lastRawY = rawY;
                break;
        }

        // The last point is updated on every event, so each MOVE carries only the change since the
        // previous event. For example, last x 100 and raw x 112 move the window 12 px right.
        this.lastRawX = rawX;
        this.lastRawY = rawY;
        return true;
    }

    /**
     * update the position of the view
     */
    private void updatePosition() {
        if(this.windowManager != null && this.layoutParams != null) {
            // The int cast drops fractional deltas, so moves under one pixel per event do not
            // shift the window.
            this.layoutParams.x += (int) this.deltaX;
            this.layoutParams.y += (int) this.deltaY;

            // keep the window inside the screen
            if (this.layoutParams.x < 0) {
                this.layoutParams.x = 0;
            } else if (this.layoutParams.x > DensityUtil.screenWidth - this.parentWidth) {
                this.layoutParams.x = DensityUtil.screenWidth - this.parentWidth;
            }
            if (this.layoutParams.y < 0) {
                this.layoutParams.y = 0;
            } else if (this.layoutParams.y > DensityUtil.screenHeight - this.parentHeight - DensityUtil.dp2px(20f)) {
                this.layoutParams.y = DensityUtil.screenHeight - this.parentHeight - DensityUtil.dp2px(20f);
            }

            // floatView is the view registered with windowManager, which is passed in through
            // attach.
            this.windowManager.updateViewLayout(this.floatView, this.layoutParams);
        }
    }

    /**
     * handle single tap event
     */
    private final class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only once the detector has ruled out a double tap. This
            // layout is passed as the clicked view.
            if(motionListener != null) {
                motionListener.onMotionClick(SuspendRelativeLayout.this, e);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * set the single tap listener
     */
    public void setOnMotionClickListener(OnMotionClickListener listener) {
        this.motionListener = listener;
    }

    /**
     * click listener
     */
    public static interface OnMotionClickListener {
        /**
         * called when the view is tapped
         */
        void onMotionClick(View clickedView, MotionEvent motionEvent);
    }
}
