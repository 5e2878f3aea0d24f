/*
 * Stand-in for Crashlytics (com.crashlytics.android), whose crash reporting service isn't here:
 * a reported exception goes to the log.
 */
package com.crashlytics.android;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Crashlytics {
    private static final Logger LOG = Logger.getLogger(Crashlytics.class.getName());

    public static void logException(Throwable throwable) {
        LOG.log(Level.WARNING, "Reported exception", throwable);
    }
}
