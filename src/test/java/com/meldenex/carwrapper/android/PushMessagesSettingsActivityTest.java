/*
 * Tests the push settings screen and the QR scanner it opens: row 0 of the list switches pushes
 * and row 1 opens QRCodeActivity. scan feeds the scanner a single QR detection, idles the main
 * looper so the result and its dialog are handled, then confirms the dialog. The effects land in
 * the app's Prefs and in the topics FirebaseMessaging reports. Every helper idles the main looper
 * after it acts, because the screen's updates are posted there and assertions would otherwise see
 * the old state.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.messaging.FirebaseMessaging;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesSettingsActivityTest {

    /**
     * The screen reads and writes these prefs through the same App, so the tests check and preset
     * them directly.
     */
    private final Prefs prefs = App.get(RuntimeEnvironment.getApplication()).getPrefs();

    @Test
    public void theSwitchTurnsPushesOffUnsubscribingEveryKeptTopicAndOnAgain() {
        ListView list = open().findViewById(R.id.listView);
        scan(list, "cwrpush://news");
        scan(list, "cwrpush://events");

        // With two topics kept, turning pushes off clears the kept topics and unsubscribes each
        // one.
        click(list, 0);
        assertFalse(prefs.getPushMessages());
        assertTrue(prefs.getPushTopics().isEmpty());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("events"));
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.value_check_box)).isChecked());

        // Switching on again sets the flag and checks the box; the topics are not checked after
        // this.
        click(list, 0);
        assertTrue(prefs.getPushMessages());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.value_check_box)).isChecked());
    }

    @Test
    public void aScannedPushCodeSubscribesToItsTopicAndKeepsIt() {
        QRCodeActivity scanner = scanner(open().findViewById(R.id.listView));
        // The detection goes straight to receiveDetections, and idling then lets the posted result
        // and its dialog run.
        scanner.receiveDetections(detections("cwrpush://wrap-news"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("wrap-news"));
        assertEquals(Set.of("wrap-news"), prefs.getPushTopics());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are subscribed to wrap-news", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog finishes the scanner.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void otherCodesAreIgnoredAndAPushCodeTurnsPushesBackOn() {
        // Pushes start off so the test can see that only a push code turns them back on.
        prefs.setPushMessages(false);
        ListView list = open().findViewById(R.id.listView);

        QRCodeActivity scanner = scanner(list);
        // Here the push scheme sits inside an https link, not at the start, and the code is
        // ignored: no topic is kept, pushes stay off and no dialog appears.
        scanner.receiveDetections(detections("https://example.com/cwrpush://ads"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getPushTopics().isEmpty());
        assertFalse(prefs.getPushMessages());
        assertNull(ShadowDialog.getLatestDialog());

        // A real push code both subscribes and turns pushes back on.
        scan(list, "cwrpush://offers");
        assertEquals(new HashSet<>(Set.of("offers")), prefs.getPushTopics());
        assertTrue(prefs.getPushMessages());
    }

    private static PushMessagesSettingsActivity open() {
        PushMessagesSettingsActivity activity = Robolectric.buildActivity(PushMessagesSettingsActivity.class).setup().get();
        // Lets the work posted during setup finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(ListView list, int row) {
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the scanner from the list's QR row. */
    private static QRCodeActivity scanner(ListView list) {
        click(list, 1);
        // The intent is taken from the application's shadow and checked to target QRCodeActivity
        // before it is built.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
    }

    /** The camera sees this code, and the user confirms the subscription's dialog. */
    private static void scan(ListView list, String code) {
        // Expects a dialog after the detection, so scan is only used for codes that subscribe.
        scanner(list).receiveDetections(detections(code));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Detector.Detections<Barcode> detections(String code) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        // A single QR barcode at key 0 carries the scanned text as its value.
        barcodes.put(0, new Barcode(Barcode.QR_CODE, code));
        return new Detector.Detections<>(barcodes);
    }
}
