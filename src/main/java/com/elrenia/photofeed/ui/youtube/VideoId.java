/*
 * Marks a YouTube ID string as a video ID via YouTubeId.
 */
package com.elrenia.photofeed.ui.youtube;

public class VideoId extends YouTubeId {

    public VideoId(final String pId) {
        super(pId);
    }
}
