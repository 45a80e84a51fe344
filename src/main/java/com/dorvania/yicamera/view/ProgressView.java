/*
 * Full-screen loading overlay with a text label and a frame animation. The constructor inflates
 * the layout once and adds it, filling its container, to the given parent, or to the activity's
 * decor view when parent is null. show, hide and dismiss then only toggle that overlay's
 * visibility and the animation, with isShowing recording the state.
 */
package com.dorvania.yicamera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;

public class ProgressView {
    private Context context;
    private LayoutInflater inflater;
    private ViewGroup parent;

    /**
     * Keeps show from starting the animation again while the overlay is already visible; hide and
     * dismiss both clear it.
     */
    private boolean isShowing = false;
    private RelativeLayout rootView; //全屏布局对象
    private TextView progressText; //文字提示
    private ImageView animationView; //动画加载

    public ProgressView(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = parent;
        if (parent == null) {
            // Falls back to the window's decor view, which requires context to be an Activity when
            // no parent is given.
            rootView = (ViewGroup) ((Activity) this.context).getWindow().getDecorView();
        }
        // The layout's root must be a RelativeLayout and its image's drawable an
        // AnimationDrawable, since the casts here and in show and hide depend on it.
        this.rootView = (RelativeLayout) inflater.inflate(R.layout.widget_camera_progress, null);
        progressText = (TextView) this.rootView.findViewById(R.id.loading_progress);
        animationView = (ImageView) this.rootView.findViewById(R.id.ivAnimationPics);
        rootView.addView(this.rootView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the messaging to displayed to the user while this progress
     * spinner is showing.
     *
     * @param message The text message to be displayed.
     */
    public void setMessage(String message) {
        progressText.setText(message);
    }

    /**
     * Shows the progress view and starts its animation.
     */
    public void show() {
        if (!isShowing) {
            progressText.setVisibility(View.VISIBLE);
            rootView.setVisibility(View.VISIBLE);
            ((AnimationDrawable)animationView.getDrawable()).start();
            isShowing = true;
        }
    }

    /**
     * 隐藏动画
     */
    public void hide() {
        rootView.setVisibility(View.GONE);
        ((AnimationDrawable)animationView.getDrawable()).stop();
        isShowing = false;
    }

    /**
     * 隐藏布局，不停止动画
     */
    public void dismiss() {
        // Unlike hide, leaves the AnimationDrawable running while the overlay is gone.
        rootView.setVisibility(View.GONE);
        isShowing = false;
    }
}
