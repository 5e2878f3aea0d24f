/*
 * Robolectric tests of the awards web screen, which loads the EXTRA_URL address and watches
 * navigations through its WebViewClient. The client takes over only a navigation to the token page
 * on the expected host, over https, and stores the token from it. On a first login the screen also
 * starts the category list, finishes, and posts the account's login as the user's email to the
 * test server; a user who already had a token stays on the page. Other tests check the toolbar's
 * contrast and the type the file chooser asks for.
 */
package com.meldenex.carwrapper.android.gcwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.MainThread;
import com.meldenex.carwrapper.android.Ui;
import com.meldenex.common.WebActivity;
import com.meldenex.common.model.AccountData;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class GCWAWebActivityTest {

    /** The page the main menu opens for a user without a token. */
    private static final String LOGIN_URL = "https://app-admin.example/app/company/";
    /** The token that the admin site gave the seeded user (stubs/server-data/seed.json). */
    private static final String TOKEN = "Gcwa7Token2021";
    /**
     * The one form that is recognised: https, the token host, the company token path, and the
     * token as the last segment.
     */
    private static final String TOKEN_URL = "https://app-admin.vendor.example/app/company/token/" + TOKEN;

    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void loggingInStoresTheTokenSendsTheEmailAndListsTheCategories() throws Exception {
        // An account with a login is stored first, so the screen has an email to send.
        AccountData account = new AccountData();
        account.login = "jane@wraps.example";
        app.getPrefs().setAccountData(account);
        GCWAWebActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView_content);
        // The screen first loads the given address unchanged.
        assertEquals(LOGIN_URL, shadowOf(webView).getLastLoadedUrl());

        // True means the WebViewClient took over the navigation and the WebView does not load it.
        assertTrue(navigate(webView, TOKEN_URL));

        assertEquals(TOKEN, app.getPrefs().getGCWAUserAccessToken());
        assertEquals(AwardsCategoryListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A user who had no token before is sent on to the list, and the web screen finishes.
        assertTrue(activity.isFinishing());
        // The email arrives after the screen has finished, so the test waits until the seeded
        // user's email on the server is no longer JSON null.
        MainThread.runUntil("user/set", () -> !api.server.list("users").get(0).getAsJsonObject().get("email").isJsonNull());
        assertEquals("jane@wraps.example", api.server.list("users").get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void onlyTheTokenHostsHttpsTokenPathGivesAToken() {
        WebView webView = open().findViewById(R.id.webView_content);

        // Each address differs from the token address in one part: another host, plain http, a
        // token with a dash, an extra segment after the token, or no token segment in the path.
        // None of them is taken over.
        assertFalse(navigate(webView, "https://app-admin.example/app/company/token/" + TOKEN));
        assertFalse(navigate(webView, "http://app-admin.vendor.example/app/company/token/" + TOKEN));
        assertFalse(navigate(webView, "https://app-admin.vendor.example/app/company/token/Gcwa-7"));
        assertFalse(navigate(webView, TOKEN_URL + "/edit"));
        assertFalse(navigate(webView, "https://app-admin.vendor.example/app/company/" + TOKEN));
        // None of the refused addresses stored a token.
        assertNull(app.getPrefs().getGCWAUserAccessToken());
    }

    @Test
    public void aLoggedInUsersNewTokenReplacesTheOldOneAndThePageStays() {
        // The stored token makes this a logged-in user.
        app.getPrefs().setGCWAUserAccessToken("OldToken1");
        GCWAWebActivity activity = open();

        assertTrue(navigate(activity.findViewById(R.id.webView_content), TOKEN_URL));

        assertEquals(TOKEN, app.getPrefs().getGCWAUserAccessToken());
        // The new token replaces the old one, but the screen neither finishes nor starts the list.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUpArrowAndTitleShowLightOnTheBlackToolbar() {
        // A title is given so the toolbar has a title to draw next to the up arrow.
        Intent intent = new Intent(app, GCWAWebActivity.class).putExtra(WebActivity.EXTRA_URL, LOGIN_URL).putExtra(WebActivity.EXTRA_TITLE, "Awards");
        GCWAWebActivity activity = Robolectric.buildActivity(GCWAWebActivity.class, intent).setup().get();

        // The toolbar is drawn over white; its arrow and title must still be clearly lighter than
        // the toolbar behind them.
        assertTrue(Ui.showsLight(activity.findViewById(R.id.toolBar), Color.WHITE));
    }

    @Test
    public void aFileInputWithoutAnAcceptTypeLetsTheUserPickAnyFile() {
        GCWAWebActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView_content);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            // The accept types hold one empty string, as for a file input that has no accept
            // attribute.
            @Override public String[] getAcceptTypes() { return new String[]{""}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        // True means the screen handles the chooser itself. The callback does nothing, since only
        // the started picker is checked.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, params));

        // The picker's own intent is read from EXTRA_INTENT of the intent the screen started.
        Intent picker = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // An empty accept type becomes the any-type pattern, so every file can be picked.
        assertEquals("*/*", picker.getType());
    }

    private GCWAWebActivity open() {
        // Opens on the login address, with no title extra.
        Intent intent = new Intent(app, GCWAWebActivity.class).putExtra(WebActivity.EXTRA_URL, LOGIN_URL);
        return Robolectric.buildActivity(GCWAWebActivity.class, intent).setup().get();
    }

    /** The page's WebViewClient told of a navigation: true when it keeps the WebView from it. */
    private static boolean navigate(WebView webView, String url) {
        // Calls the String overload of shouldOverrideUrlLoading directly on the WebViewClient that
        // the WebView holds, as a page navigation would.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
