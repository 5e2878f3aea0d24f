/*
 * Shows one award category, passed in as JSON in the launching intent, and lets the user either
 * buy its in-app product or, once it is owned, open its registration page in the web screen.
 * Billing is connected for this one category's SKU. Loaded SKU details start a purchase reload,
 * and each billing callback redraws the texts and the buy button. A click reads the same owned and
 * price state again to choose between opening the page and starting the billing flow.
 */
package com.meldenex.carwrapper.android.gcwa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.common.WebActivity;
import com.meldenex.common.helpers.InAppBilling;
import com.meldenex.common.model.v2.AwardsCategory;

import java.util.Arrays;
import java.util.Map;

public class AwardCategoryDetailActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent key for the category serialized with Gson; the list screen fills it with the JSON of
     * the tapped category.
     */
    public static final String EXTRA_CATEGORY = "com.meldenex.carwrapper.android.gcwa.AwardCategoryDetailActivity.EXTRA_CATEGORY";

    private TextView textView_id, textView_name, textView_description;
    private Button button_buy;
    private InAppBilling inAppBilling;
    private AwardsCategory category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award_category_detail);

        // Without the extra the activity fails at once, before any view or billing setup.
        String extraCategory = getIntent().getStringExtra(EXTRA_CATEGORY);
        if (extraCategory == null) {
            throw new IllegalArgumentException("Can't run " + AwardCategoryDetailActivity.class.getSimpleName() + " without EXTRA_CATEGORY");
        }
        this.category = new Gson().fromJson(extraCategory, AwardsCategory.class);

        textView_id = findViewById(R.id.textView_id);
        textView_name = findViewById(R.id.textView_name);
        textView_description = findViewById(R.id.textView_description);
        button_buy = findViewById(R.id.button_buy);

        findViewById(R.id.button_back).setOnClickListener(v -> onBackPressed());
        button_buy.setOnClickListener(this);

        // Each callback redraws the screen. Loaded SKU details also start a purchase reload, so
        // the button can show the price first and then, once purchases arrive, the enter label if
        // the category is owned.
        inAppBilling = new InAppBilling(this, new InAppBilling.LoadedListener() {
            @Override
            public void onSkuLoaded(Map<String, SkuDetails> skuDetailsMap) {
                inAppBilling.reloadPurchases();
                reloadUI();
            }

            @Override
            public void onPurchasesLoaded(Map<String, Purchase> purchaseMap) {
                reloadUI();
            }
        });
        // The SKU list has a single entry, so only this category's price and purchase are queried.
        inAppBilling.connect(BillingClient.SkuType.INAPP, Arrays.asList(category.getSku()));

        // The category texts are drawn right away; the billing callbacks refresh the button later.
        reloadUI();
    }

    private void reloadUI() {
        textView_id.setText(String.valueOf(category.getId()));
        textView_name.setText(category.getName());
        textView_description.setText(category.getDescription());

        // A premium user counts as owning every category. The button shows the enter label if
        // owned, the price if SKU details are loaded, and otherwise no text.
        boolean isPurchased = inAppBilling.getPurchase(category.getSku()) != null || inAppBilling.isPremium();
        SkuDetails skuDetails = inAppBilling.getSkuDetails(category.getSku());
        if (isPurchased) {
            button_buy.setText(getString(R.string.gcwa_enter));
        } else if (skuDetails != null) {
            button_buy.setText(getString(R.string.fm_buy, skuDetails.getPrice()));
        } else {
            button_buy.setText(null);
        }
    }

    @Override
    public void onClick(View v) {
        SkuDetails skuDetails = inAppBilling.getSkuDetails(category.getSku());
        boolean isPurchased = inAppBilling.getPurchase(category.getSku()) != null || inAppBilling.isPremium();

        if (isPurchased) {
            // The page path is the stored access token followed by the category SKU.
            String url = "https://app-admin.vendor.example/app/registration/" + App.get(this).getPrefs().getGCWAUserAccessToken() + "/" + category.getSku();
            startActivity(new Intent(this, GCWAWebActivity.class)
                    .putExtra(WebActivity.EXTRA_URL, url));
        } else if (skuDetails != null) {
            // When the flow completes, purchases are reloaded; this reaches onPurchasesLoaded,
            // which redraws the button. If the category is not owned and no SKU details are
            // loaded, a click does nothing.
            inAppBilling.launchBillingFlow(this, skuDetails, () -> {
                inAppBilling.reloadPurchases();
            });
        }
    }
}
