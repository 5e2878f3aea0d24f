/*
 * Robolectric tests of the settings screen, which drive its list by row label. They pick items
 * from the dialogs that rows open, follow the rows that start other activities, and go through the
 * PIN dialog that a pro user gets. Each test reads back both the stored Prefs and the texts the
 * list adapter renders. The private helpers find a row by building every adapter view and reading
 * its name_text, so a row is addressed by its shown label and not by a fixed position.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.utils.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The app's Prefs. Tests write it before building the activity, so the screen sees those
     * values when it sets up, and read it afterwards to see what a pick stored.
     */
    private final Prefs prefs = App.get(RuntimeEnvironment.getApplication()).getPrefs();

    @Test
    public void languagesAndUnitsArePickedKeptAndListed() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        pick(settings, "App language", "Deutsch");
        pick(settings, "Content language", "Italiano");
        pick(settings, "Units", "Imperial");

        // The dialogs show names but the prefs keep codes: picking Deutsch stores de and Italiano
        // stores it.
        assertEquals("de", prefs.getAppLanguage());
        assertEquals("it", prefs.getContentLanguage());
        assertEquals(Units.IMPERIAL, prefs.getUnits());
        // The rows' value texts show the language codes as stored, but the units by their name.
        assertEquals("de", value(settings, "App language"));
        assertEquals("it", value(settings, "Content language"));
        assertEquals("Imperial", value(settings, "Units"));
    }

    @Test
    public void aboutPrivacyTermsPushMessagesAndFeedbackOpen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A user who is not pro has no logo, customisation or PIN
        assertEquals(8, names(settings).size());

        // Each click starts one activity. getNextStartedActivity takes it off the shadow's queue,
        // so every assertion reads the activity that was just started.
        click(settings, "About");
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "Privacy policy");
        // The legal rows start an ACTION_VIEW intent with the page's address as data, not an
        // activity of the app.
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.vendor.example/privacy-policy", privacy.getDataString());
        click(settings, "Terms of service");
        assertEquals("http://www.vendor.example/terms-of-service", shadowOf(settings).getNextStartedActivity().getDataString());
        // This row's label comes from a string resource rather than a literal, so the test follows
        // whatever that resource says.
        click(settings, settings.getString(R.string.pushMessages_messages));
        assertEquals(PushMessagesSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "Send feedback");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProUserSetsTheLogoCustomisesAndChangesThePin() {
        // Pro status, a PIN and a hidden feedback row are all set before the activity is built.
        prefs.setIsPro(true);
        prefs.setSettingsPin("1234");
        prefs.setCustomSettingsItem(MainMenuActivity.CWRMenuItem.SendFeedback, false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Setting the custom item to false removes the feedback row from the list.
        assertFalse(names(settings).contains("Send feedback"));

        click(settings, "Logo");
        // The Logo row opens a list dialog whose first item is the pickLogo text.
        assertEquals(settings.getString(R.string.pickLogo), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        click(settings, "Customise");
        assertEquals(CustomizeSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(settings, "Change PIN");
        // Runs the main looper's pending work before reading the latest dialog, so the dialog
        // fetched is the one this click opened.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        // The same dialog is reused for every attempt. Each refused attempt shows its own toast: a
        // three-digit new PIN gives pinLong, a wrong old PIN gives pinNotValid, and a mismatched
        // repeat gives pinNotMatch.
        changePin(change, "1234", "123", "123");
        assertEquals(settings.getString(R.string.pinLong), ShadowToast.getTextOfLatestToast());
        changePin(change, "4321", "5678", "5678");
        assertEquals(settings.getString(R.string.pinNotValid), ShadowToast.getTextOfLatestToast());
        changePin(change, "1234", "5678", "5687");
        assertEquals(settings.getString(R.string.pinNotMatch), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts changed the stored PIN, and the dialog stays up for another
        // try.
        assertEquals("1234", prefs.getSettingsPin());
        assertTrue(change.isShowing());
        // Only the right old PIN with two equal new ones stores the new PIN and closes the dialog.
        changePin(change, "1234", "5678", "5678");
        assertEquals(settings.getString(R.string.pinWasChanged), ShadowToast.getTextOfLatestToast());
        assertEquals("5678", prefs.getSettingsPin());
        assertFalse(change.isShowing());
    }

    /**
     * Fills the dialog's three PIN fields and presses its positive button. Whether the dialog
     * closes is left to the dialog's own handling.
     */
    private static void changePin(AlertDialog dialog, String oldPin, String newPin, String repeated) {
        ((EditText) dialog.findViewById(R.id.old_pin_edit_text)).setText(oldPin);
        ((EditText) dialog.findViewById(R.id.new_pin_edit_text)).setText(newPin);
        ((EditText) dialog.findViewById(R.id.repeat_pin_edit_text)).setText(repeated);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the row and picks the item in the list that it opens. */
    private static void pick(SettingsActivity settings, String row, String item) {
        click(settings, row);
        // The dialog that the row click just opened is the latest one the shadow has seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by toString, so the adapter's items must render as the names shown
            // to the user.
            if (item.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // Fails with the row and item named, rather than leaving the preference unchanged without
        // notice.
        throw new AssertionError("No " + item + " under " + row);
    }

    /**
     * Clicks a row by its label: it finds the label's position among the rendered names, then
     * calls performItemClick with a freshly built view for that position, which reaches the list's
     * item click listener.
     */
    private static void click(SettingsActivity settings, String row) {
        ListView list = settings.findViewById(R.id.settings_list);
        int position = names(settings).indexOf(row);
        // A missing label gives indexOf -1, and the test stops here before any click.
        assertTrue("no row " + row, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Returns the value_text of the row with this label, as the adapter renders it.
     */
    private static String value(SettingsActivity settings, String row) {
        ListView list = settings.findViewById(R.id.settings_list);
        return ((TextView) list.getAdapter().getView(names(settings).indexOf(row), null, list).findViewById(R.id.value_text)).getText().toString();
    }

    /**
     * Builds every row view from the adapter with no recycled view and reads its name_text. The
     * result holds the labels in adapter order, so an index into it is also the list position.
     */
    private static List<String> names(SettingsActivity settings) {
        ListView list = settings.findViewById(R.id.settings_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_text)).getText().toString());
        }
        return names;
    }
}
