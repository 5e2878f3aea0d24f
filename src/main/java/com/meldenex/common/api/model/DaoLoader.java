package com.meldenex.common.api.model;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Caches the last result so a restarted loader can show it at once. A null result counts as "no
 * data" and always triggers a new load.
 */
public abstract class DaoLoader<E> extends AsyncTaskLoader<E> {
  private E mData;

  public DaoLoader(Context context) {
    super(context);
  }

  /**
   * Handles a request to start the Loader.
   */
  @Override
  protected void onStartLoading() {
    if (mData != null) {
      // If we currently have a result available, deliver it
      // immediately.
      deliverResult(mData);
    }

    if (takeContentChanged() || mData == null) {
      // If the data has changed since the last time it was loaded
      // or is not currently available, start a load.
      forceLoad();
    }
  }

  /**
   * Handles a request to stop the Loader.
   */
  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  @Override
  public void deliverResult(E data) {
    // Results arriving after a reset are dropped and not cached.
    if (isReset()) {
      // An async query came in while the loader is reset
      return;
    }

    // The result is cached even while stopped, so the next onStartLoading delivers it.
    mData = data;

    if (isStarted()) {
      // If the Loader is in a started state, deliver the results to the
      // client. The superclass method does this for us.
      super.deliverResult(data);
    }
  }
}
