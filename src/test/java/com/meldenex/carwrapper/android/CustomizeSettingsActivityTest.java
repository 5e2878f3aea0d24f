/*
 * Robolectric test of the customisation screen. Unticking each checkbox row stores false in Prefs
 * under the matching CWRMenuItem, and a reopened screen shows the stored choice. The reset button
 * then ticks every item again and makes every selector in the database visible, including one
 * saved without being downloaded.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.MainMenuActivity.CWRMenuItem;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.model.SelectorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CustomizeSettingsActivityTest {

    /** The rows with a checkbox, in the list's order (the car brands and selectors rows sit at 7 and 8). */
    private static final CWRMenuItem[] CHECKED_ITEMS = {CWRMenuItem.MyCarWrapper, CWRMenuItem.Cars, CWRMenuItem.Materials,
            CWRMenuItem.Map, CWRMenuItem.GetListed, CWRMenuItem.News, CWRMenuItem.Calculator};

    private final Prefs prefs = App.get(RuntimeEnvironment.getApplication()).getPrefs();

    @Test
    public void eachItemsCheckboxIsKeptAndResetAllTicksEverything() {
        CustomizeSettingsActivity activity = Robolectric.buildActivity(CustomizeSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.settings_customization_list);

        // Relies on CHECKED_ITEMS matching the list's order for positions 0 to 6. Each row starts
        // ticked, and one click stores false for that item.
        for (int i = 0; i < CHECKED_ITEMS.length; i++) {
            assertTrue(checkBox(list, i).isChecked());
            click(list, i);
            assertFalse(prefs.getCustomSettingsItem(CHECKED_ITEMS[i]));
        }
        // Position 9 comes after the brands and selectors rows, and is checked as the SendFeedback
        // item.
        click(list, 9);
        assertFalse(prefs.getCustomSettingsItem(CWRMenuItem.SendFeedback));
        // Kept for the next time the screen opens
        activity = Robolectric.buildActivity(CustomizeSettingsActivity.class).setup().get();
        list = activity.findViewById(R.id.settings_customization_list);
        // Position 3 is the Map row, unticked in the loop and read back from Prefs by the new
        // screen.
        assertFalse(checkBox(list, 3).isChecked());

        SelectorData notDownloaded = new SelectorData();
        notDownloaded.id = 42;
        notDownloaded.brandName = "Wrap Films";
        notDownloaded.defaultLanguage = "en";
        App.get(activity).getDao().getSelectorDao().saveSelector(notDownloaded);
        activity.findViewById(R.id.resetAll).performClick();

        // Every selector of the store shows again
        assertEquals(Set.of(Consts.DEFAULT_SELECTORS[0], 42L), prefs.getVisibleSelectors().items);

        // Covers every enum value, not just the rows with a checkbox; the item's name labels a
        // failing assertion.
        for (CWRMenuItem item : CWRMenuItem.values()) {
            assertTrue(item.name(), prefs.getCustomSettingsItem(item));
        }
        assertTrue(checkBox(list, 3).isChecked());
    }

    /**
     * A fresh row view is inflated for the click, and the position doubles as the row id.
     */
    private static void click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    /**
     * Passing no recycled view makes the adapter build the row anew, so the box reflects the
     * stored state at the moment of the call.
     */
    private static CheckBox checkBox(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.value_check_box);
    }
}
