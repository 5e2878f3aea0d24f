/*
 * Lists award categories fetched from the server in a four-column grid, marks which ones are
 * owned, and registers new purchases with the server before acknowledging them. The category
 * request answers through a listener. On success the adapter gets the data, and billing is
 * connected for every category's SKU. Loaded SKU details then start a purchase reload, and loaded
 * purchases both refresh the grid and are each passed to savePurchase. Tapping a tile opens the
 * detail screen with that category as JSON, and the menu opens the company page in the web screen.
 */
package com.meldenex.carwrapper.android.gcwa;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.common.WebActivity;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.v2.model.AwardsCategoryGetRequest;
import com.meldenex.common.api.v2.model.AwardsCategoryListResponse;
import com.meldenex.common.api.v2.model.SubscriptionPostRequest;
import com.meldenex.common.helpers.InAppBilling;
import com.meldenex.common.model.v2.AwardsCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AwardsCategoryListActivity extends AppCompatActivity {
    private static final Logger LOG = Logger.getLogger(AwardsCategoryListActivity.class.getName());

    private AwardsAdapter adapter;
    private InAppBilling inAppBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awards_category_list);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.gcwa_title);


        final RecyclerView recyclerView = findViewById(R.id.recyclerView_categories);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with an empty list, so its setData loop never reads inAppBilling,
        // which is not yet assigned at this point.
        recyclerView.setAdapter(this.adapter = new AwardsAdapter(new ArrayList<>()));

        AwardsCategoryGetRequest request = new AwardsCategoryGetRequest(null, App.get(this).getAppSettings());
        // Both this request and later purchase saves carry the stored access token.
        request.setAccessToken(App.get(this).getPrefs().getGCWAUserAccessToken());

        new Api().sendAsync(request, new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                // Success needs a zero transport error code and no error code in the response
                // body. Anything else shows the transport error message in a long toast.
                if (response.errorCode == 0 && response.data.getErrorCode() == null) {
                    List<AwardsCategory> categories = ((AwardsCategoryListResponse) response.data).getData();
                    adapter.setData(categories);

                    // One SKU per category, in the order the server sent them.
                    List<String> skuList = new ArrayList<>();
                    for (AwardsCategory category : categories) {
                        skuList.add(category.getSku());
                    }
                    inAppBilling.connect(BillingClient.SkuType.INAPP, skuList);
                } else {
                    Toast.makeText(AwardsCategoryListActivity.this, response.errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Grid refreshes go through runOnUiThread, so they are posted to the UI thread whichever
        // thread the billing callback runs on.
        inAppBilling = new InAppBilling(this, new InAppBilling.LoadedListener() {
            @Override
            public void onSkuLoaded(Map<String, SkuDetails> skuDetailsMap) {
                inAppBilling.reloadPurchases();
                notifyAdapterOnUIThread();
            }

            @Override
            public void onPurchasesLoaded(Map<String, Purchase> purchaseMap) {
                notifyAdapterOnUIThread();

                // Every loaded purchase is handed on; savePurchase skips the ones already
                // acknowledged.
                for (Purchase purchase : purchaseMap.values()) {
                    savePurchase(purchase);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_awards, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_editCompany) {
            // The company page path ends with the stored access token.
            String url = "https://app-admin.vendor.example/app/company/" + App.get(this).getPrefs().getGCWAUserAccessToken();
            startActivity(new Intent(this, GCWAWebActivity.class)
                    .putExtra(WebActivity.EXTRA_URL, url));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void notifyAdapterOnUIThread() {
        runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    /**
     * Sends an unacknowledged purchase to the server and acknowledges it with billing only after a
     * reply that has neither a transport error nor a body error; the grid is refreshed after
     * acknowledging. On failure it only logs, so the purchase stays unacknowledged and is sent
     * again on a later purchase load.
     */
    private void savePurchase(final Purchase purchase) {
        if (purchase.isAcknowledged()) return;

        // Only the purchase's first SKU is sent, together with its original JSON.
        SubscriptionPostRequest request = new SubscriptionPostRequest(purchase.getSkus().get(0), purchase.getOriginalJson(), App.get(this).getAppSettings());
        request.setAccessToken(App.get(this).getPrefs().getGCWAUserAccessToken());
        new Api().sendAsync(request, new Api.Listener() {
            @Override
            public void onApiResponse(Response response) {
                if (response.errorCode != 0) {
                    LOG.severe("Can't save subscription");
                    return;
                } else if (response.data.getErrorCode() !=null) {
                    LOG.severe("Can't save subscription: " + response.data.toString());
                    return;
                }

                inAppBilling.acknowledgePurchase(purchase, () -> notifyAdapterOnUIThread());
            }

            @Override
            public void onApiProgress(float progress) {
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Caches one tile's views: the clickable root, the banner image, the title strip and the
     * number label.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View layout_root;
        TextView textView_title, textView_id;
        ImageView imageView_bg;

        public ViewHolder(View itemView) {
            super(itemView);
            layout_root = itemView.findViewById(R.id.layout_root);
            textView_title = itemView.findViewById(R.id.textView_title);
            imageView_bg = itemView.findViewById(R.id.imageView_bg);
            textView_id = itemView.findViewById(R.id.textView_id);
        }
    }

    private class AwardsAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<AwardsCategory> data;

        AwardsAdapter(ArrayList<AwardsCategory> list) {
            setData(list);
        }

        /**
         * Copies the list, dropping package categories when the user has premium, then sorts
         * packages first and the rest by ascending ID. Example: IDs 5, 2 (a package) and 3 become
         * 2, 3, 5.
         */
        void setData(List<AwardsCategory> list) {
            this.data = new ArrayList<>();
            for (AwardsCategory category : list) {
                // With premium, package categories are hidden; the other categories still show and
                // are marked as owned.
                if (category.isPackage() && inAppBilling.isPremium()) continue;
                data.add(category);
            }
            Collections.sort(this.data, (o1, o2) -> {
                // All package go first
                int result = Boolean.compare(o2.isPackage(), o1.isPackage());
                if (result == 0) {
                    // Order by ID
                    result = Long.compare(o1.getId(), o2.getId());
                }
                return result;
            });
            // The whole list is replaced, so a full data change is signalled.
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_award_category, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final AwardsCategory category = data.get(position);
            SkuDetails skuDetails = inAppBilling.getSkuDetails(category.getSku());
            // Owned means a purchase exists for the SKU or the user has premium.
            boolean isPurchased = inAppBilling.getPurchase(category.getSku()) != null || inAppBilling.isPremium();

            holder.imageView_bg.setImageResource(getBanner(position));
            // A package at position 0 gets the all-package label. Other tiles show their position,
            // not the category ID.
            holder.textView_id.setText(position == 0 && category.isPackage() ? getString(R.string.gcwa_all_package) : String.valueOf(position));
            // Unowned tiles with loaded SKU details show the store title and price; all other
            // tiles show the category name.
            holder.textView_title.setText(skuDetails != null && !isPurchased
                    ? getString(R.string.fm_title_price, skuDetails.getTitle(), skuDetails.getPrice())
                    : category.getName());
            // The title strip is green for owned categories and blue otherwise.
            holder.textView_title.setBackgroundColor(getResources().getColor(isPurchased ? R.color.flat_button_green : R.color.flat_button_blue));
            // Clipping to the outline needs API 21, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.layout_root.setClipToOutline(true);
            }
            // The category goes out as Gson JSON, which the detail screen reads back with
            // fromJson.
            holder.layout_root.setOnClickListener(v -> startActivity(new Intent(AwardsCategoryListActivity.this, AwardCategoryDetailActivity.class)
                    .putExtra(AwardCategoryDetailActivity.EXTRA_CATEGORY, new Gson().toJson(category))));
        }

        /**
         * Cycles through twelve banners by position, so position 13 gets banner 1. The final
         * return is reached only for a negative position, where the remainder is below zero.
         */
        private int getBanner(int position) {
            switch (position % 12) {
                case 0:
                    return R.drawable.gcwa2021_0;
                case 1:
                    return R.drawable.gcwa2021_1;
                case 2:
                    return R.drawable.gcwa2021_2;
                case 3:
                    return R.drawable.gcwa2021_3;
                case 4:
                    return R.drawable.gcwa2021_4;
                case 5:
                    return R.drawable.gcwa2021_5;
                case 6:
                    return R.drawable.gcwa2021_6;
                case 7:
                    return R.drawable.gcwa2021_7;
                case 8:
                    return R.drawable.gcwa2021_8;
                case 9:
                    return R.drawable.gcwa2021_9;
                case 10:
                    return R.drawable.gcwa2021_10;
                case 11:
                    return R.drawable.gcwa2021_11;
            }
            return R.drawable.gcwa2021_0;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

    }
}
