/*
 * Checks how a request builds its Basic authorization header from a login and password.
 */
package com.meldenex.common.api.model.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RequestBaseTest {

    private final RequestBase request = new FeedbackPostRequest("hi", null);

    @Test
    public void basicHeaderDropsAccentsAndNonAsciiCharacters() {
        request.setLoginAndPassword("café@example.com", "pässwörd✓");

        String header = request.getAuthorizationHeader();

        assertEquals("Basic ", header.substring(0, 6));
        assertEquals("cafe@example.com:password", new String(Base64.decode(header.substring(6), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void noHeaderWithoutBothLoginAndPassword() {
        // A null or empty login or password gives no header at all, not a header with an empty
        // part.
        assertNull(request.getAuthorizationHeader());
        request.setLoginAndPassword("anna@example.com", "");
        assertNull(request.getAuthorizationHeader());
        request.setLoginAndPassword(null, "secret");
        assertNull(request.getAuthorizationHeader());
    }
}
