/*
 * Decides which action a store item's price button offers (buy, free, restore, cloud download,
 * open, update or stop) from the item's purchase record, the user's login and membership, and the
 * time since the purchase status last changed, then sets the label and which buttons are visible.
 * The constructor runs this decision once and keeps the result in updateStatus, and it shows the
 * item's size in megabytes. refresh later rewrites that size text with download progress.
 * Subclasses supply the actions for starting and stopping a download, refreshing the button and
 * finishing a download.
 */
package com.meldenex.common.views;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.PurchasableItem;
import com.meldenex.common.model.SelectorData;

import java.util.Date;

public abstract class OnPriceButtonClickBase {
    /**
     * Button states returned by updateDownloadButton; BTN_STATUS_STOP replaces whichever state was
     * chosen when the item is busy.
     */
    public static final int BTN_STATUS_BUY = 0;
    public static final int BTN_STATUS_DOWNLOADED = 1;
    public static final int BTN_STATUS_CLOUD = 2;
    public static final int BTN_STATUS_RESTORE = 3;
    public static final int BTN_STATUS_FREE = 4;
    public static final int BTN_STATUS_UPDATE = 5;
    public static final int BTN_STATUS_STOP = 6;

    protected int RC_REQUEST = 10001;
    protected boolean isPurchasing = false;
    protected boolean wifiDownload = false;
    protected Activity activity;
    protected TextView sizeTextView;
    protected TextView priceButtonText;
    protected ProgressBar spinner;
    protected ImageButton priceButton;
    protected ImageButton cloudButton;
    protected PurchasableItem purchasableItem;
    /**
     * Total size in megabytes, computed once in the constructor and reused by refresh as the
     * denominator of the progress text.
     */
    protected float purchasableItemSize;
    /**
     * Button state computed by the constructor; it is not recomputed here when the item changes.
     */
    protected int updateStatus;

    protected String brandName;

    // Represents the states of Purchase
    private static class purchaseStateTypes{
        /**
         * Purchase status codes compared with iapProductData.status; updateDownloadButton reads
         * the static ones through the class name.
         */
        int purchase_none = 0;
        static int purchase_complete = 1;
        static int purchase_complete_restore = 2;
        static int purchase_in_progress_with_apple = 3;
        static int purchase_in_progress_validating_Local = 4;
        static int purchase_in_progress_validating_WS = 5;
        int purchase_cancel_transaction = 6;
        int purchase_failed = 7;
        int purchase_failed_verification_Local = 8;
        static int purchase_failed_verification_WS = 9;
        int purchase_failed_empty_receipt = 10;
        int purchase_failed_refresh_receipt = 11;
        int purchase_payments_disabled = 12;
        int purchase_failed_general_error = 13;
        static int purchase_complete_for_non_logged_user = 14;
        static int purchase_complete_restore_for_non_logged_user = 15;
    }

    /**
     * appSettings is not stored: it is only asked once whether the user is logged in, so a later
     * login does not change the state computed here.
     */
    public OnPriceButtonClickBase(Activity activity, PurchasableItem purchasableItem, ImageButton priceButton, ImageButton cloudButton,TextView priceButtonText, ProgressBar spinner, TextView sizeView, boolean showProgress, String brandName, IAppSettings appSettings, boolean isProMember)
    {
        this.activity = activity;
        this.purchasableItem = purchasableItem;
        this.spinner = spinner;
        this.sizeTextView = sizeView;
        this.priceButton = priceButton;
        this.cloudButton = cloudButton;
        this.priceButtonText = priceButtonText;
        this.brandName = brandName;

        updateStatus = updateDownloadButton(priceButton, cloudButton, priceButtonText, purchasableItem, spinner, showProgress, appSettings.isUserLoggedIn(), isProMember);

        // Bytes to megabytes: for example, 5,242,880 / 1024 / 1024 = 5.0, shown as "5.0 MB".
        purchasableItemSize = (purchasableItem.size / 1024f / 1024f);
        this.sizeTextView.setText(String.format("%1$.1f MB", purchasableItemSize));
    }

    // checks whether the wifi connection is up
    protected boolean isOnWifi()
    {
        // Only the Wi-Fi network's connection state is checked, so a mobile data connection counts
        // as not on Wi-Fi.
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            return true;
        }
        return false;
    }

    // updating the button status
    protected int updateDownloadButton(ImageButton priceButton,ImageButton cloudButton, TextView priceButtonText, PurchasableItem purchasableItem, ProgressBar spinner, boolean showProgress, boolean isUserLoggedIn, boolean isProMember)
    {
        Date now = new Date();
        // Milliseconds since the purchase status last changed, compared below with a one-minute
        // limit of 60,000 ms.
        long timeDiff = now.getTime() - purchasableItem.iapProductData.changeDateTime;
        boolean timeOut1 = false, timeOut2 = false, timeOut3 = false;

        // Web-service validation is treated as stalled once it has lasted more than a minute, the
        // change time is set and the item is still not purchased.
        if((timeDiff > 60 * 1000) &&
                (purchasableItem.iapProductData.changeDateTime > 0 && !purchasableItem.isPurchased) &&
                ((purchasableItem.iapProductData.status == purchaseStateTypes.purchase_in_progress_validating_WS)))
        {
            timeOut1 = true;
        }
        // A failed web-service verification counts at once, with no time limit, as long as the
        // item is not purchased.
        if((purchasableItem.iapProductData.changeDateTime > 0 && !purchasableItem.isPurchased) &&
                (purchasableItem.iapProductData.status == purchaseStateTypes.purchase_failed_verification_WS))
        {
            timeOut2 = true;
        }

        // Status 3 that is older than a minute also counts as timed out; this flag only affects
        // the progress decision below, not the chosen label.
        if((timeDiff > 60 * 1000) &&
                ((purchasableItem.iapProductData.status == purchaseStateTypes.purchase_in_progress_with_apple)))
        {
            timeOut3 = true;
        }

        // The checks run in priority order: a stalled or failed validation gives restore ahead of
        // everything else; a priced item that matches no case stays buyable.
        int statusButton = BTN_STATUS_BUY;

        // purchase validation timed out or failed
        if (timeOut1 || timeOut2)
        {
            // the RESTORE button should be shown - then allow the user to restore his purchase
            statusButton = BTN_STATUS_RESTORE;
        }

        // purchase complete but not downloaded yet
        else if (purchasableItem.isDownloaded == false &&
                isUserLoggedIn &&
                (purchasableItem.iapProductData.status == purchaseStateTypes.purchase_complete || purchasableItem.iapProductData.status == purchaseStateTypes.purchase_complete_restore)) {
            // A logged-in user with a completed or restored purchase gets the cloud download
            // button even if isPurchased is not set.
            statusButton = BTN_STATUS_CLOUD;
        }
        else if (!purchasableItem.isDownloaded &&
                !isUserLoggedIn &&
                (purchasableItem.iapProductData.status == purchaseStateTypes.purchase_in_progress_validating_WS
                        || purchasableItem.iapProductData.status == purchaseStateTypes.purchase_failed_verification_WS
                        || purchasableItem.iapProductData.status == purchaseStateTypes.purchase_complete_for_non_logged_user
                        || purchasableItem.iapProductData.status == purchaseStateTypes.purchase_complete_restore_for_non_logged_user)) {
            // For a user who is not logged in, in-progress, failed and non-logged-in completion
            // statuses all lead to the cloud button.
            statusButton = BTN_STATUS_CLOUD;
        }

        // item is free, purchased or downloaded; otherwise it stays buyable
        else if (purchasableItem.price <= 0 || purchasableItem.isPurchased || purchasableItem.isDownloaded) {

            // if item is purchased but not yet downloaded
            if (purchasableItem.isPurchased && !purchasableItem.isDownloaded) {
                // Purchased but not downloaded shows the cloud button before any version check.
                statusButton = BTN_STATUS_CLOUD;
            }
            // purchased and downloaded and perhaps needing an update
            else if ((purchasableItem.isPurchased || purchasableItem.isDownloaded) && (purchasableItem.version_db < purchasableItem.version_server)) {
                // For example, version_db 2 and version_server 3 give UPDATE, which is checked
                // ahead of DOWNLOADED so an outdated copy shows update.
                statusButton = BTN_STATUS_UPDATE;
            }

            // if item is downloaded
            else if (purchasableItem.isDownloaded) {
                statusButton = BTN_STATUS_DOWNLOADED;
            }

            // if item is for free with no restriction
            else if (purchasableItem.price == 0 && !purchasableItem.isPurchased) {
                // Only a price of exactly zero gives FREE; a negative price on an item that is
                // neither purchased nor downloaded matches no case and stays BUY.
                statusButton = BTN_STATUS_FREE;
            }
        }

        // current button status
        switch (statusButton) {

            case BTN_STATUS_DOWNLOADED: {
                // DOWNLOADED and UPDATE show the same open label; the caller tells them apart
                // through the returned state.
                priceButtonText.setText(R.string.swatchStoreOpen);
                break;
            }

            case BTN_STATUS_BUY: {
                // The localized price text is shown as it is, with "..." while it is null or
                // empty.
                String strPrice = purchasableItem.price_txt;
                if(  strPrice != null && strPrice.length() != 0)
                {
                    priceButtonText.setText(strPrice);
                }
                else
                    priceButtonText.setText("...");
                break;
            }

            case BTN_STATUS_CLOUD: {
                // No label is set because the cloud state hides the price text below.
                break;
            }

            case BTN_STATUS_FREE:
            {
                // A free car is labelled free only for a brand containing "sample cars" or for a
                // pro member; anyone else sees the subscribe prompt.
                if(purchasableItem instanceof Car )
                {
                    if(((Car) purchasableItem).brandName.toLowerCase().contains("sample cars") || isProMember)
                        priceButtonText.setText(R.string.selectorStoreFree);
                    else
                        priceButtonText.setText(R.string.alertViewProMemberSubscribe);
                }
                else if(purchasableItem instanceof SelectorData )
                {
                    // A free selector is labelled free for a brand containing "car wrapper", a
                    // series containing "showcase", or a pro member.
                    if(((SelectorData) purchasableItem).brandName.toLowerCase().contains("car wrapper") ||
                            ((SelectorData) purchasableItem).selectorSeries.toLowerCase().contains("showcase") ||
                            isProMember)
                        priceButtonText.setText(R.string.selectorStoreFree);
                    else
                        priceButtonText.setText(R.string.alertViewProMemberSubscribe);
                }
                else
                    priceButtonText.setText(R.string.selectorStoreFree);
                break;
            }

            case BTN_STATUS_RESTORE: {
                priceButtonText.setText(R.string.storeRestoreSelector);
                break;
            }

            case BTN_STATUS_STOP: {
                priceButtonText.setText(R.string.stop);
                break;
            }

            case BTN_STATUS_UPDATE: {
                priceButtonText.setText(R.string.swatchStoreOpen);
                break;
            }
            default: {
                priceButtonText.setText("");
                break;
            }
        }

        // should show download progress?
        if (!showProgress && (purchasableItem.iapProductData == null || (purchasableItem.iapProductData.status != purchaseStateTypes.purchase_in_progress_with_apple
                && purchasableItem.iapProductData.status != purchaseStateTypes.purchase_in_progress_validating_Local
                && purchasableItem.iapProductData.status != purchaseStateTypes.purchase_in_progress_validating_WS)
                || timeOut1
                || timeOut2
                || purchasableItem.isPurchased
                || timeOut3
        )
                && !purchasableItem.isDeleting)
        {
            // finished
            spinner.setVisibility(View.INVISIBLE);

            // Idle state: the cloud button swaps places with the price button and its text, so
            // only one of them is visible.
            if(statusButton!=BTN_STATUS_CLOUD){
                priceButton.setVisibility(View.VISIBLE);
                priceButtonText.setVisibility(View.VISIBLE);
                cloudButton.setVisibility(View.INVISIBLE);}
            else{
                cloudButton.setVisibility(View.VISIBLE);
                priceButton.setVisibility(View.INVISIBLE);
                priceButtonText.setVisibility(View.INVISIBLE);
            }

        }
        else
        {
            // work in progress
            statusButton = BTN_STATUS_STOP;
            // Busy state is reached when progress is requested, the item is being deleted, or the
            // status is still in progress with no timeout and no purchase; it overrides the chosen
            // state with STOP. The spinner stays hidden in both branches.
            cloudButton.setVisibility(View.INVISIBLE);
            priceButton.setVisibility(View.VISIBLE);
            priceButtonText.setVisibility(View.VISIBLE);
            priceButtonText.setText(R.string.stop);
            spinner.setVisibility(View.INVISIBLE);

        }
        // The constructor stores this value in updateStatus.
        return statusButton;

    }
    // updating the progress to the current status
    public void refresh(float amount)
    {
        // amount scales the byte size: 0.5 of 10,485,760 bytes gives 5.0 MB.
        float curSize = (amount * (float) purchasableItem.size) / (1024f * 1024f);

        // The progress_size resource receives the current and total megabytes, in that order, as
        // format arguments.
        sizeTextView.setText(String.format(activity.getResources().getString(R.string.progress_size),
                curSize, purchasableItemSize));
    }

    // called to start the download
    public abstract void doOnDownload();
    // called to stop the download
    public abstract void doOnDownloadStop();
    // called to refresh the button
    public abstract void doOnButtonStateRefresh();
    // called when the item is downloaded
    public abstract void doWhenDownloaded();
}
