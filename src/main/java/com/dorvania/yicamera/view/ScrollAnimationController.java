/*
 * Scrolls a target view along a fixed path by animating its scrollX and scrollY properties at a
 * constant pixel speed. setAnimationType picks a path and rebuilds an AnimatorSet of sequential
 * segments, recording each segment's length so setDuration2 can turn it into a duration;
 * applyConfig then reapplies the stored speed, delay, repeat count, interpolator and user listener
 * to the new set. start and stop attach and detach a private end listener that replays the set,
 * either until stopped or for a counted number of plays, by posting the restart to the target
 * view.
 */
package com.dorvania.yicamera.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName ScrollAnimationController
 * @Description 滚动动画控制器
 */
public class ScrollAnimationController {
    /**
     * Scroll offsets in pixels that the path reaches; every segment runs between 0 and these
     * values.
     */
    private float distanceX;
    private float distanceY;

    // 重复次数
    private int repeatCount;
    /**
     * When true the set replays until stop; otherwise remainingRepeats counts the plays left and
     * is reset from repeatCount on each start.
     */
    private boolean infiniteRepeat;
    private int remainingRepeats;

    // 动画速度
    private int pixelsPerSecond;
    private long startDelay;

    // 插值器
    private Interpolator interpolator;

    // 外部监听器
    private Animator.AnimatorListener userListener;

    // 动画组
    private AnimatorSet animatorSet;

    // 各段动画的滚动距离
    private ArrayList<Float> segmentLengths;

    // 目标View
    private View target;

    /**
     * Cleared by stop before the set is ended, so a restart already posted to the target finds it
     * false and does nothing.
     */
    private boolean running;

    // 滚动动画类型
    private int animationType;

    /**
     * Runs on each end of the set; the restart is posted to the target's message queue instead of
     * being done inside the end callback.
     */
    private Animator.AnimatorListener repeatListener = new AnimatorListenerAdapter() {
        // 动画结束后按重复设置重新开始
        @Override
        public void onAnimationEnd(final Animator animation) {
            target.post(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        if (infiniteRepeat) {
                            animatorSet.start();
                            if (userListener != null) {
                                userListener.onAnimationRepeat(animation);
                            }
                        } else {
                            // With repeatCount 3 the plays end with remainingRepeats at 2, 1 and
                            // 0, restarting after the first two, so the path plays three times;
                            // repeatCount 0 plays once.
                            remainingRepeats--;
                            if (remainingRepeats > 0) {
                                animatorSet.start();
                                if (userListener != null) {
                                    userListener.onAnimationRepeat(animation);
                                }
                            }
                        }
                    }
                }
            });
        }
    };


    /**
     * Starts with endless repeat at 50 pixels per second and no delay; the empty set is replaced
     * once setAnimationType builds a path.
     */
    public ScrollAnimationController(View target) {
        this.target = target;
        infiniteRepeat = true;
        repeatCount = -1;
        pixelsPerSecond = 50;
        startDelay = 0;
        running = false;
        animatorSet = new AnimatorSet();
        segmentLengths = new ArrayList<>();
        interpolator = new AccelerateDecelerateInterpolator();
    }

    /**
     * The new set has to exist before the listeners and settings are applied to it, so this order
     * matters.
     */
    private void rebuildAnimation() {
        buildAnimatorSet();
        attachListener();
        applyConfig();
    }

    // 创建动画组
    private void buildAnimatorSet() {
        AnimatorSet set = new AnimatorSet();
        segmentLengths.clear();
        // Type 0 has six segments: scrollY to distanceY, a diagonal taking scrollX to distanceX
        // while scrollY returns to 0, scrollX back to 0, a diagonal to both distances, scrollX
        // back to 0, and scrollY back to 0. Types 1 to 3 go out and back along x, y or the
        // diagonal; any other type leaves the set empty.
        switch (animationType) {
            case 0:
                set.playSequentially(
                        createVerticalAnimator(0, distanceY),
                        createDiagonalAnimator(0, distanceX, distanceY, 0),
                        createHorizontalAnimator(distanceX, 0),
                        createDiagonalAnimator(0, distanceX, 0, distanceY),
                        createHorizontalAnimator(distanceX, 0),
                        createVerticalAnimator(distanceY, 0)
                );
                break;
            case 1:
                set.playSequentially(createHorizontalAnimator(0, distanceX), createHorizontalAnimator(distanceX, 0));
                break;
            case 2:
                set.playSequentially(createVerticalAnimator(0, distanceY), createVerticalAnimator(distanceY, 0));
                break;
            case 3:
                set.playSequentially(createDiagonalAnimator(0, distanceX, 0, distanceY), createDiagonalAnimator(distanceX, 0, distanceY, 0));
                break;
        }
        // The old set loses all its listeners and is ended before being replaced; stop also clears
        // running, so a rebuild halts a playing path until start is called again.
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            stop();
        }
        animatorSet = set;
    }

    private void applyConfig() {
        // The argument is read before clearListener nulls the field, so the same user listener
        // moves onto the new set.
        setListener(userListener);
        setDuration2(pixelsPerSecond);
        setStartDelay(startDelay);
        // Passing the stored count back keeps the current mode; a negative stored count leaves
        // infinite repeat on.
        setRepeatCount(repeatCount);
        setInterpolator(interpolator);
    }

    // 绑定重复播放的监听器
    private void attachListener() {
        animatorSet.addListener(repeatListener);
    }

    /**
     * 设置滚动方向
     *
     * @param type      滚动方向类型
     * @param distanceX x滚动距离
     * @param distanceY y滚动距离
     */
    public void setAnimationType(int type, float distanceX, float distanceY) {
        this.animationType = type;
        this.distanceX = distanceX;
        this.distanceY = distanceY;
        rebuildAnimation();
    }

    /**
     * 开始动画
     */
    public void start() {
        // animationType is 0 unless set, so this check passes for every type except -1.
        if (animationType != -1) {
            running = true;
            if (!infiniteRepeat) { // 重置剩余重复次数
                remainingRepeats = repeatCount;
            }
            // Removing before adding keeps exactly one copy of repeatListener, which
            // attachListener already added when the set was built.
            animatorSet.removeListener(repeatListener);
            animatorSet.addListener(repeatListener);
            animatorSet.start();
        }
    }

    /**
     * 停止动画
     */
    public void stop() {
        running = false;
        // The repeat listener is removed before end(), so the end callback that end() fires cannot
        // restart the set. start() attaches it again.
        animatorSet.removeListener(repeatListener);
        animatorSet.end();
        target.clearAnimation();
    }

    /**
     * 设置重复次数
     *
     * @param repeatCount 重复次数
     */
    public void setRepeatCount(int repeatCount) {
        // 小于0无限循环
        if (repeatCount < 0) {
            // A negative count leaves the previous finite count stored, but it is ignored while
            // infiniteRepeat is true.
            infiniteRepeat = true;
        } else {
            this.repeatCount = repeatCount;
            remainingRepeats = this.repeatCount;
            infiniteRepeat = false;
        }
    }

    /**
     * 设置插值器
     *
     * @param interpolator 插值器
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        animatorSet.setInterpolator(interpolator);
    }

    /**
     * 设置开始延迟时间
     *
     * @param startDelay 开始时间
     */
    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        animatorSet.setStartDelay(startDelay);
    }

    /**
     * 设置滚动速度
     *
     * @param pixelsPerSecond 每秒移动像素
     */
    public void setDuration2(int pixelsPerSecond) {
        this.pixelsPerSecond = pixelsPerSecond;
        // Relies on the child animations being listed in the order they were created, so index i
        // matches segmentLengths.get(i).
        List<Animator> animators = animatorSet.getChildAnimations();
        for (int i = 0; i < animators.size(); i++) {
            animators.get(i).setDuration(toDuration(segmentLengths.get(i)));
        }
    }

    /**
     * 设置动画监听器
     *
     * @param listener 动画监听器
     */
    public void setListener(Animator.AnimatorListener listener) {
        // Only one user listener is attached at a time; a null argument just removes the current
        // one.
        clearListener();
        if (listener != null) {
            userListener = listener;
            animatorSet.addListener(userListener);
        }
    }

    /**
     * 清除动画监听器
     */
    public void clearListener() {
        if (userListener != null) {
            animatorSet.removeListener(userListener);
            userListener = null;
        }
    }

    // 换算出动画需要执行的时间
    private long toDuration(float length) {
        // Distance over speed, in milliseconds: 100 pixels at 50 pixels per second gives 2000 ms.
        return (long) ((length / pixelsPerSecond) * 1000);
    }

    // 创建横向滚动动画
    private ObjectAnimator createHorizontalAnimator(float start, float end) {
        segmentLengths.add(Math.abs(start - end));
        return createIntAnimator("scrollX", start, end);
    }

    // 创建纵向滚动动画
    private ObjectAnimator createVerticalAnimator(float start, float end) {
        segmentLengths.add(Math.abs(start - end));
        return createIntAnimator("scrollY", start, end);
    }

    // 创建斜滑动动画
    private ObjectAnimator createDiagonalAnimator(float startX, float endX, float startY, float endY) {
        // The diagonal is timed by its straight-line length: a 30 by 40 pixel move counts as 50
        // pixels, the same time as a 50 pixel straight move.
        float travelX = Math.abs(startX - endX);
        float travelY = Math.abs(startY - endY);
        // 斜向滚动距离
        float travelLength = hypot(travelX, travelY);
        segmentLengths.add(travelLength);
        PropertyValuesHolder pvX = createIntHolder("scrollX", startX, endX);
        PropertyValuesHolder pvY = createIntHolder("scrollY", startY, endY);
        return ObjectAnimator.ofPropertyValuesHolder(target, pvX, pvY);
    }

    // 创建一般滚动动画
    private ObjectAnimator createIntAnimator(String prop, float start, float end) {
        // The float bounds are truncated to int, so 12.7 scrolls to 12, while the recorded segment
        // length still uses the exact floats.
        return ObjectAnimator.ofInt(target, prop, (int) start, (int) end);
    }

    // 创建PropertyValuesHolder
    private PropertyValuesHolder createIntHolder(String prop, float start, float end) {
        return PropertyValuesHolder.ofInt(prop, (int) start, (int) end);
    }

    // 勾股定理计算
    private static float hypot(float a, float b) {
        return (float) Math.sqrt(a * a + b * b);
    }
}
