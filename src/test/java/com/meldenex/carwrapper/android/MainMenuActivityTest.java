/*
 * Tests MainMenuActivity. Every button starts its screen and finishes the menu, and a pro user's
 * customisation hides items. Settings sit behind a four-digit PIN that a pro user sets, then
 * enters, or clears with the account password. Each test writes the shared Prefs before it builds
 * a fresh menu. enter, assertRefused and assertOpensSettings drive the PIN dialogs and read the
 * toast, the dialog and the next started activity.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.gcwa.GCWAWebActivity;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.model.AccountData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * The app's own Prefs, written before each menu is built so that the menu reads them when it
     * is created.
     */
    private final Prefs prefs = App.get(RuntimeEnvironment.getApplication()).getPrefs();

    @Test
    public void eachButtonOpensItsScreen() {
        // Parallel arrays: button i must start screen i.
        int[] buttons = {R.id.button_account, R.id.button_cars, R.id.button_colors, R.id.button_shops, R.id.button_getListed,
                R.id.button_news, R.id.button_calendar, R.id.button_joinAwards, R.id.button_unlockPro, R.id.button_settings};
        Class<?>[] screens = {AccountActivity.class, CarsActivity.class, MaterialsActivity.class, MapActivity.class, GetListedActivity.class,
                NewsActivity.class, CalendarActivity.class, GCWAWebActivity.class, BecomeProActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new menu each time, since every click finishes the menu it was made on.
            MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void aProUserDoesNotSeeTheItemsHiddenInCustomisation() {
        logInAsPro();
        // MyCarWrapper hides the account button, and GetListed the get-listed one.
        prefs.setCustomSettingsItem(MainMenuActivity.CWRMenuItem.MyCarWrapper, false);
        prefs.setCustomSettingsItem(MainMenuActivity.CWRMenuItem.GetListed, false);

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        // The hidden items differ: account is GONE and takes no space, while get listed is
        // INVISIBLE and keeps its place.
        assertEquals(View.GONE, menu.findViewById(R.id.button_account).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_shops).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.button_getListed).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_news).getVisibility());
        // A pro user has no "become pro"
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.button_unlockPro).getVisibility());
    }

    @Test
    public void hiddenItemsShowForAUserWhoIsNotPro() {
        prefs.setCustomSettingsItem(MainMenuActivity.CWRMenuItem.Map, false);

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        // Without pro the customisation is ignored: the map item switched off still shows, and so
        // does unlock pro.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_shops).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.button_unlockPro).getVisibility());
    }

    @Test
    public void aProUserSetsAPinOfFourDigitsTwiceAndThenNeedsItForSettings() {
        logInAsPro();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        // No PIN is stored yet, so a pro user's settings button asks for a new one.
        menu.findViewById(R.id.button_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog newPin = ShadowAlertDialog.getLatestAlertDialog();
        // The menu stays for its PIN dialog
        assertFalse(menu.isFinishing());
        // A PIN that is too short and one that is too long both get pinLong; only four digits
        // pass.
        assertRefused(menu, newPin, R.string.pinLong, "123", "123");
        assertRefused(menu, newPin, R.string.pinLong, "12345", "12345");
        // Four digits that differ between the two fields get pinNotMatch.
        assertRefused(menu, newPin, R.string.pinNotMatch, "1234", "1243");
        enter(newPin, "1234", "1234");
        assertEquals("1234", prefs.getSettingsPin());
        // The dialog may close by itself after the good PIN; assertOpensSettings presses again
        // only if it stays open.
        assertOpensSettings(menu, newPin);

        // With a PIN stored, settings now asks for it in a one-field dialog.
        menu.findViewById(R.id.button_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertRefused(menu, pin, R.string.pinLong, "12");
        // A four-digit PIN that is not the stored one gets pinNotValid.
        assertRefused(menu, pin, R.string.pinNotValid, "4321");
        enter(pin, "1234");
        assertOpensSettings(menu, pin);
    }

    @Test
    public void theAccountPasswordClearsAForgottenPin() {
        logInAsPro();
        prefs.setSettingsPin("1234");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.button_settings).performClick();

        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button leads to the forgotten-PIN dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog forgotten = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = forgotten.findViewById(R.id.forgotten_pin_edit_text);
        // No texts are given, so enter presses the button with the password field empty.
        assertRefused(menu, forgotten, R.string.pls_insert_password);
        password.setText("wrong");
        assertRefused(menu, forgotten, R.string.incorrect_password);
        assertEquals("1234", prefs.getSettingsPin());
        // The password that logInAsPro stored.
        password.setText("wrap1234");
        assertOpensSettings(menu, forgotten);
        // Success clears the PIN to the empty string.
        assertEquals("", prefs.getSettingsPin());
    }

    private void logInAsPro() {
        AccountData account = new AccountData();
        account.login = "wrapper@example.com";
        account.password = "wrap1234";
        prefs.setAccountData(account);
        prefs.setIsPro(true);
    }

    /** Types into the dialog's fields, in their order, and presses its positive button. */
    private static void enter(AlertDialog dialog, String... texts) {
        // One text means the single enter-PIN field; otherwise the new and repeat fields are used.
        // With no texts, nothing is typed.
        int[] fields = texts.length == 1 ? new int[]{R.id.pin_edit_text} : new int[]{R.id.new_pin_edit_text, R.id.repeat_pin_edit_text};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void assertRefused(MainMenuActivity menu, AlertDialog dialog, int message, String... texts) {
        enter(dialog, texts);
        // A refusal shows its message as a toast, keeps the dialog up and starts nothing.
        assertEquals(menu.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
    }

    private static void assertOpensSettings(MainMenuActivity menu, AlertDialog dialog) {
        // Pressed only when the dialog stayed open.
        if (dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertFalse(dialog.isShowing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
