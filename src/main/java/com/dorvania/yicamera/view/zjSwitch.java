/*
 * Keeps a single boolean that onDraw turns into the track colour and the thumb's side. The click
 * handler set up in the constructor is the only path that both changes the value and calls the one
 * listener, and it calls the listener after the redraw has been requested.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round thumb. A tap flips it and then tells the
 * listener the new state; setChecked only changes what it shows and tells nobody.
 */
public class zjSwitch extends View {

    private static final int ON_COLOR = 0xFF61ADFD;
    private static final int OFF_COLOR = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private OnSwitchChangedListener listener;

    public zjSwitch(Context context) {
        this(context, null);
    }

    public zjSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value flips before the listener runs, so the listener sees the new value in
                // its argument and in isChecked alike.
                setChecked(!checked);
                if (listener != null) {
                    listener.onSwitchChanged(zjSwitch.this, checked);
                }
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize uses the dp default unless the spec is EXACTLY, and under AT_MOST it caps
        // the default. At density 2.0 the default is 92 by 52 px.
        setMeasuredDimension(resolveSize((int) (46 * density), widthMeasureSpec),
                resolveSize((int) (26 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        float radius = h / 2;
        track.set(0, 0, w, h);
        paint.setColor(checked ? ON_COLOR : OFF_COLOR);
        // The disabled fade reaches only the track, because the setColor call below resets the
        // alpha to opaque for the thumb.
        paint.setAlpha(isEnabled() ? 255 : 110);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        // With h = 52 the thumb radius is 26 - 5.2 = 20.8, centred at x = 26 when off and at w -
        // 26 when on.
        float inset = h / 10;
        float cx = checked ? w - radius : radius;
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }
}
