/*
 * Connects Http's per-file progress callback to a selector download: each fraction of the current
 * texture goes to SelectorDownloadTask.reportProgress, which scales it over all the selector's
 * files.
 */
package com.meldenex.common;

import com.meldenex.common.api.Http;

/**
 * Forwards each Http progress value unchanged to the owner's reportProgress method.
 */
public final class SelectorDownloadProgressListener implements Http.ProgressListener {
    public final UpdateManager.SelectorDownloadTask owner;

    public SelectorDownloadProgressListener(UpdateManager.SelectorDownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(float progress) {
        this.owner.reportProgress(progress);
    }
}
