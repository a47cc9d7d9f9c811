package com.elrenia.photofeed.ui.youtube;

/**
 * An Id class for Playlists.
 */
public class PlaylistId extends YouTubeId {

    /**
     * Adds nothing to YouTubeId; the separate type keeps playlist IDs apart from video IDs at
     * compile time.
     */
    public PlaylistId(final String pId) {
        super(pId);
    }
}
