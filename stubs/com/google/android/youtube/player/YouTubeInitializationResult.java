/*
 * Stand-in for the YouTube player API's initialization result (com.google.android.youtube.player).
 * The stand-in player always initializes, so no failure is ever handed out.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
