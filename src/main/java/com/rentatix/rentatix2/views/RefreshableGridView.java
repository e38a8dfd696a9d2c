/*
 * A grid that lets the user drag past its top to drive a pull-to-refresh header. overScrollBy
 * reports the pull to the header while the grid is over-scrolled at the top. onScrollStateChanged
 * snaps the grid back and reports the release once scrolling stops.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.rentatix.rentatix.application.Logger;

public class RefreshableGridView extends RentatixGridView implements AbsListView.OnScrollListener {

	private static final Logger log = new Logger("Refresh");

	private PullRefreshHeader refreshListener;
	public RefreshableGridView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setOnScrollListener(this);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	public final void setRefreshListener(final PullRefreshHeader listener){
		refreshListener = listener;
	}

	@Override
	protected boolean overScrollBy(final int deltaX, int deltaY,
								   final int scrollX, final int scrollY, final int scrollRangeX,
								   final int scrollRangeY, final int maxOverScrollX,
								   final int maxOverScrollY, final boolean isTouchEvent) {
		final int headerDelta = 100;
		final boolean r;

		// Pull mode applies when the grid is already above its top, or is at the top and being
		// dragged downward.
		if (refreshListener != null
				&& refreshListener.isPullEnabled()
				&& (scrollY < 0 || (scrollY == 0 && deltaY < 0))) {
			if (deltaY < 0) {
				// A downward drag is quartered, so −40 becomes −10, and the over-scroll is capped
				// at 100 px.
				deltaY /= 4;
			}

			// The header receives the scroll position from before this move.
			refreshListener.onPull(scrollY);
			r = super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
					scrollRangeX, scrollRangeY, maxOverScrollX, headerDelta,
					isTouchEvent);
		} else {
			r = super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
					scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
					isTouchEvent);
		}

		return r;
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// Only a grid still pulled above its top is reset.
				if(getScrollY() < 0) {
					// restore the Y scroll back to zero (that is, display only the content)
						scrollTo(0, 0);
						if (refreshListener != null){
							refreshListener.onRelease();
						}
				}
			}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
	}
}
