/*
 * Shows a Playlist in a RecyclerView, one inflated row per track, reading each row's text and
 * current-track highlight from the playlist at bind time. Clicks and context-menu requests go to
 * the two listeners with the row's index.
 */
package com.cyrevik.alminshawi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: title and description, the current track marked. A click plays the track, a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
	{
	interface OnTrackClickListener
		{
		void onTrackClick(int index);
		}

	interface OnTrackContextMenuListener
		{
		void onTrackContextMenu(ContextMenu menu, int index);
		}

	/**
	 * May be null, in which case the list has no rows.
	 */
	Playlist playlist;

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;

	PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist)
		{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		}

	void setPlaylist(Playlist playlist)
		{
		this.playlist = playlist;
		// Rebinds every row, so highlights and the indexes captured by listeners follow the new
		// playlist.
		notifyDataSetChanged();
		}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
		}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, final int position)
		{
		// getItem returns null for an index outside the playlist, shown as blank text.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		holder.descriptionView.setText(item != null ? item.description : "");

		// A current row gets a bold title and the primary colour with its alpha cut by the mask:
		// 0xFF3F51B5 & 0x33FFFFFF gives 0x333F51B5.
		boolean current = playlist.isCurrentTrack(position);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// the current row is tinted with a light shade of the theme's primary colour
		holder.itemView.setBackgroundColor(current ? (ThemeUtils.getPrimaryColor(context) & 0x33FFFFFF) : Color.TRANSPARENT);

		// The listeners capture this bind's index and are replaced on every rebind.
		holder.itemView.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View view)
				{
				clickListener.onTrackClick(position);
				}
			});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
				{
				contextMenuListener.onTrackContextMenu(menu, position);
				}
			});
		}

	@Override
	public int getItemCount()
		{
		// Zero rows for a null playlist, so onBindViewHolder never runs without one.
		return (playlist != null) ? playlist.size() : 0;
		}

	static class TrackViewHolder extends RecyclerView.ViewHolder
		{
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView)
			{
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.track_row_title);
			descriptionView = (TextView)itemView.findViewById(R.id.track_row_description);
			}
		}
	}
