package com.meldenex.common;

import com.meldenex.common.api.Http;

/**
 * Forwards each Http progress value unchanged to the owner's reportProgress method.
 */
public final class UpdateManager9ProgressListener implements Http.ProgressListener {
    public final UpdateManager.AnonymousClass9 owner;

    public UpdateManager9ProgressListener(UpdateManager.AnonymousClass9 owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(float progress) {
        this.owner.reportProgress(progress);
    }
}
