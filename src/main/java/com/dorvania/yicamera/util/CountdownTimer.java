/*
 * Counts down by posting messages to a Handler. start posts the first message; each handled
 * message either reports the remaining time through onTick and posts the next one an interval
 * later, or calls onFinish when no time is left. The Handler uses the looper of the thread that
 * builds the timer, so callbacks run on that thread. The instance lock guards all state, so start
 * and cancel can run while a message is being handled.
 */
package com.dorvania.yicamera.util;

import android.os.Handler;
import android.os.Message;

/**
 * Schedule a countdown until a time in the future, with
 * regular notifications on intervals along the way.
 */
public abstract class CountdownTimer {
    private final long millisInFuture;
    private final long countDownInterval;
    private long elapsedTime;
    private boolean isRunning = false;
    private boolean isCancelled = false;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountdownTimer.this) {
                // removeMessages only drops queued messages, so a message already being handled
                // when cancel runs is stopped by this check.
                if (isCancelled) {

                    return;
                }

                // elapsedTime counts scheduled intervals, not wall time, so late message delivery
                // makes the countdown longer. Example: 1000 ms with a 300 ms interval ticks at
                // 1000, 700, 400 and 100 left, then finishes on the fifth message.
                final long millisLeft = millisInFuture - elapsedTime;

                if (millisLeft <= 0) {
                    isRunning = false;
                    onFinish();
                } else {
                    onTick(millisLeft);

                    elapsedTime = elapsedTime + countDownInterval;

                    sendMessageDelayed(obtainMessage(1), countDownInterval);
                }
            }
        }
    };

    /**
     * @param millisInFuture    The number of millis in the future from the call
     *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    public CountdownTimer(long millisInFuture, long countDownInterval) {
        // The interval must be positive, or elapsedTime never grows and ticks repeat with the same
        // remaining time.
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        isRunning = false;
        isCancelled = true;
        elapsedTime = 0;
        handler.removeMessages(1);
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountdownTimer start() {
        // Calling start while the timer runs does nothing, so to restart an active countdown call
        // cancel first.
        if (!isRunning) {
            isCancelled = false;
            elapsedTime = 0;
            // A duration of zero or less calls onFinish at once on the calling thread, with no
            // tick.
            if (millisInFuture <= 0) {
                onFinish();
            } else {
                isRunning = true;
                handler.sendMessage(handler.obtainMessage(1));
            }
        }

        return this;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();
}
