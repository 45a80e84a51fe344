/*
 * Transparent overlay that attachTo adds on top of an Activity's content. addDot inflates a
 * MovedView holding a screen-wide 16:9 image loaded by Glide, hands it to a FloatDot, and adds it
 * to the overlay. From then on, the FloatDot shows, moves and dismisses that view. The detached
 * flag, which tracks window attachment, stops new dots being added after the overlay leaves its
 * window.
 */
package com.dorvania.yicamera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DensityUtil;

public class TopView extends FrameLayout {

    /**
     * Starts false, so dots can be added before the first attach.
     */
    private boolean detached = false;

    public TopView(Context context) {
        super(context);
        init(context);
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private Context context;

    private void init(Context context) {
        this.context = context;
        setBackgroundColor(0x00000000);
    }

    public void addDot(FloatDot dot) {
        if (!detached) {
            // With attachToRoot set to false, this overlay only supplies layout params, and the
            // view is added explicitly below.
            MovedView wanderGuideLayout = (MovedView) LayoutInflater.from(getContext()).inflate(R.layout.dot, this, false);
            ImageView imageView = (ImageView) wanderGuideLayout.findViewById(R.id.imageView);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Height is 9/16 of the screen width using integer division, so 1080 px gives 607 px.
            layoutParams.height = DensityUtil.screenWidth * 9 / 16;
            layoutParams.width = DensityUtil.screenWidth;
            imageView.setLayoutParams(layoutParams);
            // Shows the placeholder while loading, then sets the decoded bitmap without a fade.
            com.bumptech.glide.Glide.with(context).load(dot.imageUrl).asBitmap().placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(imageView);
            // attachView hides the view before it is added, so it stays invisible until show is
            // called.
            dot.attachView(wanderGuideLayout);
            addView(wanderGuideLayout);
            wanderGuideLayout.setFloatDot(dot);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public static TopView attachTo(Activity activity) {

        ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
        TopView topView = new TopView(activity);
        // Added as the last child of the content frame, so the overlay draws above existing
        // content and fills it.
        viewGroup.addView(topView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return topView;

    }

    /**
     * Handle for one overlay view. It holds the settings copied from its builder, and attachView
     * must run before show, moveTo or dismiss.
     */
    public static class FloatDot {

        MovedView dotView;

        OnDismissListener dismissListener;

        int index;

        PointF startPoint;

        PointF endPoint;

        PointF bounds;

        String imageUrl;

        public FloatDot(FloatDotBuilder builder) {
            this.dismissListener = builder.dismissListener;
            this.index = builder.index;
            this.startPoint = builder.startPoint;
            this.endPoint = builder.endPoint;
            this.bounds = builder.bounds;
            this.imageUrl = builder.imageUrl;
        }

        public static class FloatDotBuilder {

            OnDismissListener dismissListener;

            int index;

            PointF startPoint;

            PointF endPoint;

            PointF bounds;

            String imageUrl;

            public FloatDotBuilder setDismissListener(OnDismissListener dismissListener) {
                this.dismissListener = dismissListener;
                return this;
            }

            public FloatDotBuilder setStartPoint(PointF startPoint) {
                this.startPoint = startPoint;
                return this;
            }

            public FloatDotBuilder setEndPoint(PointF endPoint) {
                this.endPoint = endPoint;
                return this;
            }

            public FloatDotBuilder setBounds(PointF bounds) {
                this.bounds = bounds;
                return this;
            }

            public FloatDot build() {
                return new FloatDot(this);
            }

            public FloatDotBuilder setImageUrl(String imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }
        }


        public void show() {
            dotView.setVisibility(View.VISIBLE);
        }

        public void moveTo(PointF point) {
            // Positions the view inside the overlay in pixels, relative to its parent.
            dotView.setX(point.x);
            dotView.setY(point.y);
        }

        public void dismiss() {
            dotView.setVisibility(View.GONE);
            // The listener is called without a null check, and the view must still have a parent
            // when it is removed.
            dismissListener.onDismiss();
            ((ViewGroup) (dotView.getParent())).removeView(dotView);
        }

        public void attachView(MovedView wanderGuideLayout) {
            // Hidden with GONE, so it takes no space until show is called.
            wanderGuideLayout.setVisibility(View.GONE);
            dotView = wanderGuideLayout;
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
