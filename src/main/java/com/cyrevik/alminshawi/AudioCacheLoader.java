/*
 * Loads a saved cache map on a worker thread. It reads the file named in the FILENAME extra,
 * registers the map with AudioCacheService and reports the outcome in a local broadcast. That
 * broadcast carries the file name and the caller's MERGE_AND_DELETE flag.
 */
package com.cyrevik.alminshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a map registered under the file's name.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
		String action;
		try
		{
			// Registration follows only a complete read, so an unreadable file registers nothing.
			AudioCacheService.registerCacheMap(cacheFile, AudioCacheMap.read(this, cacheFile));
			action = "com.cyrevik.alminshawi.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException e)
		{
			// A missing file gets its own action, apart from a corrupt one.
			action = "com.cyrevik.alminshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			action = "com.cyrevik.alminshawi.AudioCacheLoader.broadcast.ERROR";
		}

		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyrevik.alminshawi.extra.FILENAME", cacheFile);
		// The flag is passed back unchanged, defaulting to false.
		broadcast.putExtra("com.cyrevik.alminshawi.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.cyrevik.alminshawi.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
