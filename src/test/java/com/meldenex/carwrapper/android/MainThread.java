/*
 * Polls a condition while driving Robolectric's paused main looper, so a test can wait for work
 * that other threads finish and post back to the main thread.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, its clock going on, until a condition holds, while the server's and
 * billing's answers, loaders and background tasks arrive from other threads.
 */
public class MainThread {

    /** Fails, naming what was awaited, when it isn't reached in twenty seconds. */
    public static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what + " not reached in twenty seconds", System.currentTimeMillis() < end);
            // Runs the main-looper tasks that fall due within the next 50 ms of the looper's
            // clock. Then the loop sleeps 20 ms of real time so other threads can post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Runs whatever the last round left due now, so the caller sees a settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
