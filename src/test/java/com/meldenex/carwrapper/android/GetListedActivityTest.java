/*
 * Drives GetListedActivity under Robolectric against the TestApiServer rule and the app's shared
 * prefs and purchases. Each test builds the activity through setup(), so the billing queries run
 * before any assertion. The held-subscription test seeds a token and a purchase first. Where the
 * edit button leads depends on whether a token is stored.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.gcwa.GCWAWebActivity;
import com.meldenex.common.WebActivity;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetListedActivityTest {

    private static final String SKU_GET_LISTED = "com.meldenex.carwrapper.get_listed.year";
    private static final String COMPANY_PAGE = "https://app-admin.sample-company.example/app/company/";

    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void showsTheYearlySubscriptionsPriceOnItsBuyButton() throws Exception {
        Button buy = Robolectric.buildActivity(GetListedActivity.class).setup().get().findViewById(R.id.button_buyPremium);

        // The price arrives from billing asynchronously, so the main thread is run until the label
        // matches rather than read at once.
        MainThread.runUntil("priced", () -> buy.getText().toString().equals("Buy for " + BillingClient.PRICE));
        assertEquals(View.VISIBLE, buy.getVisibility());
    }

    @Test
    public void aHeldSubscriptionIsPostedAcknowledgedAndOpensTheCompanysPage() throws Exception {
        app.getPrefs().setGCWAUserAccessToken("Gcwa7Token2021");
        // Added before the activity is built, so the purchase query made during setup finds it;
        // the returned JSON is what the server must receive.
        String purchaseJson = TestPurchases.add(app, BillingClient.SkuType.SUBS, SKU_GET_LISTED);
        GetListedActivity activity = Robolectric.buildActivity(GetListedActivity.class).setup().get();

        TestPurchases.assertPostedAndAcknowledged(api.server, app, BillingClient.SkuType.SUBS, SKU_GET_LISTED, purchaseJson);
        // Once the subscription is held there is nothing to buy, so the button is taken out of the
        // layout.
        assertEquals(View.GONE, activity.findViewById(R.id.button_buyPremium).getVisibility());

        activity.findViewById(R.id.button_edit).performClick();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(GCWAWebActivity.class.getName(), page.getComponent().getClassName());
        // With the token saved above, the page is the company base, then the token, then the fixed
        // suffix gps,photos.
        assertEquals(COMPANY_PAGE + "Gcwa7Token2021/gps,photos", page.getStringExtra(WebActivity.EXTRA_URL));
    }

    @Test
    public void withoutATokenEditOpensTheLoginPage() {
        GetListedActivity activity = Robolectric.buildActivity(GetListedActivity.class).setup().get();

        activity.findViewById(R.id.button_edit).performClick();

        assertEquals(COMPANY_PAGE, shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.EXTRA_URL));
    }
}
