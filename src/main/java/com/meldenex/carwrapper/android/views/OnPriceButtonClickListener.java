/*
 * Handles taps on a purchasable item's price button by branching on the inherited updateStatus
 * value. Before any branch runs, a Wi-Fi check may stop the tap with a confirmation dialog. Each
 * branch then redraws the button through updateDownloadButton and stores the status it returns, or
 * opens the pro upgrade screen, and it may start, stop or finish a download through doOnDownload,
 * doWhenDownloaded and doOnDownloadStop. The shared state (updateStatus, wifiDownload, the button
 * views, brandName) comes from OnPriceButtonClickBase.
 */
package com.meldenex.carwrapper.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.BecomeProActivity;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.PurchasableItem;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.views.OnPriceButtonClickBase;

import java.util.logging.Logger;

public abstract class OnPriceButtonClickListener extends OnPriceButtonClickBase implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(OnPriceButtonClickListener.class.getName());

    public OnPriceButtonClickListener(final Activity activity, final PurchasableItem purchasableItem,
                                      ImageButton priceButton, ImageButton cloudButton,
                                      TextView priceButtonText, ProgressBar spinner,
                                      TextView textview_progress, boolean fullUpdate, String purchasableType) {
        // The pro flag handed to the base is read once here; onClick reads it again on every tap,
        // so later pro changes still reach the switch.
        super(activity, purchasableItem, priceButton, cloudButton,
                priceButtonText, spinner, textview_progress, fullUpdate, purchasableType,
                App.get(activity).getAppSettings(), Prefs.get(activity).getPro());
    }

    @Override
    public void onClick(View view) {
        // Statuses 1 and 6 skip the Wi-Fi check, as does a device on Wi-Fi or a tap the user has
        // already confirmed off Wi-Fi.
        if (updateStatus != 1
                && updateStatus != 6
                && !isOnWifi()
                && !wifiDownload) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.updateIsAvalaibleSelectorScreen));
            builder.setMessage(R.string.alertWiFi)
                    .setPositiveButton(activity.getString(R.string.alertDownload), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            wifiDownload = true;
                            // Sets the flag first and then re-clicks the price button, so its
                            // listener runs again and passes the Wi-Fi check.
                            priceButton.performClick();
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.alertCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            wifiDownload = false;
                            dialoginterface.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // Nothing else happens on this tap; the switch runs only after the user confirms.
            return;
        } else {
            // Clearing the flag here makes one confirmation cover a single tap, so the next tap
            // off Wi-Fi asks again.
            wifiDownload = false;
        }
        boolean proStatus = Prefs.get(activity).getPro();
        // Status values not listed, such as 3, do nothing after the Wi-Fi check.
        switch (updateStatus) {
            case 0:
                updateStatus = updateDownloadButton(priceButton, cloudButton,
                        priceButtonText, purchasableItem, spinner, true, false, proStatus);
                break;
            case 1:
                doWhenDownloaded();
                break;
            case 2:
            case 4:
                // Cars need pro unless their brand name contains "sample cars", compared in lower
                // case. Without pro, the button is redrawn with false and the upgrade screen opens
                // instead of a download.
                if (purchasableItem instanceof Car
                        && !brandName.toLowerCase().contains("sample cars")
                        && !proStatus) {
                    updateStatus = updateDownloadButton(priceButton, cloudButton,
                            priceButtonText, purchasableItem, spinner, false, false, proStatus);
                    activity.startActivity(new Intent(activity.getApplication(), BecomeProActivity.class));
                } else if (purchasableItem instanceof SelectorData
                        && !((SelectorData) purchasableItem).brandName.toLowerCase().contains("car wrapper")
                        && !((SelectorData) purchasableItem).selectorSeries.toLowerCase().contains("showcase")
                        && !proStatus) {
                    // Selector data takes the same upgrade path unless its own brand contains "car
                    // wrapper" or its series contains "showcase", both compared in lower case.
                    updateStatus = updateDownloadButton(priceButton, cloudButton,
                            priceButtonText, purchasableItem, spinner, false, false, proStatus);
                    activity.startActivity(new Intent(activity.getApplication(), BecomeProActivity.class));
                } else {
                    // Pro users and free items get the button redrawn with true and the download
                    // started.
                    updateStatus = updateDownloadButton(priceButton, cloudButton,
                            priceButtonText, purchasableItem, spinner, true, false, proStatus);
                    doOnDownload();
                }
                break;
            case 5:
                // updateStatus is left unchanged here; the dialog either starts doOnDownload or,
                // on "not now", runs doWhenDownloaded as a tap on status 1 would.
                String dialogMessage;
                if (purchasableItem instanceof Car)
                    dialogMessage = activity.getString(R.string.updateIsAvailableMessageCarScreen);
                else
                    dialogMessage = activity.getString(R.string.updateIsAvailableMessageSelectorScreen);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.updateIsAvalaibleSelectorScreen));
                builder.setMessage(dialogMessage)
                        .setPositiveButton(activity.getString(R.string.alertOkBtn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doOnDownload();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.updateIsAvailableNotNowSelectorScreen), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doWhenDownloaded();
                    }
                });
                builder.create().show();
                break;
            case 6:
                // Redraws the button with false and stops the running download via
                // doOnDownloadStop.
                updateStatus = updateDownloadButton(priceButton, cloudButton, priceButtonText,
                        purchasableItem, spinner, false, false, proStatus);
                doOnDownloadStop();
                break;
        }
    }
}
