/*
 * Holds one ID string, set at construction, for its subclasses to share.
 */
package com.elrenia.photofeed.ui.youtube;

/**
 * Base of the YouTube ID types, holding the ID string.
 */
public class YouTubeId {

    /** The ID **/
    protected String mId;

    public YouTubeId(final String pId) {
        mId = pId;
    }

    public String getId() {
        return mId;
    }
}
