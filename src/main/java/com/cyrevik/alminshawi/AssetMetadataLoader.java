package com.cyrevik.alminshawi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Tags of a bundled track, read through its asset file descriptor (closed once read).
public class AssetMetadataLoader extends AudioMetadataLoader<AssetFileDescriptor>
	{
	public AssetMetadataLoader(Listener listener)
		{
		super(listener);
		}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor)
		{
		try
			{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			}
		finally
			{
			// The descriptor is closed even when setDataSource throws. The exception still reaches
			// the caller.
			try
				{
				descriptor.close();
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			}
		}
	}
