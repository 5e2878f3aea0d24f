/*
 * Static helpers that play the user and the display in Robolectric tests. Looper time is advanced
 * by hand through the main looper's shadow: settle moves it in 50 ms steps, and frames in 16 ms
 * steps with a draw of the whole window into an offscreen bitmap each time. The gestures send
 * MotionEvents that share one down time, so a view sees them as one gesture. showsLight and colour
 * read real pixels; the tests that call showsLight run in native graphics mode.
 */
package com.meldenex.carwrapper.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.meldenex.carwrapper.R;

import java.time.Duration;

/**
 * What the tests do as a user and as the device: run the main looper while loaders and server
 * replies come in, draw the window's frames, touch views and type into the toolbar's search.
 */
public final class Ui {

    /** The text that the view's descendant with this id shows. */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper for a second, letting what was started come in. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms give one second of looper time. The 20 ms real sleep in each
        // round lets work on other threads, such as a server reply, post back before the next
        // round.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Draws the window the given number of times, a frame every 16 ms, as the display does. */
    static void frames(Activity activity, int count) {
        View root = activity.getWindow().getDecorView();
        // One bitmap the size of the window is reused. Its pixels are never read; drawing into it
        // is what runs the views' draw code.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    /** Drags a finger slowly across the view at mid height, a frame drawn between moves. */
    static void drag(Activity activity, View view, float fromX, float toX) {
        // Both ends sit at the same height, so the drag is horizontal.
        drag(activity, view, fromX, view.getHeight() / 2f, toX, view.getHeight() / 2f);
    }

    /** Drags a finger slowly from one point of the view to another, a frame drawn between moves. */
    static void drag(Activity activity, View view, float fromX, float fromY, float toX, float toY) {
        // Every event of the drag carries this down time, as the events of one gesture do.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Ten equal steps, with a frame drawn before each move. From x 100 to x 20, step i is at
        // 100 - 8i and step ten ends on 20.
        for (int i = 1; i <= 10; i++) {
            frames(activity, 1);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        // Pauses 200 ms of looper time with the finger still before lifting it at the end point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** A short touch at the view's centre. */
    static void touch(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up is stamped 50 ms after the down and the looper is not run between them, so it is
        // a tap and not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A press held on a point of the view until it counts as a long press. */
    static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A full second of looper time with the finger down lets the long-press callback run
        // before the up arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Sets the search text in the toolbar's SearchView without submitting it, then settles so
     * whatever the query starts can come back.
     */
    static void search(Activity activity, String query) throws InterruptedException {
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        settle();
    }

    /** The colour at the centre of the image that an image view shows, 0 when it shows none. */
    static int colour(ImageView view) {
        // Anything but a BitmapDrawable, null included, gives 0.
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Reads the centre pixel of the bitmap itself, not the view's pixel on screen, so the
        // view's scaling plays no part.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Whether the toolbar, drawn over this colour as over what lies under it, shows what it holds
     * (up arrow, title) clearly lighter than its own background.
     */
    public static boolean showsLight(Toolbar toolbar, int under) {
        Bitmap bitmap = Bitmap.createBitmap(toolbar.getWidth(), toolbar.getHeight(), Bitmap.Config.ARGB_8888);
        // Fills the bitmap with the colour first, so any transparent part of the toolbar shows it,
        // as it would over that content on screen.
        bitmap.eraseColor(under);
        toolbar.draw(new Canvas(bitmap));
        // The top-right pixel is taken as the toolbar's own background, which holds only while no
        // child covers that corner.
        float background = Color.luminance(bitmap.getPixel(toolbar.getWidth() - 1, 0));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The lightest luminance among the pixels inside this child's bounds. Those bounds are
            // in the toolbar's coordinates, the same as the bitmap's.
            float lightest = 0;
            for (int x = child.getLeft(); x < child.getRight(); x++) {
                for (int y = child.getTop(); y < child.getBottom(); y++) {
                    lightest = Math.max(lightest, Color.luminance(bitmap.getPixel(x, y)));
                }
            }
            // Children of zero width are skipped. Every other child must have a pixel at least
            // 0.25 lighter than the background; over a background of luminance 0, that means a
            // pixel of 0.25 or more.
            if (child.getWidth() > 0 && lightest < background + 0.25f) {
                return false;
            }
        }
        return true;
    }

    private Ui() {
    }
}
