/*
 * Checks the selector detail screen, reached the way a user would reach it, through the store's
 * list. It covers the text tabs, the PDF download and its failure, deleting a downloaded selector
 * and opening its foils. open() is shared with other tests: it goes through
 * MaterialsActivityTest.open() so the store's list is loaded and settled, then starts the detail
 * from the very intent the store fired.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.meldenex.carwrapper.R;
import com.meldenex.common.utils.FileManager;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Native graphics and a fixed phone screen are used, as in the store's test, because open() lays
 * the store out first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MaterialDetailActivityTest {

    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();

    /** Opens the store and taps a selector's row there. */
    static MaterialDetailActivity open(String name) throws InterruptedException {
        MaterialsActivity store = MaterialsActivityTest.open();
        ListView list = store.findViewById(R.id.list_view);
        View row = MaterialsActivityTest.row(store, name);
        // The child's index in the list is passed as the position. This matches the adapter
        // position only while the list is scrolled to its top.
        list.performItemClick(row, list.indexOfChild(row), 0);
        Intent intent = shadowOf(store).getNextStartedActivity();
        // The detail activity is built from the intent the store started, so it gets whatever
        // extras the store put there.
        MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class, intent).setup().get();
        // The detail loads its selector off the main thread; the name appearing marks the load as
        // finished.
        MainThread.runUntil("the detail of " + name, () -> text(detail, R.id.text_view_name).equals(name));
        Ui.settle();
        return detail;
    }

    static String text(MaterialDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewTechnicalAndApplicationTextsSwitch() throws Exception {
        MaterialDetailActivity activity = open(MaterialsActivityTest.MATTE);
        assertEquals("Structured looks for bonnets, roofs and mirrors.", text(activity, R.id.text_view_selector_detail));

        // The three buttons swap the same text view between the overview, technical and
        // application texts. Pressing overview again brings back the first text unchanged.
        activity.findViewById(R.id.button_selector_technical).performClick();
        assertEquals("Cast vinyl film with a structured surface, 1.52 m wide.", text(activity, R.id.text_view_selector_detail));

        activity.findViewById(R.id.button_selector_application).performClick();
        assertEquals("Heat the film gently before stretching it over edges.", text(activity, R.id.text_view_selector_detail));

        activity.findViewById(R.id.button_selector_overview).performClick();
        assertEquals("Structured looks for bonnets, roofs and mirrors.", text(activity, R.id.text_view_selector_detail));
    }

    @Test
    public void thePdfDownloadsAndOpensThroughAChooser() throws Exception {
        MaterialDetailActivity activity = open(MaterialsActivityTest.MATTE);

        activity.findViewById(R.id.button_pdf).performClick();
        // The PDF downloads in the background; the wait ends as soon as any activity has been
        // started.
        MainThread.runUntil("a screen started", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the VIEW intent, whose content URI comes from the app's FileProvider
        // authority.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        Uri pdf = view.getData();
        assertEquals("com.meldenex.carwrapper.FileProvider", pdf.getAuthority());
        File file = new FileManager(activity).getPdfFile(MaterialsActivityTest.MATTE_ID, "Car Wrapper-en.pdf");
        // The saved copy must equal the server's blob byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/blobs/matte-carbon-en.pdf").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aPdfMissingOnTheServerShowsTheErrorToast() throws Exception {
        // Before open(), the English PDF key is pointed at a blob the server lacks, so the
        // download fails.
        JsonObject pdfs = new JsonObject();
        pdfs.addProperty("en", "no-such.pdf");
        MaterialsActivityTest.selectorOf(api, MaterialsActivityTest.MATTE_ID).add("technicalDescriptionPDFBlobKeyDict", pdfs);
        MaterialDetailActivity activity = open(MaterialsActivityTest.MATTE);

        activity.findViewById(R.id.button_pdf).performClick();
        MainThread.runUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The PDF could not be downloaded.", ShadowToast.getTextOfLatestToast());
        // After the failure, the PDF button is still shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_pdf).getVisibility());
    }

    @Test
    public void deleteRemovesTheDownloadedData() throws Exception {
        MaterialDetailActivity activity = open(MaterialsActivityTest.STARTER);
        // The bundled Starter selector is already downloaded, so its button reads Open.
        assertEquals("Open", text(activity, R.id.text_view_button_price));

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Deleting runs in the background. When the button reads Free again, the deletion is done
        // and the selector's foils must be gone from the database.
        MainThread.runUntil("the price back at Free", () -> text(activity, R.id.text_view_button_price).equals("Free"));

        assertTrue(app.getDao().getFoilDao().getFoilForSelectorId(MaterialsActivityTest.STARTER_ID).isEmpty());
    }

    @Test
    public void openListsTheFoilsOfADownloadedSelector() throws Exception {
        MaterialDetailActivity activity = open(MaterialsActivityTest.STARTER);

        // On a downloaded selector, the price button starts the foils list. That list is built
        // from the intent and must show three foils under the selector's name.
        activity.findViewById(R.id.button_price).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        FoilsListActivity foils = Robolectric.buildActivity(FoilsListActivity.class, intent).setup().get();
        MainThread.runUntil("three foils listed", () -> FoilsListActivityTest.rows(foils) == 3);
        assertEquals(MaterialsActivityTest.STARTER, ((TextView) foils.findViewById(R.id.text_view)).getText().toString());
    }
}
