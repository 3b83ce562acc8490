/*
 * Saves a registered cache map on a worker thread. It enters the foreground, looks the map up in
 * AudioCacheService by the FILENAME extra and writes it with AudioCacheMap.write. Then it leaves
 * the foreground and broadcasts SAVED or ERROR locally with the file name. A name with no
 * registered map also ends in ERROR.
 */
package com.cyrevik.alminshawi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file in the app's files.
 */
public class AudioCacheSaver extends IntentService
{
	private static final int NOTIFICATION_ID = IdGenerator.next();

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the saver and the updater, which are started as foreground services.
	 */
	static Notification buildNotification(Context context)
	{
		// Posted on the audio_cache channel; the saver and the updater both show this notification
		// while they run.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setShowWhen(false)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(NOTIFICATION_ID, buildNotification(this));
		String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFile);
		// ERROR is the default; it is kept when the map is missing or the write throws.
		String action = "com.cyrevik.alminshawi.AudioCacheSaver.broadcast.ERROR";
		if (cacheMap != null)
		{
			try
			{
				cacheMap.write(this, cacheFile);
				action = "com.cyrevik.alminshawi.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
			}
		}
		// The notification is removed before the result is broadcast.
		stopForeground(true);

		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyrevik.alminshawi.extra.FILENAME", cacheFile);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
