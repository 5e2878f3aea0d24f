/*
 * Drives the account screens under Robolectric against TestApiServer. JUnit builds a new test
 * object, and with it a new server, for each test. Each test types into the real views, clicks
 * buttons given by string resources, and waits with MainThread.runUntil for the server's reply. It
 * then checks the views, toasts, saved preferences, session and the app's SQLite database. Child
 * screens are not launched by the system: the helpers take the intent the account screen fired and
 * build that activity from it.
 */
package com.meldenex.carwrapper.android;

import static com.meldenex.carwrapper.android.MainThread.runUntil;
import static com.meldenex.carwrapper.android.Screens.click;
import static com.meldenex.carwrapper.android.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meldenex.carwrapper.R;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * These must match the first account in the server's accounts list, because logIn sends them
     * and the password tests read that account back.
     */
    private static final String LOGIN = "wrapper@example.com";
    private static final String PASSWORD = "wrap1234";

    @Rule
    public TestApiServer api = new TestApiServer();

    /**
     * This is the same Application the activities run in, so its prefs, session and file manager
     * show what the screens saved.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void loggingInShowsTheLoginAndSavesTheAccountWithItsDistributors() throws Exception {
        AccountActivity activity = logIn(PASSWORD);

        // Login is asynchronous; the account layout becoming visible is the sign that the reply
        // was handled.
        runUntil("the reply", () -> activity.findViewById(R.id.layout_account).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_login).getVisibility());
        assertEquals(LOGIN, ((TextView) activity.findViewById(R.id.textView_login)).getText().toString());
        assertEquals("No premium account", ((TextView) activity.findViewById(R.id.textView_premiumUntil)).getText().toString());
        assertEquals(PASSWORD, app.getPrefs().getAccountData().password);
        // distributors reads the database file directly, so this proves the distributors from the
        // login reply were stored and not only shown.
        assertEquals(List.of("Wrap Supply Prague"), distributors());
    }

    @Test
    public void aWrongPasswordShowsTheServerErrorAndLogsNobodyIn() throws Exception {
        AccountActivity activity = logIn("wrong");

        // A refused login leaves the layouts unchanged, so the toast is the only signal to wait
        // for.
        runUntil("the reply", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertNull(app.getPrefs().getAccountData());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_login).getVisibility());
    }

    @Test
    public void loggingOutClearsTheAccount() throws Exception {
        AccountActivity activity = loggedIn();

        // Logout is synchronous: the assertions run right after the click, with no wait.
        click(activity, R.string.logoutButton);

        assertNull(app.getPrefs().getAccountData());
        assertFalse(app.getSessionManager().isUserLoggedIn());
        // Logging out also empties the distributor table that login filled.
        assertTrue(distributors().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_login).getVisibility());
    }

    @Test
    public void changingThePasswordSavesTheNewOneOnTheServerAndHere() throws Exception {
        PasswordChangeActivity activity = changePassword(PASSWORD);

        // The session's password changing is the sign the reply arrived; the server's stored
        // account must then hold the same value.
        runUntil("the reply", () -> "new-secret".equals(app.getSessionManager().getPassword()));
        assertEquals("new-secret", seededAccount().get("password").getAsString());
        // After a successful change the screen stays open, whereas a refused old password finishes
        // it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWrongOldPasswordIsRefused() throws Exception {
        PasswordChangeActivity activity = changePassword("not-the-password");

        runUntil("the reply", activity::isFinishing);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // After a refusal, the server copy and the session copy both keep the old password.
        assertEquals(PASSWORD, seededAccount().get("password").getAsString());
        assertEquals(PASSWORD, app.getSessionManager().getPassword());
    }

    @Test
    public void forgotPasswordSendsTheEmailAndShowsTheSuccessText() throws Exception {
        ForgotPasswordActivity activity = forgotPassword(LOGIN);

        runUntil("the reply", activity::isFinishing);
        assertEquals("The password was reset. Please wait for the e-mail.", ShadowToast.getTextOfLatestToast());
        // passwordResets records each request the server accepted, so its first entry holds the
        // address that was sent.
        assertEquals(LOGIN, api.server.list("passwordResets").get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void forgotPasswordWithAnEmptyFieldShowsAnErrorAndStays() throws Exception {
        ForgotPasswordActivity activity = forgotPassword("");

        runUntil("the reply", () -> ShadowToast.getLatestToast() != null);
        // An empty address gets the generic server error, the screen stays open, and no reset is
        // recorded.
        assertEquals(app.getString(R.string.HUDServerError), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, api.server.list("passwordResets").size());
    }

    /**
     * Returns without waiting, so each caller chooses which outcome to wait for.
     */
    private AccountActivity logIn(String password) {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(activity, R.id.editText_email, LOGIN);
        type(activity, R.id.editText_password, password);
        click(activity, R.string.loginButton);
        return activity;
    }

    private AccountActivity loggedIn() throws Exception {
        AccountActivity activity = logIn(PASSWORD);
        runUntil("the reply", () -> activity.findViewById(R.id.layout_account).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Opens the password change from the account screen, as the user does, and sends it. */
    private PasswordChangeActivity changePassword(String oldPassword) throws Exception {
        // Logs in and waits first, because the password change button is on the logged-in account
        // layout.
        AccountActivity account = loggedIn();
        click(account, R.string.changePasswordButton);
        // The click only records a start request. The activity is built here from that intent, and
        // next also checks that the right screen was requested.
        PasswordChangeActivity activity = Robolectric.buildActivity(PasswordChangeActivity.class, next(account, PasswordChangeActivity.class)).setup().get();
        type(activity, R.id.editText_oldPass, oldPassword);
        type(activity, R.id.editText_newPass, "new-secret");
        click(activity, R.string.sendButton);
        return activity;
    }

    private ForgotPasswordActivity forgotPassword(String email) {
        // No login is done here: the forgot-password button is reached from the logged-out screen.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(account, R.string.forgotPasswordButton);
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class, next(account, ForgotPasswordActivity.class)).setup().get();
        type(activity, R.id.editText_email, email);
        click(activity, R.string.sendButton);
        return activity;
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one intent. The
     * test fails when the requested screen is not the expected class.
     */
    private static Intent next(AccountActivity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private JsonObject seededAccount() {
        // Reads the first account from the server's live list, so it reflects any changes the app
        // made.
        return api.server.list("accounts").get(0).getAsJsonObject();
    }

    private List<String> distributors() {
        List<String> names = new ArrayList<>();
        // Opens the app's database read-only by its path, separately from the app's own
        // connection. Try-with-resources closes the cursor and the database, so each call leaves
        // nothing open.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFileManager().getDatabase().getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT name FROM distributor", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
