/*
 * Computes a keyed SHA-1 HMAC over a string for request signing. Both the data and the key are
 * encoded as UTF-8 bytes, and the digest comes back as Base64 text.
 */
package com.meldenex.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing: an RFC 2104 HMAC-SHA1 of the data under the key, in Base64.
 */
public class Signature {

    private static final String HMAC_SHA1 = "HmacSHA1";

    public static String calculateRFC2104HMAC(String data, String key) throws SignatureException {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
            // NO_WRAP keeps the Base64 output on one line, with no line breaks inside it and no
            // trailing newline.
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Provider errors and keys that SecretKeySpec rejects with IllegalArgumentException
            // both reach the caller as the one checked SignatureException.
            throw new SignatureException("Failed to generate HMAC", e);
        }
    }
}
