/*
 * Runs as a tool, not a check. It resolves an activity class from a system property and lets the
 * activity settle for about three seconds of fake and real time. It then prints the visible texts
 * and the latest toast to standard output and renders the window into a PNG. It asserts nothing,
 * so it fails only when a step throws.
 */
package com.meldenex.carwrapper.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command's host part, outside the default test run: starts the API server stand-in and
 * launches a screen under Robolectric through App, then prints the texts its window shows and
 * writes a screenshot to target/screenshots. The screen is the system property "screen" (a class
 * name, plain for this package), MainActivity when none is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {

    @Rule
    public TestApiServer api = new TestApiServer();

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        // A name containing a dot is taken as fully qualified; otherwise this test's package is
        // prefixed, so screen=CarsActivity becomes com.meldenex.carwrapper.android.CarsActivity.
        // asSubclass throws ClassCastException for a class that is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(screen.contains(".") ? screen : getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        // Lets the server's replies and the loaders come in.
        for (int i = 0; i < 30; i++) {
            // Each round advances the main looper's clock by 100 ms and also sleeps 100 ms of real
            // time, so work on background threads can post its results back. Thirty rounds give
            // about 3 s of each.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activityClass.getSimpleName() + ": texts shown ===");
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        // The bitmap takes the decor view's laid-out pixel size, which the screen qualifiers set;
        // a view of zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + activityClass.getSimpleName() + ".png");
        // mkdirs creates target/screenshots relative to the working directory, and
        // FileOutputStream overwrites an earlier screenshot of the same screen.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // subtree is skipped entirely; empty texts are also left out.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
