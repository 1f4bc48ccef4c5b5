package com.obrafen.philips.speakerset;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * SwipeRefreshLayout whose list is not its direct child: the list set by setListView decides
 * whether a downward swipe refreshes (list at its top) or scrolls the list up.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

	private ListView mListView = null;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	public boolean canChildScrollUp() {
		if (mListView != null) {
			return ViewCompat.canScrollVertically(mListView, -1);
		}
		return super.canChildScrollUp();
	}
}
