/*
 * Keeps all zoom and pan state in one Matrix plus the scale field. fitImage resets both whenever
 * the image or the size changes, and zoomBy post-scales by a clamped factor around a focus point.
 * Single-finger drags post-translate the matrix, and keepInView corrects every change so the image
 * stays centred or fills its edges. scale is relative to the fitted image, so 1 always means the
 * fitted state.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image and lets the user zoom it with two fingers or a double tap (1x to
 * 4x) and move it with one finger while zoomed. The zoom listener hears of every zoom change.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    public interface ZoomListener {
        void onZoom();
    }

    private final Matrix matrix = new Matrix();
    /**
     * Last finger position: the origin of the next drag step.
     */
    private final PointF last = new PointF();
    /**
     * Zoom relative to the fitted image, kept between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    private ZoomListener zoomListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is what lets setImageMatrix position the image.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between fit and 2x: at fit it asks for 2 / 1 = 2, and at 3x it asks for
                // 1 / 3, which returns to fit.
                zoomBy((scale > 1f ? 1f : DOUBLE_TAP_SCALE) / scale, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Any new image starts at fit, dropping zoom and pan. Before layout the size checks skip
        // fitting, and onSizeChanged fits it later.
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Centres the image, scaled to fit the view, and resets the zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // scale is reset even when fitting is skipped, so the state reads as unzoomed until the
        // image can be fitted.
        scale = 1f;
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The factor is clamped through the resulting scale. At 3.5x a factor of 2 would give 7,
        // which is clamped to 4, so the factor applied becomes 4 / 3.5 ≈ 1.14.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        // No change at a limit means no matrix update and no listener call.
        if (factor == 1f) {
            return;
        }
        scale = newScale;
        if (scale == 1f) {
            // Returning to 1 refits from scratch instead of scaling down, which also clears any
            // pan.
            fitImage();
        } else {
            // Scaling around the focus keeps the point under the fingers in place before
            // keepInView corrects the edges.
            matrix.postScale(factor, factor, focusX, focusY);
            keepInView();
            setImageMatrix(matrix);
        }
        if (zoomListener != null) {
            zoomListener.onZoom();
        }
    }

    /** Moves the image back so that no gap shows on a side it covers. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        // An image narrower than the view is centred; a wider one may not leave a gap at either
        // edge. Example: in a 1000 px view, an image mapped 1200 wide starting at left 50 gets dx
        // = -50, which puts its left edge at 0.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event first; the switch below only tracks the drag.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only while zoomed, with one finger and outside a pinch, so the
                // two gestures do not fight.
                if (scale > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInView();
                    setImageMatrix(matrix);
                }
                // last is updated even when nothing pans, so the first drag step after a pinch
                // starts from the current finger instead of jumping.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the drag origin moves to the other one: index 1
                // if index 0 lifted, otherwise index 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
            default:
                break;
        }
        // While zoomed the view keeps the gesture, so a pager around it does not turn the page.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        // Always consuming keeps DOWN, so the detectors and the drag receive the rest of the
        // gesture.
        return true;
    }
}
