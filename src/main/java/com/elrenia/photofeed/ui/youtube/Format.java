package com.elrenia.photofeed.ui.youtube;

/**
 * A representation of a YouTube Format, identified by its numeric ID.
 */
public class Format {

    /** Format ID **/
    protected int mId;

    /**
     * Constructs a new {@link Format} from a format string whose first "/"-separated part is the ID.
     *
     * @param pFormatString the format string
     */
    public Format(final String pFormatString) {
        // Only the text before the first "/" is parsed, so "22/1280x720" gives ID 22; a
        // non-numeric first part throws NumberFormatException.
        mId = Integer.parseInt(pFormatString.split("/")[0]);
    }

    /**
     * Constructs a new {@link Format} with a given format ID.
     *
     * @param pId the Format's ID
     */
    public Format(final int pId) {
        mId = pId;
    }

    /**
     * Gets the ID of this Format.
     *
     * @return the Format's ID.
     */
    public int getId() {
        return mId;
    }

    /**
     * Two Formats are equal if they have the same ID.
     */
    @Override
    public boolean equals(final Object pObject) {
        // instanceof is false for null, so equals(null) returns false; a subclass instance with
        // the same ID also compares equal.
        return pObject instanceof Format && ((Format) pObject).mId == mId;
    }
}
