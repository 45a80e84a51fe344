/*
 * Walks the chain of started activities instead of tapping anything. Each screen is built from the
 * intent the previous screen started, given four seconds of main-looper time, read for visible
 * text and drawn to a PNG. It is then asked for its next started intent. The walk stops after six
 * screens or when a screen starts nothing. Files are numbered by step, so the launcher's screen is
 * saved as 1-<simple name>.png.
 */
package com.dorvania.yicamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.StandInServer;

/**
 * The start (README): runs the app in Robolectric from the launcher intent, as a phone would, with
 * the back-end stand-in up: AntsApplication, SplashActivity, then each activity it starts. Prints
 * each screen's class and visible texts and writes a PNG of it under target/start/. It taps
 * nothing, so a new user's start ends on the login screens.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Started once for the class, before any screen that calls the back end is built.
     */
    @BeforeClass
    public static void startBackEnd() {
        StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File dir = new File("target/start");
        dir.mkdirs();
        // n numbers the screenshots and caps the walk at six screens, so two screens that start
        // each other cannot loop forever.
        for (int n = 1; intent != null && n <= 6; n++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the screen through create, start and resume, as a launch does.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Four seconds of simulated time run the tasks the screen posted with a delay, so
            // anything it starts is queued before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            File png = new File(dir, n + "-" + screen.getSimpleName() + ".png");
            writePng(root, png);
            System.out.println("[start] " + screen.getName() + (activity.isFinishing() ? " (finished)" : ""));
            System.out.println("[start]   texts: " + texts);
            System.out.println("[start]   screenshot: " + png.getPath());
            // getNextStartedActivity returns null when nothing was started, and that ends the
            // loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // INVISIBLE and GONE views are skipped together with their whole subtree, so only visible
        // text is listed, in depth-first order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        // With the qualifiers above, 360 by 640 dp at xhdpi density 2.0, this gives 720 by 1280
        // px.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out by hand at exactly the display size, so the
        // drawn tree fills the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
