/*
 * Stand-in for AppUpdater (com.github.javiersantos.appupdater), which checks the app store for a
 * newer version. The store isn't here, so the check finds no update and shows nothing.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;

import java.util.logging.Logger;

public class AppUpdater {
    private static final Logger LOG = Logger.getLogger(AppUpdater.class.getName());

    private final Context context;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public void start() {
        LOG.info("No update found for " + context.getPackageName() + ": the store isn't reachable here");
    }
}
