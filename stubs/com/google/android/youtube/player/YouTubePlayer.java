/*
 * Stand-in for the YouTube player API (com.google.android.youtube.player), which isn't served and
 * plays through the YouTube app, a host that isn't here: the player keeps the video it is asked to
 * cue. See YouTubePlayerFragment.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void cueVideo(String videoId);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
