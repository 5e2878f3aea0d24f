/*
 * Adds up elapsed time over start/stop runs using System.nanoTime, which is meant for measuring
 * intervals rather than clock time. Each stop adds the finished run to elapsedNanos. While
 * running, elapsed also counts the open run since startNanos, so reading it never stops the watch.
 */
package com.meldenex.carwrapper.android.utils.stopwatch;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Measures elapsed time over one or more start/stop runs, which add up.
 */
public final class Stopwatch {
    private boolean running;
    private long elapsedNanos;
    private long startNanos;

    public static Stopwatch createUnstarted() {
        return new Stopwatch();
    }

    public static Stopwatch createStarted() {
        return new Stopwatch().start();
    }

    private Stopwatch() {
    }

    public Stopwatch start() {
        running = true;
        startNanos = System.nanoTime();
        return this;
    }

    public Stopwatch stop() {
        elapsedNanos += System.nanoTime() - startNanos;
        running = false;
        return this;
    }

    public long elapsed(TimeUnit unit) {
        return unit.convert(elapsedNanos + (running ? System.nanoTime() - startNanos : 0), TimeUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        // The value is converted to whole microseconds first, so 1,234,567 ns reads as 1234 µs and
        // shows as "1.234 ms". Anything below a microsecond is dropped by the truncating convert.
        return String.format(Locale.US, "%.3f ms", elapsed(TimeUnit.MICROSECONDS) / 1000.0);
    }
}
