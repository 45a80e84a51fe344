/*
 * Static display values are filled once by init and then read everywhere. Until init runs, density
 * is 0, so conversions return 0 and the density-guarded methods do nothing. adaptFragment rewrites
 * the activity's live DisplayMetrics so dp values scale to a 360x640 design frame, and
 * adaptActivity writes the stored phone values back.
 */
package com.dorvania.yicamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Screen size and density of the phone, filled at start by AntsApplication, and dp/sp to pixel
 * conversion with them. screenWidth is the shorter side and screenHeight the longer one.
 */
public class DensityUtil {
    /** The width in dp that fragment layouts are designed for. */
    private static final float DESIGN_WIDTH_DP = 360f;
    /**
     * Height of the design frame, used when adaptFragment scales by height and by isLargeScreen.
     */
    private static final float DESIGN_HEIGHT_DP = 640f;

    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static int densityDpi;
    /**
     * Holds the same value as density.
     */
    public static float screenDensity;
    public static int navigationBarHeight;
    private static float scaledDensity;

    public static void init(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // min and max make the values independent of the orientation at init time.
        screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        density = metrics.density;
        screenDensity = metrics.density;
        densityDpi = metrics.densityDpi;
        scaledDensity = metrics.scaledDensity;
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        navigationBarHeight = id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int dp2px(float dp) {
        // Positive values round to the nearest pixel: 1.5dp at density 3 is 4.5 + 0.5, giving 5.
        return (int) (dp * density + 0.5f);
    }

    public static int dip2px(float dp) {
        return dp2px(dp);
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }

    /** A stroke width, never thinner than one pixel. */
    public static int dp2pxStroke(int dp) {
        return Math.max(1, dp2px(dp));
    }

    public static int sp2px(int sp) {
        // scaledDensity includes the user's font scale, unlike density.
        return (int) (sp * scaledDensity + 0.5f);
    }

    /** At least 600dp on the shorter side. */
    public static boolean isTablet() {
        // E.g. a 1080px short side at density 2.625 is about 411dp, so not a tablet.
        return density > 0 && screenWidth / density >= 600;
    }

    /** At least 640dp on the longer side. */
    public static boolean isLargeScreen() {
        return density > 0 && screenHeight / density >= DESIGN_HEIGHT_DP;
    }

    /** Dark status bar icons on a light bar, or light icons again. */
    public static void setStatusBarDark(Context context, boolean dark) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 (M); on older releases and for
        // non-Activity contexts nothing changes.
        if (!(context instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = ((Activity) context).getWindow().getDecorView();
        // The other system UI flags are read and kept; only the light-status-bar bit is toggled.
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /** Gives the activity the phone's own density back. */
    public static void adaptActivity(Activity activity) {
        if (activity != null && density > 0) {
            applyDensity(activity, density, densityDpi, scaledDensity);
        }
    }

    /**
     * Scales the host activity's density so the fragment's layout, designed 360dp wide (or 640dp
     * high), fills the screen's width (or height).
     */
    public static void adaptFragment(Fragment fragment, boolean byWidth) {
        Activity activity = fragment.getActivity();
        if (activity == null || density <= 0) {
            return;
        }
        // E.g. a 1080px wide screen scaled by width gives 1080 / 360 = 3.0, so 1dp becomes 3px and
        // densityDpi 480.
        float target = byWidth ? screenWidth / DESIGN_WIDTH_DP : screenHeight / DESIGN_HEIGHT_DP;
        // The ratio of scaledDensity to density is carried over, so the user's font scale still
        // applies at the new density.
        applyDensity(activity, target, (int) (target * DisplayMetrics.DENSITY_DEFAULT), target * scaledDensity / density);
    }

    private static void applyDensity(Activity activity, float newDensity, int newDpi, float newScaledDensity) {
        // These are the activity's own Resources metrics, so views inflated afterwards in that
        // activity use the new values.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.density = newDensity;
        metrics.densityDpi = newDpi;
        metrics.scaledDensity = newScaledDensity;
    }
}
