/*
 * Robolectric tests of two small screens. Sending feedback leaves the typed message on the test
 * API server, and the about screen shows the app's version string.
 */
package com.meldenex.carwrapper.android;

import static com.meldenex.carwrapper.android.MainThread.runUntil;
import static com.meldenex.carwrapper.android.Screens.click;
import static com.meldenex.carwrapper.android.Screens.type;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.meldenex.carwrapper.R;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Rule
    public TestApiServer api = new TestApiServer();

    @Test
    public void sendingFeedbackLeavesTheMessageWithTheServer() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(activity, R.id.editText_message, "Please add more matte foils");
        click(activity, R.string.sendButton);

        // The screen finishing marks the end of the send, so the test waits on that rather than on
        // a fixed delay.
        runUntil("the reply", activity::isFinishing);
        // The first entry the server holds under feedbacks must carry the typed text as its
        // message field.
        assertEquals("Please add more matte foils", api.server.list("feedbacks").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("v 1.2.0", ((TextView) activity.findViewById(R.id.textView_version)).getText().toString());
    }
}
