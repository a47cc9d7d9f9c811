/*
 * Scrolls the list to its last row whenever the view gets shorter, so the newest row stays visible
 * above whatever took the space.
 */
package com.elrenia.photofeed.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that keeps its last row in view when its height shrinks, e.g. when the keyboard opens.
 */
public class ShowLastItemListView extends ListView {

	public ShowLastItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (h < oldh) {
			// Posted: the new size is laid out first
			post(new Runnable() {
				public void run() {
					// getCount() is read when the post runs, so rows added in the meantime are
					// counted.
					setSelection(getCount() - 1);
				}
			});
		}
	}
}
