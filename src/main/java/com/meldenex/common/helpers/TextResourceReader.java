/*
 * Reads a raw resource stream fully into memory in 4096-byte chunks and decodes it as one UTF-8
 * string.
 */
package com.meldenex.common.helpers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a raw resource, such as a shader, as UTF-8 text.
 */
public class TextResourceReader {

    public static String readTextFileFromResource(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // All bytes are collected before decoding, so a multi-byte character split across two
            // reads still decodes whole.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            // A read failure becomes unchecked, so callers need no try block; the message keeps
            // the resource id.
            throw new RuntimeException("Can't read resource " + resourceId, e);
        }
    }

    private TextResourceReader() {
    }
}
