/*
 * Asks the update manager to download a selector that the test API server doesn't have. It then
 * checks the broadcast sent back and the download bookkeeping left behind.
 */
package com.meldenex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.MainThread;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void aServerErrorIsBroadcastWithItsCodeAndEndsTheDownload() throws Exception {
        // The answer comes back asynchronously as a broadcast, so the test waits for it below.
        app.getUpdateManager().updateSwatchesWithSwatchId(42L, true, null);

        MainThread.runUntil("the selector's download answered", () -> broadcast(UpdateManager.TYPE_FOIL_RESPONSE) != null);
        Intent intent = broadcast(UpdateManager.TYPE_FOIL_RESPONSE);
        // The error code arrives as a string extra, "-1", and the message names the requested id.
        assertEquals("-1", intent.getStringExtra(UpdateManager.EXTRA_ERROR_CODE));
        assertEquals("No selector 42", intent.getStringExtra(UpdateManager.EXTRA_ERROR_MESSAGE));
        // No progress rows remain for selector 42 once the failed download ends.
        assertTrue(app.getDao().getDownloadDao().getFilesDownloadProgress(42, FileDownloadType.Selector).isEmpty());
    }

    /** The update manager's broadcast of this type, or null before it. */
    private Intent broadcast(String type) {
        // Scans every broadcast the application has sent so far and returns the first one that
        // matches both the action and the type.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (UpdateManager.ACTION_INFO.equals(intent.getAction()) && type.equals(intent.getStringExtra(UpdateManager.EXTRA_TYPE))) {
                return intent;
            }
        }
        return null;
    }
}
