/*
 * Shows a paid listing screen with two buttons: one buys a yearly subscription at the price the
 * billing library reports, and one opens a web editor for the user's company page. Data flows
 * through the billing callbacks in a fixed order: connect loads SKU details, onSkuLoaded stores
 * them, shows the priced button and reloads purchases, then onPurchasesLoaded marks the user as
 * pro, hides the button and posts any unacknowledged purchase to the server. Only after the server
 * accepts that post is the purchase acknowledged. The isProPurchased flag is shared with the edit
 * button, which reads it at click time.
 */
package com.meldenex.carwrapper.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.gcwa.GCWAWebActivity;
import com.meldenex.common.WebActivity;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.v2.model.SubscriptionPostRequest;
import com.meldenex.common.helpers.InAppBilling;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

public class GetListedActivity extends AppCompatActivity {
    private static final Logger LOG = Logger.getLogger(GetListedActivity.class.getName());

    private InAppBilling inAppBilling;
    /**
     * Stays null until onSkuLoaded runs, so a buy click before the details arrive does nothing.
     */
    private Map<String, SkuDetails> skuDetailsMap;

    private static final String SKU_GET_LISTED = "com.meldenex.carwrapper.get_listed.year";

    private boolean isProPurchased = false;

    private Button button_buyPremium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_listed);

        findViewById(R.id.button_back).setOnClickListener(view -> onBackPressed());
        Button button_edit = findViewById(R.id.button_edit);
        button_buyPremium = findViewById(R.id.button_buyPremium);
        button_buyPremium.setOnClickListener(view -> {
            if (skuDetailsMap != null && skuDetailsMap.containsKey(SKU_GET_LISTED)) {
                // When the flow ends, purchases are reloaded, which runs onPurchasesLoaded and so
                // hides the button and saves a new purchase.
                inAppBilling.launchBillingFlow(
                        this,
                        skuDetailsMap.get(SKU_GET_LISTED),
                        () -> inAppBilling.reloadPurchases());
            }
        });

        button_edit.setOnClickListener(view -> {
            // The ",photos" suffix is added only after onPurchasesLoaded has seen the
            // subscription; before that the editor gets the "/gps" path alone. Without a token
            // the company page is the login page.
            String token = App.get(this).getPrefs().getGCWAUserAccessToken();
            String url = "https://app-admin.sample-company.example/app/company/" + (token == null ? "" : token + "/gps" + (isProPurchased ? ",photos" : ""));
            // The url contains the access token, so it is not logged
            LOG.info("Opening GCWA url");
            startActivity(
                    new Intent(this, GCWAWebActivity.class)
                            .putExtra(WebActivity.EXTRA_URL, url)
            );
        });

        inAppBilling = new InAppBilling(this, new InAppBilling.LoadedListener() {
            @Override
            public void onSkuLoaded(Map<String, SkuDetails> skuDetails) {
                GetListedActivity.this.skuDetailsMap = skuDetails;
                // Purchases are reloaded only once SKU details are in, so the button is priced
                // before onPurchasesLoaded can hide it.
                inAppBilling.reloadPurchases();

                // If the store returned no entry for the SKU, get yields null and the button is
                // hidden rather than shown without a price.
                setButtonPremium(skuDetails.get(SKU_GET_LISTED));
            }

            @Override
            public void onPurchasesLoaded(Map<String, Purchase> purchases) {
                if (purchases.containsKey(SKU_GET_LISTED)) {
                    Purchase purchase = purchases.get(SKU_GET_LISTED);
                    if (purchase != null) {
                        savePurchase(purchase);
                    }

                    // The user counts as pro whenever the key is present, even if its value is
                    // null; only the server post is skipped then.
                    isProPurchased = true;
                    setButtonPremium(null);
                }
            }
        });

        inAppBilling.connect(BillingClient.SkuType.SUBS, Arrays.asList(SKU_GET_LISTED));
    }

    private void setButtonPremium(SkuDetails skuDetails) {
        // A null argument clears the text and hides the button; otherwise the price string, for
        // example "€9.99", is put into the fm_buy format.
        button_buyPremium.setText(skuDetails == null ? null : getString(R.string.fm_buy, skuDetails.getPrice()));
        button_buyPremium.setVisibility(skuDetails == null ? View.GONE : View.VISIBLE);
    }

    private void savePurchase(final Purchase purchase) {
        // In this class a purchase is acknowledged only after the server accepted it, so an
        // acknowledged one is not posted again on each reload.
        if (purchase.isAcknowledged()) {
            return;
        }

        SubscriptionPostRequest request = new SubscriptionPostRequest(SKU_GET_LISTED, purchase.getOriginalJson(), App.get(this).getAppSettings());
        request.setAccessToken(App.get(this).getPrefs().getGCWAUserAccessToken());
        new Api().sendAsync(request, new Api.Listener() {
            @Override
            public void onApiProgress(float progress) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onApiResponse(Response response) {
                // A transport error and an error code in the payload both return early, leaving
                // the purchase unacknowledged so the next purchase reload posts it again.
                if (response.errorCode != 0) {
                    LOG.severe("Can't save subscription");
                    return;
                }
                if (response.data.getErrorCode() != null) {
                    LOG.severe("Can't save subscription: " + response.data.toString());
                    return;
                }
                inAppBilling.acknowledgePurchase(purchase, () -> {});
            }
        });
    }
}
