/*
 * Animator evaluator that moves a PointF along a quadratic Bezier curve through the three control
 * points given at construction.
 */
package com.dorvania.yicamera.util;

import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.graphics.PointF;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BezierEvaluator implements TypeEvaluator {

    private PointF[] controlPoints;

    /**
     * Exactly three points are required; any other count throws IllegalArgumentException.
     */
    public BezierEvaluator(PointF... pointFs) {
        if (pointFs.length != 3) {
            throw new IllegalArgumentException("只演示三次方贝赛尔曲线");
        }
        controlPoints = pointFs;
    }

    @Override
    public Object evaluate(float time, Object startValue, Object endValue) {

        return interpolate(time, (PointF) startValue, (PointF) endValue);
    }

    /**
     * Returns the first control point at t=0 and the third at t=1. With (0,0),(1,2),(2,0) at
     * t=0.5: x=0+2·1·0.25+2·0.25=1, y=0+2·2·0.25+0=1.
     */
    public PointF interpolate(float t, PointF p0, PointF p3) {

        PointF p1 = controlPoints[0];
        PointF p2 = controlPoints[1];
        PointF p4 = controlPoints[2]; //结束点

        // 二次贝塞尔公式
        float leftTime = 1 - t;
        float x = (float) (p1.x * Math.pow(leftTime, 2) +
                2 * p2.x * t * Math.pow(leftTime, 1) +
                p4.x * Math.pow(t, 2));
        float y = (float) (p1.y * Math.pow(leftTime, 2) +
                2 * p2.y * t * Math.pow(leftTime, 1) +
                p4.y * Math.pow(t, 2));

        return new PointF(x, y);
    }
}
