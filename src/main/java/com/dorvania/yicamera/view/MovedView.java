/*
 * Runs one flight for a dot handed in by setFloatDot. post defers the start until the current call
 * has returned. A ValueAnimator then feeds positions from BezierEvaluator to dot.moveTo while this
 * view's own scale shrinks, and the end listener dismisses the dot. The dot handles showing and
 * hiding itself; this view drives only its position and its own scale.
 */
package com.dorvania.yicamera.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorvania.yicamera.util.BezierEvaluator;

/**
 * Holder of one TopView dot (a snapshot of the video that was just recorded). Once it is given its
 * dot and laid out, it shows the dot at the start point and lets it fly, shrinking, along a curve
 * through the end point to the bounds point (where its centre meets the target tab), then dismisses
 * it.
 */
public class MovedView extends FrameLayout {

    private static final long FLY_DURATION = 800;

    /**
     * Only the latest dot is kept, and fly reads it when the posted call runs. Two setFloatDot
     * calls before that both fly the second dot.
     */
    private TopView.FloatDot floatDot;

    public MovedView(Context context) {
        super(context);
    }

    public MovedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatDot(TopView.FloatDot dot) {
        floatDot = dot;
        post(new Runnable() {
            @Override
            public void run() {
                fly();
            }
        });
    }

    private void fly() {
        final TopView.FloatDot dot = floatDot;
        // Without a start point or bounds there is nothing to fly between, so the dot is neither
        // placed nor shown.
        if (dot == null || dot.startPoint == null || dot.bounds == null) {
            return;
        }
        final PointF start = dot.startPoint;
        // A missing end point falls back to the start point as the curve's control point.
        final PointF control = dot.endPoint != null ? dot.endPoint : start;
        final PointF target = dot.bounds;
        dot.moveTo(start);
        dot.show();
        // The curve runs from start through control to target.
        ValueAnimator animator = ValueAnimator.ofObject(new BezierEvaluator(start, control, target), start, target);
        animator.setDuration(FLY_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dot.moveTo((PointF) animation.getAnimatedValue());
                // Scale goes from 1 at the start to 0.1 at the end; at fraction 0.5 it is 1 - 0.9
                // * 0.5 = 0.55. It scales this whole view, not just the dot.
                float scale = 1 - 0.9f * animation.getAnimatedFraction();
                setScaleX(scale);
                setScaleY(scale);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If the view was detached before the flight ended, the dot is left undismissed.
                if (getParent() != null) {
                    dot.dismiss();
                }
            }
        });
        animator.start();
    }
}
