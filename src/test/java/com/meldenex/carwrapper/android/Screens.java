/*
 * Helpers that act on an activity's views by resource id. One sets an EditText's text; the other
 * finds the shown Button whose text equals a string resource and clicks it.
 */
package com.meldenex.carwrapper.android;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

/** What the account screens' tests do on a screen: type, and tap a labelled button. */
final class Screens {

    static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    /** Taps the shown button that carries this label. */
    static void click(Activity activity, int labelId) {
        String label = activity.getString(labelId);
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches every view whose text contains the label, ignoring case. This
        // keeps only shown Buttons whose text equals it exactly, so a hidden button or a longer
        // label that holds it is never tapped.
        views.removeIf(view -> !view.isShown() || !(view instanceof Button) || !((Button) view).getText().toString().equals(label));
        // Throws IndexOutOfBoundsException when no button is left, and that fails the test.
        views.get(0).performClick();
    }
}
