package com.cyrevik.alminshawi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Tags of a track on the network, read from its URL.
public class StreamMetadataLoader extends AudioMetadataLoader<String>
	{
	public StreamMetadataLoader(Listener listener)
		{
		super(listener);
		}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, String url)
		{
		// the form with headers is the one that accepts http(s) URLs
		retriever.setDataSource(url, new HashMap<String, String>());
		}
	}
