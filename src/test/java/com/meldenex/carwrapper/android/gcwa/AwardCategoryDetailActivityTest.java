/*
 * Robolectric tests of an award category's detail screen, opened with the category's JSON in its
 * intent. Without a purchase the button shows the billing price, and a tap that ends without
 * paying leaves the screen as it was. When the SKU is already owned, the button reads Enter and
 * opens the registration page built from the stored token and the SKU.
 */
package com.meldenex.carwrapper.android.gcwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.MainThread;
import com.meldenex.carwrapper.android.TestPurchases;
import com.meldenex.common.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AwardCategoryDetailActivityTest {

    /** A category as the server sends it (stubs/server-data/seed.json) */
    private static final String CATEGORY = "{\"id\":2,\"name\":\"Best printed wrap\",\"description\":\"A wrap with a printed design.\",\"sku\":\"com.meldenex.carwrapper.gcwa2021.category2\",\"isPackage\":false}";

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void buyingWithoutPayingEndsWithoutAPurchase() throws Exception {
        AwardCategoryDetailActivity activity = open();
        Button buy = activity.findViewById(R.id.button_buy);
        // Waits for the billing price to reach the button before tapping it.
        MainThread.runUntil("priced", () -> buy.getText().toString().equals("Buy for " + BillingClient.PRICE));

        buy.performClick();
        // Runs what the tap posted. The purchase flow ends without a purchase, so the price stays
        // and no activity is started.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Buy for " + BillingClient.PRICE, buy.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBoughtCategoryOpensItsRegistrationPage() throws Exception {
        // The registration address is made from this token and the SKU, as the assertion on the
        // page's URL below shows; both are in place before the activity is built.
        app.getPrefs().setGCWAUserAccessToken("Gcwa7Token2021");
        TestPurchases.add(app, BillingClient.SkuType.INAPP, "com.meldenex.carwrapper.gcwa2021.category2");
        AwardCategoryDetailActivity activity = open();
        Button buy = activity.findViewById(R.id.button_buy);
        // An owned SKU turns the button's text from the price to Enter.
        MainThread.runUntil("bought", () -> buy.getText().toString().equals("Enter"));

        buy.performClick();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(GCWAWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://app-admin.vendor.example/app/registration/Gcwa7Token2021/com.meldenex.carwrapper.gcwa2021.category2", page.getStringExtra(WebActivity.EXTRA_URL));
    }

    private AwardCategoryDetailActivity open() {
        // The category travels as its JSON string under EXTRA_CATEGORY.
        Intent intent = new Intent(app, AwardCategoryDetailActivity.class).putExtra(AwardCategoryDetailActivity.EXTRA_CATEGORY, CATEGORY);
        return Robolectric.buildActivity(AwardCategoryDetailActivity.class, intent).setup().get();
    }
}
