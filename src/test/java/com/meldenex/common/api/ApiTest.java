package com.meldenex.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.AppSettings;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.requests.BlobsGetRequest;
import com.meldenex.common.api.model.requests.FeedbackPostRequest;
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
    public void signedFeedbackReachesTheServer() {
        Response response = new Api().sendSync(new FeedbackPostRequest("Great app", app.getAppSettings()), null);

        assertEquals(0, response.errorCode);
        assertEquals("Great app", api.server.list("feedbacks").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void wrongSecretIsRefused() {
        IAppSettings wrongSecret = new AppSettings(app) {
            @Override
            public String getApiSecretKey() {
                return "not-the-secret";
            }
        };

        Response response = new Api().sendSync(new FeedbackPostRequest("Great app", wrongSecret), null);

        assertEquals(-1, response.errorCode);
        assertEquals(0, api.server.list("feedbacks").size());
    }

    @Test
    public void downloadWritesTheFileOnlyOnSuccess() throws Exception {
        File blobs = new File(ApiServer.DEFAULT_DATA, "blobs");
        blobs.mkdirs();
        File blob = new File(blobs, "api-test-blob");
        Files.write(blob.toPath(), "blob bytes".getBytes());
        File target = new File(app.getFilesDir(), "downloaded");
        File missing = new File(app.getFilesDir(), "missing");
        try {
            assertEquals(0, new Api().sendSync(new BlobsGetRequest("api-test-blob", target, app.getAppSettings()), null).errorCode);
            assertEquals("blob bytes", new String(Files.readAllBytes(target.toPath())));

            assertEquals(-1, new Api().sendSync(new BlobsGetRequest("no-such-blob", missing, app.getAppSettings()), null).errorCode);
            assertFalse(missing.exists());
        } finally {
            assertTrue(blob.delete());
        }
    }
}
