/*
 * Robolectric test of the selectors customisation screen. Unticking the bundled starter selector
 * leaves only the other saved selector in the visible set, and a pro user's store then lists only
 * that selector.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.meldenex.carwrapper.R;
import com.meldenex.common.model.SelectorData;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CustomizeSettingsSelectorsActivityTest {

    private final App app = App.get(RuntimeEnvironment.getApplication());

    @Rule
    public TestApiServer api = new TestApiServer();

    @Test
    public void untickingASelectorHidesItInTheStoreForAProUser() throws Exception {
        SelectorData matte = new SelectorData();
        matte.id = 42;
        matte.brandName = "Wrap Films";
        matte.selectorSeries = "Matte";
        matte.defaultLanguage = "en";
        app.getDao().getSelectorDao().saveSelector(matte);
        // Null items means no visible set has been stored before the screen runs.
        assertNull(app.getPrefs().getVisibleSelectors().items);

        ActivityController<CustomizeSettingsSelectorsActivity> controller = Robolectric.buildActivity(CustomizeSettingsSelectorsActivity.class).setup();
        // Runs the tasks posted to the main looper so the list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.settings_customization_list);
        // The two rows are the bundled selector and the one just saved.
        assertEquals(2, list.getAdapter().getCount());
        // Row order isn't fixed, so the starter row is found by comparing its item id with the
        // bundled selector's id.
        int starter = list.getItemIdAtPosition(0) == Consts.DEFAULT_SELECTORS[0] ? 0 : 1;
        shadowOf(list).performItemClick(starter);
        assertFalse(((CheckBox) list.getChildAt(starter).findViewById(R.id.value_check_box)).isChecked());
        // The stored set is read only after the screen has been paused, stopped and destroyed.
        controller.pause().stop().destroy();

        assertEquals(Set.of(42L), app.getPrefs().getVisibleSelectors().items);

        // The store is opened as a pro user, whose list is expected to follow the visible set.
        app.getPrefs().setIsPro(true);
        MaterialsActivity store = Robolectric.buildActivity(MaterialsActivity.class).setup().get();
        // Waits until the store has inflated its list and filled it with at least one row.
        MainThread.runUntil("the store's list", () -> store.findViewById(R.id.list_view) != null
                && ((ListView) store.findViewById(R.id.list_view)).getCount() > 0);
        ListView storeList = store.findViewById(R.id.list_view);
        List<Long> shown = new ArrayList<>();
        for (int i = 0; i < storeList.getCount(); i++) {
            shown.add(((SelectorData) storeList.getItemAtPosition(i)).id);
        }
        assertEquals(List.of(42L), shown);
    }
}
