/*
 * Copies the source's frames and one-shot flag, then hooks frame selection. Whenever the base
 * animation selects the last frame while running, a callback is scheduled that frame's duration
 * later. stop cancels that callback and reports the end at once instead. Listeners are called in
 * the order they were added, and no method removes them.
 */
package com.dorvania.yicamera.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy of a frame animation that tells its listeners when the animation ends: each time its last
 * frame has been shown for its duration (every loop of a repeating animation), and when it is
 * stopped while running.
 */
public class RefreshAnimationDrawable extends AnimationDrawable {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private final List<OnAnimationEndListener> listeners = new ArrayList<>();

    private final Runnable endNotifier = new Runnable() {
        @Override
        public void run() {
            notifyEnd();
        }
    };

    public RefreshAnimationDrawable(AnimationDrawable source) {
        for (int i = 0; i < source.getNumberOfFrames(); i++) {
            addFrame(source.getFrame(i), source.getDuration(i));
        }
        setOneShot(source.isOneShot());
    }

    public void addAnimationEndListener(OnAnimationEndListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean selectDrawable(int index) {
        boolean changed = super.selectDrawable(index);
        int last = getNumberOfFrames() - 1;
        if (index == last && isRunning()) {
            // Example: a 200 ms last frame selected at uptime 1000 tells the listeners at 1200.
            scheduleSelf(endNotifier, SystemClock.uptimeMillis() + getDuration(last));
        }
        return changed;
    }

    @Override
    public void stop() {
        boolean wasRunning = isRunning();
        super.stop();
        // Unscheduling before reporting means a stop during the last frame reports once, not
        // twice.
        unscheduleSelf(endNotifier);
        if (wasRunning) {
            notifyEnd();
        }
    }

    private void notifyEnd() {
        // Iterating over a copy lets a listener add another listener during the callback without a
        // ConcurrentModificationException.
        for (OnAnimationEndListener listener : new ArrayList<>(listeners)) {
            listener.onAnimationEnd();
        }
    }
}
