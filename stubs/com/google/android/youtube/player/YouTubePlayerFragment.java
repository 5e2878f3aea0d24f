/*
 * Stand-in for the YouTube player API's framework fragment (com.google.android.youtube.player). The
 * real one plays through the YouTube app, which isn't here. This one initializes at once, with a
 * player that keeps the video it is asked to cue and shows its id in the fragment's view.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView videoView;
    private String cuedVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        videoView.setText(cuedVideo);
        return videoView;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The key is ignored and success comes synchronously inside this call, whereas the real
        // fragment checks the key and reports later.
        listener.onInitializationSuccess(this, videoId -> {
            cuedVideo = videoId;
            if (videoView != null) {
                videoView.setText(videoId);
            }
        }, false);
    }
}
