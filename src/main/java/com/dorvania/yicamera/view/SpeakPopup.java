/*
 * Popup whose icon pulses while it is shown. Half a second after showAtLocation, a scale animation
 * on the ivIcon view grows it to 1.5 times its size and back, repeating forever; dismiss removes a
 * start that is still pending and cancels the pulse.
 */
package com.dorvania.yicamera.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;

import com.dorvania.yicamera.R;

public class SpeakPopup extends PopupWindow {
    private Animator scaleAnimator;
    private Handler pulseHandler;
    private Runnable pulseStart;

    public SpeakPopup(View contentView, int width, int height) {
        super(contentView, width, height);
        scaleAnimator = createScaleAnimator(contentView.findViewById(R.id.ivIcon));
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The no-argument Handler binds to the calling thread's looper, and the runnable is kept
        // so that dismiss can remove it if the popup closes within the 500 ms delay.
        pulseHandler = new Handler();
        pulseHandler.postDelayed(pulseStart = new Runnable() {
            @Override
            public void run() {
                scaleAnimator.start();
            }
        }, 500);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (pulseHandler != null) {
            pulseHandler.removeCallbacks(pulseStart);
        }
        scaleAnimator.cancel();
    }


    private ObjectAnimator createScaleAnimator(View animView) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                animView,
                PropertyValuesHolder.ofFloat("scaleX",1.0f,1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f,1.5f));
        // Each half cycle lasts 500 ms; REVERSE with INFINITE repeat gives a one-second
        // grow-and-shrink loop until cancel.
        animator.setDuration(500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }
}
