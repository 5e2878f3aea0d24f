/*
 * Chooses how to open a URI by its scheme and path: a file URI under the asset folder goes to the
 * AssetManager, any other file URI to the file system, and every other scheme to the
 * ContentResolver.
 */
package com.meldenex.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a stream on a file, asset (file:///android_asset/...) or content URI.
 */
public class StreamOpener {
    private static final String ASSET_PATH = "/android_asset/";

    public static InputStream open(Context context, Uri uri) throws IOException {
        String path = uri.getPath();
        // This test must run before the plain file check, which would otherwise also take asset
        // URIs and look for them on disk.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && path != null && path.startsWith(ASSET_PATH)) {
            return context.getAssets().open(path.substring(ASSET_PATH.length()));
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(path);
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private StreamOpener() {
    }
}
