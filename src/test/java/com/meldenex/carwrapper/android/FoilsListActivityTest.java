/*
 * Robolectric tests of the foil grid for the bundled selector. The grid shows two foils a row
 * under a header, each drawn in its own colour, and search filters by name or code. The colour
 * strip scrolls with the list, a tap opens the single foil viewer, and a long press drags a foil
 * into a slot of the foils panel. The static helpers open the screen and wait for its pictures,
 * pick out rows, foils and panel slots, and judge colours loosely. Panel choices are read back
 * from Prefs as five comma-separated foil ids, with 0 for an empty slot.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldenex.carwrapper.R;
import com.meldenex.common.model.dao.FoilDao;
import com.meldenex.common.views.FoilsPanel;
import com.meldenex.common.views.FoilsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The foils of the bundled selector, a downloaded one: Gloss White, Gloss Black, Racing Red, Ocean
 * Blue and Silver Metallic, in that order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class FoilsListActivityTest {

    static final long SELECTOR = Consts.DEFAULT_SELECTORS[0];
    /**
     * Id of Racing Red, the first foil of grid row 2, as Prefs records it once the foil is dropped
     * in a slot.
     */
    static final long RED = 5668254768955403L;
    /**
     * Id of Ocean Blue, the second foil of grid row 2.
     */
    static final long BLUE = 5668254768955404L;

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), FoilsListActivity.class)
                .putExtra(FoilsListActivity.KEY_SWATCH_ID, SELECTOR)
                .putExtra(FoilsListActivity.KEY_SWATCH_NAME, "Car Wrapper Starter Colours");
    }

    static FoilsListActivity open() throws InterruptedException {
        FoilsListActivity activity = Robolectric.buildActivity(FoilsListActivity.class, intent()).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // More than one child means the header plus at least one grid row; the first foil's
        // drawable shows its picture has arrived.
        MainThread.runUntil("the foils and their pictures", () -> list.getChildCount() > 1 && foil(activity, 1, 0).getDrawable() != null);
        Ui.settle();
        return activity;
    }

    /** The image of the n-th foil (0 or 1) of a grid row; row 0 is the header. */
    static ImageView foil(FoilsListActivity activity, int row, int n) {
        // getChildAt counts only the views laid out on screen, so the row number matches the child
        // index only while the list sits at its top.
        View rowView = ((ListView) activity.findViewById(R.id.list_view)).getChildAt(row);
        return rowView.findViewById(n == 0 ? R.id.image_view_1 : R.id.image_view_2);
    }

    /**
     * Five foils at two a row give 3 rows, from an adapter count of 4.
     */
    static int rows(FoilsListActivity activity) {
        // The list's count holds the header row as well
        return ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount() - 1;
    }

    /**
     * A loose test so shading still passes: for example, (200, 40, 40) counts as red while (200,
     * 100, 40) does not.
     */
    static boolean red(int colour) {
        return Color.red(colour) > 150 && Color.green(colour) < 80 && Color.blue(colour) < 80;
    }

    /**
     * Blue must be strong and more than twice the red, so (30, 60, 200) passes and (120, 60, 200)
     * fails.
     */
    static boolean blue(int colour) {
        return Color.blue(colour) > 100 && Color.blue(colour) > 2 * Color.red(colour);
    }

    static ImageButton slot(FoilsListActivity activity, int index) {
        // The panel's children are its slots in order, each an ImageButton.
        return (ImageButton) ((FoilsPanel) activity.findViewById(R.id.foils_panel)).getChildAt(index);
    }

    /** Whether a panel slot shows a foil's thumbnail rather than the empty slot's plus. */
    static boolean showsFoil(ImageButton slot) {
        return slot.getDrawable() instanceof BitmapDrawable;
    }

    /** Long-presses a foil of the grid and lets it fall on a slot of the panel. */
    static void dragToSlot(FoilsListActivity activity, ImageView foil, int index) throws InterruptedException {
        // The long press must be handled, or no drag begins.
        assertTrue(foil.performLongClick());
        ImageButton slot = slot(activity, index);
        // Only a drop is sent, carrying the target slot as its local state. The settle lets the
        // panel and Prefs update before the caller checks them.
        slot.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(slot).build());
        Ui.settle();
    }

    @Test
    public void gridShowsTwoFoilsARowInTheirOwnColours() throws Exception {
        FoilsListActivity activity = open();

        // Five foils, two a row: rows 1 and 2 are full and row 3 holds one.
        assertEquals(3, rows(activity));
        int white = Ui.colour(foil(activity, 1, 0));
        assertTrue(Color.red(white) > 230 && Color.green(white) > 230 && Color.blue(white) > 230);
        int black = Ui.colour(foil(activity, 1, 1));
        assertTrue(Color.red(black) < 60 && Color.green(black) < 60 && Color.blue(black) < 60);
        assertTrue(red(Ui.colour(foil(activity, 2, 0))));
        assertTrue(blue(Ui.colour(foil(activity, 2, 1))));
        // Five foils: the last row holds one
        assertEquals(0, Ui.colour(foil(activity, 3, 1)));
    }

    @Test
    public void anEmptyEntryOfTheColourFanDrawsNothing() {
        FoilsView fan = new FoilsView(RuntimeEnvironment.getApplication());
        fan.setFan(true);
        fan.setColors(new ArrayList<>(List.of(FoilsView.EMPTY_COLOR)));
        // A height spec of 0 means UNSPECIFIED with size 0, so the view chooses its own height.
        fan.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), 0);
        fan.layout(0, 0, 40, fan.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(40, fan.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        fan.draw(new Canvas(bitmap));

        // A point near the top middle must stay untouched by the empty entry.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 5));
    }

    @Test
    public void searchFindsFoilsByNameOrCode() throws Exception {
        FoilsListActivity activity = open();

        Ui.search(activity, "Racing");
        assertEquals(1, rows(activity));
        assertTrue(red(Ui.colour(foil(activity, 1, 0))));

        Ui.search(activity, "CW-104");
        assertEquals(1, rows(activity));
        assertTrue(blue(Ui.colour(foil(activity, 1, 0))));

        // Lower-case gloss still finds both gloss foils, which fit in a single row.
        Ui.search(activity, "gloss");
        assertEquals(1, rows(activity));

        Ui.search(activity, "");
        assertEquals(3, rows(activity));
    }

    @Test
    public void aSearchTypedWhileTheFoilsLoadSearchesThemOnceLoaded() throws Exception {
        FoilDao foils = App.get(RuntimeEnvironment.getApplication()).getDao().getFoilDao();
        // Reaches the DAO's private helper by reflection to get its writable database.
        SQLiteDatabase database = ReflectionHelpers.<SQLiteOpenHelper>getField(foils, "dbh").getWritableDatabase();
        FoilsListActivity activity;
        // The database held by this thread keeps the foils loading on theirs
        database.beginTransaction();
        try {
            // The search is typed while the loading thread waits on the open transaction.
            activity = Robolectric.buildActivity(FoilsListActivity.class, intent()).setup().get();
            Ui.search(activity, "Racing");
        } finally {
            // The transaction is never marked successful, so ending it writes nothing and only
            // frees the database.
            database.endTransaction();
        }
        MainThread.runUntil("the foils loaded", () -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        Ui.search(activity, "CW-104");

        assertEquals(1, rows(activity));
        // The CW-104 code matches Ocean Blue alone, so one row shows it.
        assertTrue(blue(Ui.colour(foil(activity, 1, 0))));
    }

    /**
     * A shorter screen gives the five foils room to scroll.
     */
    @Test
    @Config(qualifiers = "w320dp-h400dp-xhdpi")
    public void colourStripScrollsWithTheList() throws Exception {
        FoilsListActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);
        View strip = activity.findViewById(R.id.scroll_view);
        assertEquals(0, strip.getScrollY());

        list.smoothScrollToPosition(3);
        // Sixty frames let the smooth scroll run its course.
        Ui.frames(activity, 60);

        assertTrue(list.getFirstVisiblePosition() > 0);
        assertTrue(strip.getScrollY() > 0);
    }

    @Test
    public void tappingAFoilOpensTheViewerOnIt() throws Exception {
        FoilsListActivity activity = open();

        // Row 2's first foil is Racing Red.
        foil(activity, 2, 0).performClick();

        // The shadow records the started intent without running the activity, so the viewer is
        // opened from it by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleFoilActivity.class.getName(), started.getComponent().getClassName());
        SingleFoilActivity viewer = SingleFoilActivityTest.open(started);
        assertEquals("Racing Red", SingleFoilActivityTest.text(viewer, R.id.topTextView));
    }

    // A drag needs the window's surface, which only the legacy graphics mode stands in for
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void longPressDragsAFoilIntoAPanelSlotThatIsKept() throws Exception {
        FoilsListActivity activity = open();

        dragToSlot(activity, foil(activity, 2, 1), 2);
        assertTrue(showsFoil(slot(activity, 2)));
        // Slot 2 of five now holds BLUE, and the rest stay 0.
        assertEquals("0,0," + BLUE + ",0,0", App.get(activity).getPrefs().getSelectedFoils());

        // The next time the panel shows the foil in its slot, and tapping it opens the viewer on it
        FoilsListActivity again = open();
        assertTrue(showsFoil(slot(again, 2)));
        slot(again, 2).performClick();
        SingleFoilActivity viewer = SingleFoilActivityTest.open(shadowOf(again).getNextStartedActivity());
        assertEquals("Ocean Blue", SingleFoilActivityTest.text(viewer, R.id.topTextView));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aFoilIsInOnePanelSlotAtMostAndALongPressedSlotLetsItGo() throws Exception {
        FoilsListActivity activity = open();
        dragToSlot(activity, foil(activity, 2, 0), 0);

        // Dropping the same foil on slot 1 leaves it only in slot 0, with slot 1 empty.
        dragToSlot(activity, foil(activity, 2, 0), 1);
        assertEquals(RED + ",0,0,0,0", App.get(activity).getPrefs().getSelectedFoils());

        // Long-pressing the slot lifts its foil out, and it falls where it is dropped
        assertTrue(slot(activity, 0).performLongClick());
        // The lift clears the slot in Prefs straight away, before any drop.
        assertEquals("0,0,0,0,0", App.get(activity).getPrefs().getSelectedFoils());
        // This drop carries no local state, yet the lifted foil still lands in slot 3.
        slot(activity, 3).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        assertEquals("0,0,0," + RED + ",0", App.get(activity).getPrefs().getSelectedFoils());
        assertTrue(showsFoil(slot(activity, 3)));
        assertFalse(showsFoil(slot(activity, 0)));
    }
}
