/*
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.meldenex.common.utils;

import android.net.Uri;

/**
 * Small shared helpers.
 */
public class Util {
    private static final String ASSET_URI_PREFIX = "file:///android_asset/";

    /**
     * The URI of a file in the app's assets, e.g. file:///android_asset/dir/name, which
     * StreamOpener opens.
     */
    public static Uri getAssetUri(String dir, String name) {
        // The parts are concatenated as given, with no escaping, before Uri.parse splits the
        // string.
        return Uri.parse(ASSET_URI_PREFIX + dir + "/" + name);
    }

    private Util() {
    }
}
