package com.cyrevik.alminshawi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the album, artist, year and title tags of one track with MediaMetadataRetriever.
public abstract class AudioMetadataLoader<Track> extends TrackInfoLoader<Track, String[]>
	{
	public interface Listener
		{
		void onPropertiesLoaded(String album, String artist, String year, String title);

		void onMetadataNotFound(String title);
		}

	private final Listener listener;

	protected AudioMetadataLoader(Listener listener)
		{
		this.listener = listener;
		}

	// Points the retriever at the track; throws when the track cannot be read.
	protected abstract void setDataSource(MediaMetadataRetriever retriever, Track track);

	@Override
	protected String[] doInBackground(Track... tracks)
		{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
			{
			// Only the first track is read. Further arguments are ignored.
			setDataSource(retriever, tracks[0]);
			// The order album, artist, year, title is what onPostExecute indexes by. A missing tag
			// comes back as null.
			return (new String[]
				{
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
				});
			}
		catch (RuntimeException e)
			{
			// Any runtime failure while reading becomes null, which onPostExecute reports as no
			// metadata.
			return (null);
			}
		finally
			{
			// The retriever is released whether or not reading succeeded.
			try
				{
				retriever.release();
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			}
		}

	@Override
	protected void onPostExecute(String[] tags)
		{
		// null: the track could not be read; the listener falls back to the playlist title
		if (tags == null)
			listener.onMetadataNotFound(null);
		else
			listener.onPropertiesLoaded(tags[0], tags[1], tags[2], tags[3]);
		}
	}
