/*
 * Stand-in for the Android support library's LinearLayoutManager (no reachable registry serves it):
 * scrolls the stand-in RecyclerView to a row and finds the first row shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager
	{
	public LinearLayoutManager(Context context)
		{
		}

	/**
	 * This puts the row at the top, unlike the library's scroll-into-view.
	 */
	public void scrollToPosition(final int position)
		{
		final RecyclerView list = recyclerView;
		if (list == null)
			return;
		// Rows have no position until they are laid out, so the scroll waits for the layout pass.
		list.post(new Runnable()
			{
			@Override
			public void run()
				{
				View row = list.rows.getChildAt(position);
				if (row != null)
					list.scrollTo(0, row.getTop());
				}
			});
		}

	public int findFirstCompletelyVisibleItemPosition()
		{
		if (recyclerView == null)
			return RecyclerView.NO_POSITION;
		int top = recyclerView.getScrollY();
		int bottom = top + recyclerView.getHeight();
		for (int position = 0; position < recyclerView.rows.getChildCount(); position++)
			{
			View row = recyclerView.rows.getChildAt(position);
			if (row.getTop() >= top && row.getBottom() <= bottom)
				return position;
			}
		return RecyclerView.NO_POSITION;
		}
	}
