/*
 * Fetches blobs through Api.sendSync against the test server and checks that a file is written
 * only when the request succeeds.
 */
package com.meldenex.common.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.meldenex.carwrapper.android.App;
import com.meldenex.common.api.model.requests.BlobsGetRequest;
import com.meldenex.server.ApiServer;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void downloadWritesTheFileOnlyOnSuccess() throws Exception {
        File target = new File(app.getFilesDir(), "downloaded");
        File missing = new File(app.getFilesDir(), "missing");

        // Error code 0 on success, and the target holds exactly the bytes of the server's data
        // file.
        assertEquals(0, new Api().sendSync(new BlobsGetRequest("brand-roadster-co.png", target, app.getAppSettings()), null).errorCode);
        assertArrayEquals(Files.readAllBytes(new File(ApiServer.DEFAULT_DATA, "blobs/brand-roadster-co.png").toPath()), Files.readAllBytes(target.toPath()));

        // An unknown blob yields -1, and the target path is not created, so no empty or partial
        // file is left.
        assertEquals(-1, new Api().sendSync(new BlobsGetRequest("no-such-blob", missing, app.getAppSettings()), null).errorCode);
        assertFalse(missing.exists());
    }
}
