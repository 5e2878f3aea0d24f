/*
 * Lets a background task reach its owner only through a weak reference, which the garbage
 * collector may clear while the task runs.
 */
package com.meldenex.common.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its owner (usually an activity) weakly, so a running task doesn't keep
 * a closed screen alive. getRef() is null once the owner is gone.
 */
public abstract class WeakAsyncTask<T, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final WeakReference<T> ref;

    public WeakAsyncTask(T ref) {
        this.ref = new WeakReference<>(ref);
    }

    protected T getRef() {
        // Each call may return null, and one call can return the owner while the next does not, so
        // callers check the result every time.
        return ref.get();
    }
}
