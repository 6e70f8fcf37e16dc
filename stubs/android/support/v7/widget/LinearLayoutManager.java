/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * Vertical list positioning on the attached view's ListView.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		recyclerView.pendingScrollPosition = position;
		recyclerView.listView.requestLayout();
	}

	/**
	 * NO_POSITION while no row is shown.
	 */
	public int findFirstCompletelyVisibleItemPosition() {
		final ListView listView = recyclerView.listView;
		if (listView.getChildCount() == 0) {
			return RecyclerView.NO_POSITION;
		}
		final View firstRow = listView.getChildAt(0);
		final int first = listView.getFirstVisiblePosition();
		return firstRow.getTop() < 0 ? first + 1 : first;
	}
}
