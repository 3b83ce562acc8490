/*
 * Handles SET_DOWNLOADED intents on a worker thread. It sets the key's path, pins it and marks it
 * DOWNLOADED in the named cache file's map, then writes that file. The map comes from
 * AudioCacheService when registered, else from the file, else starts empty. The outcome goes out
 * as a local broadcast keyed by KEY: SAVED with the path and autoplay extras, or ERROR.
 */
package com.cyrevik.alminshawi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one and saves that file.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = IdGenerator.next();

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Other actions return before entering the foreground.
		if (!"com.cyrevik.alminshawi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyrevik.alminshawi.extra.KEY");
		String path = intent.getStringExtra("com.cyrevik.alminshawi.extra.PATH");
		Intent broadcast;
		try
		{
			// The registered map when the file is open somewhere, else the file's own entries.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFile);
			if (cacheMap == null && getFileStreamPath(cacheFile).exists())
				cacheMap = AudioCacheMap.read(this, cacheFile);
			// With no registered map and no file, a new map holding only this entry is written,
			// creating the file.
			if (cacheMap == null)
				cacheMap = new AudioCacheMap(null);

			cacheMap.setFilename(key, path);
			cacheMap.setCached(key, true);
			// setState comes last, so a status listener on a registered map sees the path and
			// pinned flag already set.
			cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
			// For a registered map this writes all of its entries, not only this one.
			cacheMap.write(this, cacheFile);

			broadcast = new Intent("com.cyrevik.alminshawi.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra("com.cyrevik.alminshawi.extra.PATH", path);
			broadcast.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", intent.getBooleanExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", false));
			// The autoplay PendingIntent is passed along unchanged, or null when absent.
			broadcast.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT"));
		}
		catch (IOException | IllegalArgumentException e)
		{
			// A failed read or write ends here, including a state name in the file that valueOf
			// rejects; this broadcast carries only the key.
			broadcast = new Intent("com.cyrevik.alminshawi.AudioCacheUpdater.broadcast.ERROR");
		}
		stopForeground(true);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyrevik.alminshawi.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
