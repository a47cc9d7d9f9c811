package com.elrenia.photofeed.ui.widgets.internal;

import android.view.View;

/**
 * Exposes {@code setEmptyView(View)} and {@code setEmptyViewInternal(View)}
 * of a view that can show an empty view.
 */
public interface EmptyViewMethodAccessor {

    /**
     * Both methods take the view to show when there is no content.
     */
    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);
}
