/*
 * Stand-in for the Android support library's RecyclerView (no reachable registry serves it): a
 * vertical scrolling list that creates and binds one row per adapter item whenever an adapter is
 * set or reports a change. No recycling: the lists here are short.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView
	{
	public static final int NO_POSITION = -1;

	final LinearLayout rows;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

	public void setHasFixedSize(boolean hasFixedSize)
		{
		}

	public void setLayoutManager(LayoutManager layoutManager)
		{
		layoutManager.recyclerView = this;
		}

	public Adapter getAdapter()
		{
		return adapter;
		}

	public void setAdapter(Adapter adapter)
		{
		this.adapter = adapter;
		// A null adapter throws here, where the library accepts null and clears the list.
		adapter.recyclerView = this;
		bindRows();
		}

	@SuppressWarnings("unchecked")
	void bindRows()
		{
		rows.removeAllViews();
		for (int position = 0; position < adapter.getItemCount(); position++)
			{
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			adapter.onBindViewHolder(holder, position);
			rows.addView(holder.itemView);
			}
		}

	public abstract static class Adapter<VH extends ViewHolder>
		{
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged()
			{
			if (recyclerView != null && recyclerView.adapter == this)
				recyclerView.bindRows();
			}
		}

	public abstract static class ViewHolder
		{
		public final View itemView;

		public ViewHolder(View itemView)
			{
			this.itemView = itemView;
			}
		}

	public abstract static class LayoutManager
		{
		RecyclerView recyclerView;
		}
	}
