/*
 * Supplies the feed grid for the pull-to-refresh layout: a single stretched column with fixed
 * vertical spacing, plus the test that tells the base class when a downward drag should pull the
 * header instead of scrolling the grid.
 */
package com.elrenia.photofeed.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.widgets.internal.EmptyViewMethodAccessor;
import com.elrenia.photofeed.ui.widgets.internal.PullToRefreshBase;

/**
 * GridView of the feeds under a pull to refresh header.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// An InternalGridView, whose setEmptyViewInternal reaches GridView.setEmptyView directly.
		GridView gv = new InternalGridView(context);

		// One column: StreamsAdapter sizes each cover to the screen's width
		gv.setNumColumns(1);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.gallery_spacing));
		return gv;
	}

	/**
	 * At the top when empty, or when the first row shows whole.
	 */
	@Override
	protected boolean isReadyForPull() {
		GridView gv = getRefreshableView();
		Adapter adapter = gv.getAdapter();
		if (adapter == null || adapter.isEmpty()) return true;

		// A first row scrolled partly off has its top above the padding, e.g. top -12 with padding
		// 0 gives false; a missing child at position 0 also gives false.
		if (gv.getFirstVisiblePosition() == 0) {
			View firstVisibleChild = gv.getChildAt(0);
			if (firstVisibleChild != null) {
				return firstVisibleChild.getTop() >= gv.getPaddingTop();
			}
		}
		return false;
	}

	class InternalGridView extends GridView implements EmptyViewMethodAccessor {

		public InternalGridView(Context context) {
			super(context);
		}

		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
