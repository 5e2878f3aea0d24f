/*
 * Drives the materials calculator in Robolectric. Each test builds the screen from the intent made
 * by MaterialsCalculatorActivity.create, passing a car name, a size, a surface and foil ids, then
 * checks the size text, the foil grid or the mail action. The open helper waits on the main thread
 * until the grid has an adapter, because the foils arrive from a background thread. The mail-wait
 * test skips that wait to see what the action does before loading ends. Units come from the app's
 * prefs, so the imperial test sets them before it opens the screen.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Units;
import com.meldenex.common.utils.Size3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MaterialsCalculatorActivityTest {

    /**
     * Foil ids put into the intents. RED's tile carries the name checked in the first test, and
     * RED's line ends the mail body.
     */
    private static final long WHITE = 5668254768955401L;
    private static final long RED = 5668254768955403L;

    /** Opens the calculator and waits until the foils, loaded on a background thread, are in the grid. */
    private MaterialsCalculatorActivity open(Size3D size, double surface, long... foilIds) throws InterruptedException {
        Intent intent = MaterialsCalculatorActivity.create(RuntimeEnvironment.getApplication(), "Demo Coupe", size, surface, foilIds);
        // setup() runs the whole create, start, resume and visible cycle, after which the foils
        // still load on their background thread.
        MaterialsCalculatorActivity activity = Robolectric.buildActivity(MaterialsCalculatorActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.grid_view);
        // Polls until the adapter is set; reading the grid any earlier would find a null adapter.
        MainThread.runUntil("the foils in the grid", () -> grid.getAdapter() != null);
        return activity;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheSizeInMetersAndOneTilePerFoil() throws Exception {
        // The third Size3D value comes out first as the length. 4.658 rounds to 4.66 and leads,
        // followed by 1.8 and 1.4; the surface 12.5 prints with two decimals.
        MaterialsCalculatorActivity activity = open(new Size3D(1.8f, 1.4f, 4.658f), 12.5, WHITE, RED, 42L);

        assertEquals("Size (L×W×H): 4.66 × 1.80 × 1.40 m\nSurface: 12.50 m²",
                ((TextView) activity.findViewById(R.id.textView_carSize)).getText().toString());
        GridView grid = activity.findViewById(R.id.grid_view);
        // The unknown id 42 gets no tile.
        assertEquals(2, grid.getAdapter().getCount());
        // Child 1 is RED's tile, the second known id passed. The test runs with native graphics so
        // the tile is drawn and its image has a non-zero colour.
        TextView name = grid.getChildAt(1).findViewById(R.id.text_view_foil_name);
        assertEquals("Racing Red", name.getText().toString());
        assertNotEquals(0, Ui.colour(grid.getChildAt(1).findViewById(R.id.image_view_foil)));
    }

    @Test
    public void theMailActionOpensAnEmailListingTheFoils() throws Exception {
        MaterialsCalculatorActivity activity = open(new Size3D(1.8f, 1.4f, 4.658f), 12.5, WHITE, RED);

        // The menu item is clicked only after open has waited for the foils; the next test shows
        // that an earlier click starts nothing.
        shadowOf(activity).clickMenuItem(R.id.action_mail);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Foils for Demo Coupe", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] lines = mail.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("Car: Demo Coupe", lines[0]);
        // Two foils give three lines: the car line at index 0, then the foils, with RED, passed
        // second, last.
        assertEquals(3, lines.length);
        assertEquals("Car Wrapper Racing Red (CW-103)", lines[2]);
    }

    @Test
    public void theMailActionWaitsForTheFoilsToLoad() {
        Intent intent = MaterialsCalculatorActivity.create(RuntimeEnvironment.getApplication(), "Demo Coupe", new Size3D(1.8f, 1.4f, 4.658f), 12.5, new long[]{WHITE});
        // Shown, with the foils still loading on their background thread
        MaterialsCalculatorActivity activity = Robolectric.buildActivity(MaterialsCalculatorActivity.class, intent).create().start().resume().get();

        shadowOf(activity).clickMenuItem(R.id.action_mail);

        // Nothing is started, because the mail action does nothing until the foils are loaded.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void imperialUnitsShowFeetAndSquareFeet() throws Exception {
        // Set before the screen opens so that the size text is formatted in these units.
        App.get(RuntimeEnvironment.getApplication()).getPrefs().setUnits(Units.IMPERIAL);

        // Worked numbers at 0.3048 m per foot: 3.048 m is 10 ft, 0.6096 m is 2 ft, 0.9144 m is 3
        // ft and 0.9290304 m² is 10 ft². Again the third size value is printed first.
        MaterialsCalculatorActivity activity = open(new Size3D(0.6096f, 0.9144f, 3.048f), 0.9290304, WHITE);

        assertEquals("Size (L×W×H): 10.00 × 2.00 × 3.00 ft\nSurface: 10.00 ft²",
                ((TextView) activity.findViewById(R.id.textView_carSize)).getText().toString());
    }
}
