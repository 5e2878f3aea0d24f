/*
 * Robolectric tests of the awards category grid, run against a TestApiServer rule that is seeded
 * with four SKUs. Before each test a GCWA token is stored, so the user counts as logged in. open
 * then waits until four cells are bound and the first is priced. The tests check the order and the
 * place labels, that a cell opens the detail screen with its category JSON, and that an owned
 * category is posted and acknowledged and then shows its name in place of SKU and price.
 */
package com.meldenex.carwrapper.android.gcwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.MainThread;
import com.meldenex.carwrapper.android.TestPurchases;
import com.meldenex.server.TestApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AwardsCategoryListActivityTest {

    /** The seeded categories' SKUs (stubs/server-data/seed.json) */
    private static final String SKU_PACKAGE_9 = "com.meldenex.carwrapper.gcwa2021.package9";
    private static final String SKU_PACKAGE_12 = "com.meldenex.carwrapper.gcwa2021.package12";
    private static final String SKU_CATEGORY_2 = "com.meldenex.carwrapper.gcwa2021.category2";
    private static final String SKU_CATEGORY_5 = "com.meldenex.carwrapper.gcwa2021.category5";

    /**
     * A fresh test server for each test. Its recorded subscriptions are what the purchase test
     * reads.
     */
    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void logIn() {
        // Every test opens the list as a user who holds this token.
        app.getPrefs().setGCWAUserAccessToken("Gcwa7Token2021");
    }

    @Test
    public void showsTheServersCategoriesWithPricesAndOpensOne() throws Exception {
        AwardsCategoryListActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.recyclerView_categories);

        // All four seeded cells are laid out. Nothing has scrolled, so a child's index equals its
        // adapter position.
        assertEquals(4, grid.getChildCount());
        // A cell that is not bought reads its SKU, a newline, then the billing price.
        assertEquals(SKU_CATEGORY_2 + "\n" + BillingClient.PRICE, title(grid, 2));

        grid.getChildAt(2).performClick();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AwardCategoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the whole category as JSON. Its name field shows that the third
        // cell is category 2.
        assertTrue(detail.getStringExtra(AwardCategoryDetailActivity.EXTRA_CATEGORY).contains("\"name\":\"Best printed wrap\""));
    }

    @Test
    public void packagesComeFirstThenCategoriesEachByIdNumberedByPlace() throws Exception {
        RecyclerView grid = open().findViewById(R.id.recyclerView_categories);

        // Packages come first, then categories, each group by ascending id: package 9 before 12,
        // and category 2 before 5.
        String[] skus = {SKU_PACKAGE_9, SKU_PACKAGE_12, SKU_CATEGORY_2, SKU_CATEGORY_5};
        // The package's place reads All in, and the categories count 1, 2, 3 by their place in the
        // grid, not by their ids.
        String[] places = {"All in", "1", "2", "3"};
        for (int i = 0; i < skus.length; i++) {
            assertEquals(skus[i] + "\n" + BillingClient.PRICE, title(grid, i));
            assertEquals(places[i], ((TextView) grid.getChildAt(i).findViewById(R.id.textView_id)).getText().toString());
        }
    }

    @Test
    public void aBoughtCategoryIsPostedToTheServerAcknowledgedAndShowsItsName() throws Exception {
        // The purchase is recorded before the activity opens, so it is already there when the list
        // is launched.
        String purchaseJson = TestPurchases.add(app, BillingClient.SkuType.INAPP, SKU_CATEGORY_2);
        // Another product's subscription makes nothing bought here
        TestPurchases.add(app, BillingClient.SkuType.SUBS, "com.meldenex.carwrapper.get_listed.year");

        RecyclerView grid = open().findViewById(R.id.recyclerView_categories);

        // Returns once the server holds exactly one subscription with this SKU and payload, and
        // billing reports the purchase acknowledged.
        TestPurchases.assertPostedAndAcknowledged(api.server, app, BillingClient.SkuType.INAPP, SKU_CATEGORY_2, purchaseJson);
        // The owned cell shows only the category name, while the package cell still shows SKU and
        // price.
        assertEquals("Best printed wrap", title(grid, 2));
        assertEquals(SKU_PACKAGE_9 + "\n" + BillingClient.PRICE, title(grid, 0));
    }

    /** Opens the list and waits for the categories and their prices. */
    private AwardsCategoryListActivity open() throws InterruptedException {
        AwardsCategoryListActivity activity = Robolectric.buildActivity(AwardsCategoryListActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView_categories);
        // Waits for a price on the first cell as well as for the four cells.
        MainThread.runUntil("categories priced", () -> grid.getChildCount() == 4 && title(grid, 0).endsWith(BillingClient.PRICE));
        return activity;
    }

    /**
     * Reads a cell's title by child index, which matches the adapter position only while the grid
     * is unscrolled.
     */
    private static String title(RecyclerView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.textView_title)).getText().toString();
    }
}
