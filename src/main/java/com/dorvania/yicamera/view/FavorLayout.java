/*
 * Loads a set of heart drawables for this RelativeLayout, either from an array resource named by
 * the view's XML attributes or from nine bundled drawables, then builds layout params and four
 * interpolators from them. Both constructors run initFromAttributes, which fills the hearts, their
 * size, the params and the interpolators. onMeasure only caches the measured size.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;

import java.util.Random;

public class FavorLayout extends RelativeLayout {
    /**
     * Copies of getMeasuredWidth and getMeasuredHeight, refreshed on each onMeasure pass; they
     * stay 0 until the first measure.
     */
    private int measuredWidth;
    private int measuredHeight;

    private Interpolator linearInterpolator;
    private Interpolator accelerateInterpolator;
    private Interpolator decelerateInterpolator;
    private Interpolator accelerateDecelerateInterpolator;
    private Interpolator[] interpolators;

    /**
     * Never empty after construction: it holds either the XML array's drawables or the nine
     * fallback hearts.
     */
    private Drawable[] hearts;
    private int heartHeight;
    private int heartWidth;
    /**
     * Sized to the first heart's intrinsic size and anchored bottom-centre of this layout.
     */
    private RelativeLayout.LayoutParams heartParams;

    private Random random = new Random();
    private int heartCount;

    private TypedArray heartArray;

    public FavorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public FavorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FavorLayout);

        try {
            // Reads index 0 of the styleable as an array resource id; if the attribute is absent
            // the id is 0, obtainTypedArray throws, and the catch leaves heartCount at 0 so the
            // fallback below is used.
            heartArray = getResources().obtainTypedArray(a.getResourceId(0, 0));
            heartCount = heartArray.length();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the attribute array is recycled here; heartArray is still read in the else branch
        // below.
        a.recycle();

        // Also taken when the array resource exists but has no items.
        if (heartCount == 0) {
            hearts = new Drawable[]{
                    getResources().getDrawable(R.drawable.ic_heart_1),
                    getResources().getDrawable(R.drawable.ic_heart_2),
                    getResources().getDrawable(R.drawable.ic_heart_3),
                    getResources().getDrawable(R.drawable.ic_heart_4),
                    getResources().getDrawable(R.drawable.ic_heart_5),
                    getResources().getDrawable(R.drawable.ic_heart_6),
                    getResources().getDrawable(R.drawable.ic_heart_7),
                    getResources().getDrawable(R.drawable.ic_heart_8),
                    getResources().getDrawable(R.drawable.ic_heart_9)
            };
            heartCount = hearts.length;
        } else {
            hearts = new Drawable[heartCount];
            for (int index = 0; index < heartCount; index++) {
                hearts[index] = heartArray.getDrawable(index);
            }
        }

        // The first heart sets the size for all; Drawable reports -1 when it has no intrinsic
        // size, and -1 equals MATCH_PARENT for layout params.
        heartHeight = hearts[0].getIntrinsicHeight();
        heartWidth = hearts[0].getIntrinsicWidth();
        heartParams = new RelativeLayout.LayoutParams(heartWidth, heartHeight);
        heartParams.addRule(CENTER_HORIZONTAL, TRUE);
        heartParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        linearInterpolator = new LinearInterpolator();
        accelerateInterpolator = new AccelerateInterpolator();
        decelerateInterpolator = new DecelerateInterpolator();
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        // Fixed order of linear, accelerate, decelerate and accelerate-decelerate, so an index
        // from 0 to 3 picks one.
        interpolators = new Interpolator[]{
                linearInterpolator,
                accelerateInterpolator,
                decelerateInterpolator,
                accelerateDecelerateInterpolator,
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super must run first so getMeasuredWidth and getMeasuredHeight hold this pass's values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

}
