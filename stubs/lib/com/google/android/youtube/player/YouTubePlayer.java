/*
 * Stand-in for the YouTube Android player API (not served): only the fullscreen listener that the
 * link reader's rich payoff screen hands to its player.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }
}
