package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What the account screens' tests do on a screen: type, tap a labelled button, wait for a reply. */
final class Screens {

    static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    /** Taps the shown button that carries this label. */
    static void click(Activity activity, int labelId) {
        String label = activity.getString(labelId);
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !view.isShown() || !(view instanceof Button) || !((Button) view).getText().toString().equals(label));
        views.get(0).performClick();
    }

    /** Runs the main looper until the condition holds, as the server's reply comes in. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
