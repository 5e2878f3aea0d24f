/*
 * Starts an ApiServer with ApiServer.DEFAULT_DATA before the tests of a class that holds this as a
 * JUnit rule, and stops it after them.
 */
package com.meldenex.server;

import android.net.Uri;

import com.meldenex.carwrapper.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;

/**
 * Runs the API server stand-in for a test class, on the port that the app's apiUrl setting names.
 * Another test run on this machine may hold the port for a while, so binding is retried.
 */
public class TestApiServer extends ExternalResource {

    public ApiServer server;

    @Override
    protected void before() throws Throwable {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.apiUrl)).getPort();
        // Up to 601 binds, 500 ms apart, gives about 300 seconds of waiting before the last
        // BindException is thrown; any other failure ends the loop at once.
        for (int attempt = 0; ; attempt++) {
            try {
                server = ApiServer.start(port, ApiServer.DEFAULT_DATA);
                return;
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Override
    protected void after() {
        server.stop();
    }
}
