/*
 * Shows a single floating video-player window for a camera over other apps and removes it again.
 * All state lives in static fields, so every caller sees the same window. show inflates the view,
 * sets up the window parameters once and adds the view; hide removes it, releases the player and
 * reports how long the window was shown. Tapping the window launches the app's launch activity,
 * and a non-null playerView is what marks the window as shown.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.view.SuspendRelativeLayout;
import com.syvolin.camera.sdk.AntsVideoPlayer3;

public class SuspendWindowManager {
    /**
     * Set by show and reset by hide; zero means no timing is running.
     */
    private static long startTime = 0;
    private static String cameraUid;
    private static View playerView;
    private static AntsVideoPlayer3 player;
    private static WindowManager.LayoutParams layoutParams;
    private static WindowManager windowManager;

    public static void show(Context context, String uid) {
        // The uid and start time change even when a window is already showing, so a repeated show
        // restarts the timer and switches the uid without rebuilding the view.
        cameraUid = uid;
        startTime = System.currentTimeMillis();
        WindowManager wm = getWindowManager(context);
        // The view is built and added only when none exists, so repeated calls never add a second
        // window.
        if (playerView == null) {
            playerView = LayoutInflater.from(context).inflate(R.layout.suspend_camera_player, null);
            player = (AntsVideoPlayer3) playerView.findViewById(R.id.suspendVideoPlayer);
            SuspendRelativeLayout srl = (SuspendRelativeLayout) playerView.findViewById(R.id.suspendRelativeLayout);
            srl.setOnMotionClickListener(new SuspendRelativeLayout.OnMotionClickListener() {
                @Override
                public void onMotionClick(View motionView, MotionEvent event) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    // getLaunchIntentForPackage returns an intent with FLAG_ACTIVITY_NEW_TASK set,
                    // which a non-activity context needs to start an activity.
                    context.startActivity(intent);
                }
            });

            //参数初始化
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                layoutParams = new WindowManager.LayoutParams();

                //适配 Android O
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases use
                    // TYPE_SYSTEM_ALERT.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }

                //设置效果为背景透明
                layoutParams.format = PixelFormat.RGBA_8888;
                //设置flags
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // Not focusable leaves key input to the app underneath, outside touches arrive as
                // ACTION_OUTSIDE, and no-limits lets the window extend past the screen edges.
                layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                layoutParams.alpha = 1.0f;
                //设置窗口初始停靠位置
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.x = 0;
                layoutParams.y = 0;
                //设置窗口的长宽
                layoutParams.width = DensityUtil.dpToPx(214.0f);
                // 214 x 121 dp is roughly a 16:9 frame.
                layoutParams.height = DensityUtil.dpToPx(121.0f);
            }

            // layoutParams lives in a static field and is built once, so a later show reuses the
            // same object with whatever values it holds by then.
            srl.attach(wm, layoutParams, playerView);
            wm.addView(playerView, layoutParams);
        }
    }

    public static void hide(Context context) {
        if (playerView != null) {
            WindowManager wm = getWindowManager(context);
            // The view is removed before the player is paused and released. Both references are
            // then nulled, so isShowing turns false and the next show inflates a new view.
            wm.removeView(playerView);
            player.pause();
            player.release();
            player = null;
            playerView = null;

            // Duration in milliseconds since the latest show call.
            if (startTime > 0) {
                long duration = System.currentTimeMillis() - startTime;
                StatisticHelper.sendSuspendPlayTime(context, duration);
            }
            startTime = 0;
        }
    }

    public static View getView() {
        return playerView;
    }

    public static AntsVideoPlayer3 getPlayer() {
        return player;
    }

    public static String getCameraUid() {
        return cameraUid;
    }

    public static boolean isShowing() {
        return playerView != null;
    }

    /**
     * The WindowManager from the first context passed in is cached and reused for every later
     * call.
     */
    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }
}
