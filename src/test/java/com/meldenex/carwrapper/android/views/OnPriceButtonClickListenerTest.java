/*
 * Drives OnPriceButtonClickListener on plain views in a real activity and checks what its price
 * button shows and does. button() builds a listener whose four screen hooks only record their
 * names in calls, then attaches it to the shared price button, replacing any earlier listener.
 * Each test therefore reads the latest listener's labels and clicks. label() reports the price
 * text, or "cloud" when the listener has hidden the price button. Clicks that ask first open an
 * alert dialog, whose buttons are pressed through the shadow.
 */
package com.meldenex.carwrapper.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.BecomeProActivity;
import com.meldenex.common.model.SelectorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnPriceButtonClickListenerTest {

    /**
     * Every listener a test builds shares these views, so a later listener overwrites what an
     * earlier one set.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ImageButton priceButton = new ImageButton(activity);
    private final ImageButton cloudButton = new ImageButton(activity);
    private final TextView priceText = new TextView(activity);
    private final TextView sizeText = new TextView(activity);
    /** What the button asked its screen to do. */
    private final List<String> calls = new ArrayList<>();

    static SelectorData selector(String brand) {
        SelectorData selector = new SelectorData();
        selector.brandName = brand;
        selector.selectorSeries = "Series";
        // 3 × 1024 × 1024 bytes, which the size label shows as 3.0 MB.
        selector.size = 3 * 1024 * 1024;
        return selector;
    }

    static SelectorData downloaded(long versionDb, long versionServer) {
        SelectorData selector = selector("Car Wrapper");
        selector.isDownloaded = true;
        selector.version_db = versionDb;
        // Equal local and server versions read as up to date. A higher server version makes a
        // click ask about the update, as the last test uses.
        selector.version_server = versionServer;
        return selector;
    }

    private OnPriceButtonClickListener button(SelectorData selector, boolean downloading) {
        // The downloading flag sets the starting state; true shows Stop.
        OnPriceButtonClickListener listener = new OnPriceButtonClickListener(activity, selector, priceButton, cloudButton,
                priceText, new ProgressBar(activity), sizeText, downloading, null) {
            @Override
            public void doOnDownload() {
                calls.add("download");
            }

            @Override
            public void doOnDownloadStop() {
                calls.add("stop");
            }

            @Override
            public void doOnButtonStateRefresh() {
                calls.add("refresh");
            }

            @Override
            public void doWhenDownloaded() {
                calls.add("open");
            }
        };
        priceButton.setOnClickListener(listener);
        return listener;
    }

    private String label(SelectorData selector, boolean downloading) {
        button(selector, downloading);
        return priceButton.getVisibility() == View.VISIBLE ? priceText.getText().toString() : "cloud";
    }

    @Test
    public void theButtonShowsTheSelectorsState() {
        // For an unpriced selector the brand alone decides between Free and Go Pro, and a download
        // in progress shows Stop.
        assertEquals("Open", label(downloaded(90, 90), false));
        assertEquals("Free", label(selector("Car Wrapper"), false));
        assertEquals("Go Pro", label(selector("Vinyl Works"), false));
        assertEquals("Stop", label(selector("Car Wrapper"), true));
        SelectorData priced = selector("Vinyl Works");
        priced.price = 4.99f;
        priced.price_txt = "4,99 €";
        assertEquals("4,99 €", label(priced, false));
        SelectorData purchased = selector("Vinyl Works");
        purchased.isPurchased = true;
        // A purchased selector hides the price button and shows the cloud button instead.
        assertEquals("cloud", label(purchased, false));
        assertEquals(View.VISIBLE, cloudButton.getVisibility());
        SelectorData refused = selector("Vinyl Works");
        // Status 9 with a change time set reads as Restore.
        refused.iapProductData.status = 9;
        refused.iapProductData.changeDateTime = 1;
        assertEquals("Restore", label(refused, false));
        assertEquals("3.0 MB", sizeText.getText().toString());

        // Once the user is pro, the brand that showed Go Pro shows Free.
        App.get(activity).getPrefs().setIsPro(true);
        assertEquals("Free", label(selector("Vinyl Works"), false));
    }

    @Test
    public void aProUserDownloadsASelectorThatIsNotFreeOthersAreOfferedPro() {
        onWifi();
        button(selector("Vinyl Works"), false);
        priceButton.performClick();
        // getNextStartedActivity removes the intent it returns, so the null at the end means the
        // pro user's click started nothing new.
        assertEquals(BecomeProActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of(), calls);

        App.get(activity).getPrefs().setIsPro(true);
        button(selector("Vinyl Works"), false);
        priceButton.performClick();
        assertEquals(List.of("download"), calls);
        // Starting a download switches the label to Stop.
        assertEquals("Stop", priceText.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offWifiADownloadAsksFirst() {
        // No onWifi here, so the listener does not see Wi-Fi and asks before downloading.
        button(selector("Car Wrapper"), false);
        priceButton.performClick();
        assertEquals(List.of(), calls);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are not on Wi-Fi. Download over the mobile network?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the dialog's click queued on the main looper before the hook list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("download"), calls);
    }

    @Test
    public void anUpdateLaterOpensTheDownloadedVersionAStopRestoresTheButton() {
        onWifi();
        button(downloaded(90, 91), false);
        priceButton.performClick();
        // The negative answer opens the version already downloaded, and no download is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("open"), calls);

        button(selector("Car Wrapper"), true);
        priceButton.performClick();
        assertEquals(List.of("open", "stop"), calls);
        // Stopping restores the label that the selector's state gives, which is Free for this
        // brand.
        assertEquals("Free", priceText.getText().toString());
    }

    private void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network with the connectivity shadow.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
