package com.meldenex.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.AppSettings;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.requests.FeedbackPostRequest;
import com.meldenex.common.api.model.requests.RequestBase;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.server.ApiServer;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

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
            assertEquals(0, new Api().sendSync(new Download("api-test-blob", target), null).errorCode);
            assertEquals("blob bytes", new String(Files.readAllBytes(target.toPath())));

            assertEquals(-1, new Api().sendSync(new Download("no-such-blob", missing), null).errorCode);
            assertFalse(missing.exists());
        } finally {
            assertTrue(blob.delete());
        }
    }

    private class Download extends RequestBase {
        private final String key;
        private final File output;

        Download(String key, File output) {
            super(GET, app.getAppSettings());
            this.key = key;
            this.output = output;
        }

        @Override
        public String getURL() {
            return getAppSettings().getApiUrl() + "/" + BLOBS + "/" + key;
        }

        @Override
        public File getOutputToFile() {
            return output;
        }

        @Override
        public ResponseBase parseResponse(String json) {
            return null;
        }

        @Override
        public String getHTTPBody() {
            return null;
        }

        @Override
        public HashMap<String, String> getHTTPHeaders() {
            return null;
        }

        @Override
        public HashMap<String, String> getHTTPParams() {
            return null;
        }
    }
}
