/*
 * Keeps one in-memory audio cache map as the current one and registers it in a static name-to-map
 * registry, so that the loader, saver and updater services started from here can work by file name
 * alone. Saving and loading run in those separate services, and each result comes back as a local
 * broadcast that an inner receiver matches against savingFile or loadingFile. A download starts a
 * FileDownloader intent, raises activeDownloads, adds its key to pendingDownloads and puts the
 * service in the foreground. Each finish, cancel or error lowers the count, and when it reaches
 * zero unsaved changes are saved and the foreground ends. Status changes in the map go through
 * statusListener, which stamps lastChangeMillis and rebroadcasts them.
 */
package com.cyrevik.alminshawi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Static registry from cache file name to its map, shared by all instances and created on
	 * first registration, so getCacheMap returns null until then. Maps stay here after the service
	 * is destroyed.
	 */
	private static Map<String,AudioCacheMap> cacheMaps = null;
	/**
	 * Name of the cache file the live cacheMap belongs to, empty when none. SAVE_CACHE and
	 * LOAD_CACHE fall back to it when their intent has no name, and saveIfChanged only saves under
	 * it.
	 */
	String currentFile = "";

	/**
	 * A null cacheMap removes the entry instead of storing it, and a later map under the same name
	 * replaces the earlier one. Empty or null names are ignored.
	 */
	public static void registerCacheMap(String cacheFile, AudioCacheMap cacheMap)
	{
		if (cacheFile == null || cacheFile.length() == 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>(); // A thread-safe HashMap implementation
		if (cacheMaps == null)
			return;
		if (cacheMap != null)
			cacheMaps.put(cacheFile, cacheMap);
		else
			cacheMaps.remove(cacheFile);
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is stored under
	 * that name.
	 */
	public static AudioCacheMap getCacheMap(String cacheFile)
	{
		if (cacheFile == null || cacheFile.length() <= 0 || cacheMaps == null)
			return null;
		return cacheMaps.get(cacheFile);
	}

	/**
	 * Reads the "notfound_" plus name flag from the private preferences file that markNotFound
	 * writes. cacheFile must not be null, because its length is read before anything else.
	 */
	static boolean hasNotFound(Context context, String cacheFile)
	{
		if (cacheFile.length() <= 0)
			return false;
		boolean notFound = false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
			notFound = prefs.getBoolean("notfound_" + cacheFile,false);
		return notFound;
	}

	/**
	 * The flag is written asynchronously by apply(), and nothing in this file ever clears it
	 * again.
	 */
	private static void markNotFound(Context context, String cacheFile)
	{
		if (cacheFile == null || cacheFile.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putBoolean("notfound_" + cacheFile, true);
			editor.apply();
		}
	}

	/**
	 * Handed to every map that becomes current, so a delete the map performs is turned into a
	 * DELETED broadcast or an ERROR broadcast carrying a readable message.
	 */
	private AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener()
	{
		@Override
		public final void onDeleteResult(String key, String filename, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(key, filename);
			else
				broadcastFileError(key, getString(R.string.unable_to_delete_file, filename) );
		}
	};

	/**
	 * The field initializer runs before onCreate, so a map exists from construction. onCreate
	 * replaces it only when it is null or AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	LocalBroadcastManager broadcastManager;
	private Set<String> pendingDownloads = null; // concurrent downloads usually limited to 1, but other autoplays can be queued
	/**
	 * Counts downloads this service is still waiting on. Each start raises it and each finish,
	 * cancel or error for a pending key lowers it, clamped at zero. Reaching zero saves and leaves
	 * the foreground.
	 */
	private int activeDownloads;
	private String queuedFile = ""; // next cache map to load after saving current map
	// time of last unsaved change
	private long lastChangeMillis;
	/**
	 * Start time of the last save that completed. hasUnsavedChanges compares lastChangeMillis
	 * against it.
	 */
	private long lastSaveMillis;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update changes the same ongoing notification instead
	 * of creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new AudioBinder<>(this);
	}

	/**
	 * The "audio_cache" channel id must match the channel created in onCreate, or the notification
	 * has no channel on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// All traffic with the downloader, saver, loader and updater uses this process-local
		// manager. That includes the receivers registered below and every broadcast sent to
		// clients.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// A low-importance channel that is hidden on the lock screen, with no badge, lights or
			// vibration, for the ongoing download notification.
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteCallback);


		// Routes status changes of the map into statusListener, which stamps lastChangeMillis and
		// rebroadcasts them.
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only while its field is null. onDestroy sets the fields back
		// to null, so a recreated service registers them again.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.alminshawi.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.cyrevik.alminshawi.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.cyrevik.alminshawi.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.cyrevik.alminshawi.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.cyrevik.alminshawi.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.alminshawi.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.cyrevik.alminshawi.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.cyrevik.alminshawi.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// An empty savingFile means no save is in flight, so the first request for any
				// name goes through.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.alminshawi.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.cyrevik.alminshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.cyrevik.alminshawi.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.cyrevik.alminshawi.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.cyrevik.alminshawi.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.cyrevik.alminshawi.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.cyrevik.alminshawi.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no result broadcast reaches a service that is being
		// torn down.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Last save request before the service goes away.
		saveIfChanged();

		// The map can stay in the static registry after this service is gone, so its listeners are
		// detached and it no longer calls back into this instance.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, instead of onBind, when clients bind
		// again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action string. Every branch falls through to START_NOT_STICKY, and
		// unknown actions are ignored.
		final String action = intent.getAction();

		if (action.equals("com.cyrevik.alminshawi.AudioCache.action.START"))
		{
			// Nothing to do; starting the service is enough.
		}

		else if (action.equals("com.cyrevik.alminshawi.AudioCache.action.SAVE_CACHE"))
		{
			// The save target comes from the FILENAME extra, or currentFile when that extra is
			// missing or empty.
			String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
			// Fall back to the current cache file when none is given.
			if ((cacheFile == null || cacheFile.length() == 0) && currentFile != null && currentFile.length() > 0)
				cacheFile = currentFile;
			// With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
			// since the last completed save started.
			boolean onlyIfChanged = intent.getBooleanExtra("com.cyrevik.alminshawi.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged == false || hasUnsavedChanges())
				requestSave(cacheFile);
		}

		else if (action.equals("com.cyrevik.alminshawi.AudioCache.action.LOAD_CACHE"))
		{
			String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
			// Fall back to the current cache file when none is given.
			if ((cacheFile == null || cacheFile.length() == 0) && currentFile != null && currentFile.length() > 0)
				cacheFile = currentFile;
			// loadFile ignores an empty name and a repeat of the file already loading.
			loadFile(cacheFile);
		}

		else if (action.equals("com.cyrevik.alminshawi.AudioCache.action.SET_ITEM"))
		{
			// Not handled.
		}

		else if (action.equals("com.cyrevik.alminshawi.AudioCache.action.DOWNLOAD"))
		{
			// Missing boolean extras default to false, and a missing AUTOPLAY_INTENT becomes null.
			downloadFile(intent.getStringExtra("com.cyrevik.alminshawi.extra.FROM_URI"),
						 intent.getBooleanExtra("com.cyrevik.alminshawi.extra.OVERWRITE", false),
						 intent.getBooleanExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", false),
						 (PendingIntent) intent.getParcelableExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT"));
		}

		else if (action.equals("com.cyrevik.alminshawi.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra("com.cyrevik.alminshawi.extra.FROM_URI"));
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// redeliver this command.
		return START_NOT_STICKY;
	}

	private boolean hasUnsavedChanges()
	{
		// Strictly greater. For example, with a change at 1300 and a completed save started at
		// 1200, changes are unsaved; with a change at 1000, they are not.
		return lastChangeMillis > lastSaveMillis;
	}

	/**
	 * Saves whether or not anything changed. saveCacheFile still drops the request when the same
	 * name is already being saved.
	 */
	final void requestSave(String cacheFile)
	{
		saveCacheFile(cacheFile, cacheMap);
	}

	/**
	 * Name of the file whose save is running, empty when none. It is used to drop duplicate
	 * requests and to match saver results.
	 */
	private String savingFile;
	/**
	 * Taken when a save starts and copied into lastSaveMillis only when that same save reports
	 * SAVED.
	 */
	private long saveStartMillis;

	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			// With an empty currentFile, saveCacheFile returns at once and the changes stay
			// counted as unsaved.
			saveCacheFile(currentFile, cacheMap);
		}
	}

	/**
	 * The saver receives only the name, so the map is registered under it first. A second request
	 * for the file already saving is dropped, not queued. A request for a different name
	 * overwrites savingFile, and the earlier save's result then no longer matches and is ignored.
	 */
	private void saveCacheFile(String cacheFile, AudioCacheMap cacheMap)
	{
		if (cacheFile == null || cacheFile.length() == 0 || cacheMap == null)
			return;
		if (cacheFile.equals(savingFile))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(cacheFile, cacheMap);
		intent.putExtra("com.cyrevik.alminshawi.extra.FILENAME", cacheFile);
		savingFile = cacheFile;
		saveStartMillis = System.currentTimeMillis();
		// On API 26 and above the started service must call startForeground soon after it starts.
		// On older versions ContextCompat falls back to startService.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Handles only results whose FILENAME equals savingFile. Every handled outcome clears
	 * savingFile and then loads queuedFile if it names a file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cyrevik.alminshawi.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(savingFile))
				{
					// Changes made while the saver was writing are newer than the save's start,
					// so they still count as unsaved.
					lastSaveMillis = saveStartMillis;

					// Clients are told with this service's own SAVED action, carrying the saved
					// file's name.
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.cyrevik.alminshawi.extra.FILENAME", cacheFile);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						// Load the cache file queued while saving.
						loadFile(queuedFile);
						// loadFile already clears queuedFile when the names match. Clearing it
						// here as well means a queued name never stays behind after its load
						// starts.
						queuedFile = "";
					}
				}
			}
			else if ("com.cyrevik.alminshawi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(savingFile))
				{
					// A cancelled save leaves lastSaveMillis unchanged, so its changes still count
					// as unsaved.
					broadcastCancelled(cacheFile);
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.cyrevik.alminshawi.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(savingFile))
				{
					// The error broadcast carries an empty file extra, so the name of the failed
					// file is not passed on.
					broadcastError();
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Name of the file being loaded, empty when none. A request for the same name is dropped while
	 * it is set.
	 */
	private String loadingFile;

	/**
	 * Starts AudioCacheLoader with startService and marks the name as loading; the outcome arrives
	 * later in AudioCacheLoaderReceiver.
	 */
	final void loadFile(String cacheFile)
	{
		if (cacheFile == null || cacheFile.length() == 0)
			return;
		if (cacheFile.equals(loadingFile))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.cyrevik.alminshawi.extra.FILENAME", cacheFile);
		loadingFile = cacheFile;
		startService(intent);
		if (cacheFile.equals(queuedFile))
			queuedFile = "";
	}

	/**
	 * Routes loader results. A merge-and-delete load replaces the current map; a plain load of the
	 * current file makes it current through setCurrentFile. Cancel and error results clear
	 * loadingFile only for the file being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cyrevik.alminshawi.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
				if (cacheFile != null && cacheFile.length() > 0)
				{
					// For example, with currentFile "a" and a merge load of "b": b's map is looked
					// up in the registry and mergeFrom is called on it with the current map. It
					// then becomes cacheMap and is registered under "a". File "b" is deleted,
					// flagged as not found and removed from the registry.
					if (intent.getBooleanExtra("com.cyrevik.alminshawi.extra.MERGE_AND_DELETE", false))
					{
						boolean merged = false;
						// Merging the current file into itself is skipped.
						if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentFile))
						{
							AudioCacheMap cacheMap = getCacheMap(cacheFile);
							if (cacheMap != null)
							{
								cacheMap.deleteListener = deleteCallback;
								cacheMap.statusListener = statusListener;

								// Skipped when the loaded map is already the current object, so a
								// map is never merged with itself.
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
								{
									cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = cacheMap;
								// registerCacheMap ignores an empty name, so with no current file
								// the merged map becomes current but is not registered.
								registerCacheMap(currentFile, AudioCacheService.this.cacheMap);

								// The merged file is no longer needed.
								File cacheFilenameFileObject = getFileStreamPath(cacheFile);
								String cacheFilepath = cacheFilenameFileObject.getAbsolutePath();
								if (cacheFilenameFileObject.exists())
									new FileDeleteTask
									(
										new FileDeleteTask.DeleteCallback() { @Override public final void onDeleted(boolean deleted) {} }
									)
									.execute(cacheFilepath);

								// From here on, hasNotFound reports true for the merged file name.
								markNotFound(AudioCacheService.this, cacheFile);
								merged = true;
								if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null)
									cacheMaps.remove(cacheFile);
							}
						}
						if (merged)
						{
							// Stamping a change makes the next saveIfChanged write the merged map
							// under the current file.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(cacheFile);
						}
					}
					else if (cacheFile.equals(currentFile))
					{
						// setCurrentFile finds the loaded map in the registry, merges the previous
						// current map into it when they differ and makes it current. If the name
						// is not registered, it creates a placeholder and starts another load
						// instead.
						setCurrentFile(cacheFile, true); // merge files
						if (cacheFile.equals(queuedFile))
							queuedFile = "";

						// Count the load as a change so that the merged result gets saved.
						lastChangeMillis = System.currentTimeMillis();

						broadcastLoaded(cacheFile);

						// loadingFile is cleared only after the map is current and LOADED has been
						// broadcast.
						loadingFile = "";
					}
					// The current file changed while this one was loading: the load is over all the same.
					else if (cacheFile.equals(loadingFile))
						loadingFile = "";
				}
			}
			else if ("com.cyrevik.alminshawi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");
				if (cacheFile != null && cacheFile.equals(loadingFile))
				{
					// Clients learn of the cancel through BROADCAST_CANCELLED with the file name.
					broadcastCancelled(cacheFile);
					loadingFile = "";
				}
			}
			else if ("com.cyrevik.alminshawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");

				// A missing merge source only sets the persistent not-found flag. No error is
				// broadcast and loadingFile is left as it is.
				if (intent.getBooleanExtra("com.cyrevik.alminshawi.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, cacheFile);
				}
				else
				{
					if (cacheFile != null && cacheFile.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}

			}
			else if ("com.cyrevik.alminshawi.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.cyrevik.alminshawi.extra.FILENAME");

				// Errors from merge loads are ignored. Other errors are reported only for the file
				// currently loading.
				if (!intent.getBooleanExtra("com.cyrevik.alminshawi.extra.MERGE_AND_DELETE", false)
						&& cacheFile != null && cacheFile.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * The name becomes current at once in both branches, even when only a load was started and the
	 * map is still an empty placeholder.
	 */
	final void setCurrentFile(String filename, boolean mergeCurrent)
	{
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null)
		{
			// Create empty cache while loading info from file:
			this.cacheMap = new AudioCacheMap(deleteCallback);
			this.cacheMap.statusListener = statusListener;
			// Registered before the load starts, so getCacheMap finds this placeholder under the
			// name while loading runs.
			registerCacheMap(filename, this.cacheMap);

			loadFile(filename);
		}
		else
		{
			cacheMap.deleteListener = deleteCallback;
			cacheMap.statusListener = statusListener;
			// The previous current map is merged only when requested and only when it is a
			// different object.
			if (mergeCurrent && this.cacheMap != null && cacheMap != this.cacheMap)
				cacheMap.mergeFrom(this.cacheMap);

			this.cacheMap = cacheMap;
		}

		this.currentFile = filename;
	}

	/**
	 * Only a current name is forgotten. cacheMap keeps the map, and saveIfChanged does nothing
	 * while currentFile is empty.
	 */
	final void closeCache(String cacheFile)
	{
		// The map stays registered, so a save requested for it still finds it.
		if (cacheFile != null && cacheFile.equals(currentFile))
			currentFile = "";
	}

	/**
	 * Returns true when the key is already pending, already cached with its file present, or a
	 * download was started. Returns false without changing anything when there is no map, the uri
	 * is empty or the connectivity check fails.
	 */
	public final boolean downloadFile(String fromUri, boolean overwriteItem, boolean autoplay, PendingIntent autoplayIntent)
	{
		// The pending check comes before the null checks, so a key already being downloaded
		// returns true even if the map is gone.
		if (isPending(fromUri))
			return true;
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
			return false;
		// For example, with overwriteItem false and a cached key whose file exists, the state is
		// set to READY and ALREADY_IN_CACHE is broadcast. A cached key whose file is missing falls
		// through to a fresh download.
		if (overwriteItem == false && cacheMap.isCached(fromUri))
		{
			String saveDestination = cacheMap.getPath(fromUri);
			if (new File(saveDestination).exists())
			{
				cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				Intent alreadyInCacheIntent = new Intent();
				alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
				alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyInCacheIntent.putExtra(KEY_FROM_URI, fromUri);
				// Sent instead of starting a download, so the counter and the foreground are
				// not raised.
				alreadyInCacheIntent.putExtra(KEY_TO_PATH, saveDestination);
				broadcastManager.sendBroadcast(alreadyInCacheIntent);
				return true;
			}
		}
		if (ConnectivityChecker.isAvailable() == false)
			return false;
		// The content text starts empty; progress broadcasts fill in the file name later.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Stay in the foreground while a download is happening.
		activeDownloads ++;
		// Every download calls startForeground with the same id, which updates the single
		// notification instead of stacking new ones.
		startForeground(R.id.audio_download_notification, notification);

		// QUEUED is set first; the downloader's DOWNLOADING broadcast later moves the state on.
		cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
		// Make sure the folder is created
		new File(cacheMap.getFolder()).mkdirs();
		// The new name is stored in the map before the downloader starts, so getPath returns the
		// destination handed to it.
		String saveDestination = cacheMap.newFilename(fromUri);

		cacheMap.setFilename(fromUri, saveDestination);
		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra(KEY_FROM_URI, fromUri);
		// Tell file downloader where we save the file:
		downloaderIntent.putExtra(KEY_TO_PATH, cacheMap.getPath(fromUri));
		downloaderIntent.putExtra("com.cyrevik.alminshawi.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", autoplay);
		// The receiver reads this extra back from downloader broadcasts to tell results for the
		// current file from results for others.
		downloaderIntent.putExtra("com.cyrevik.alminshawi.extra.AUDIO_CACHE_FILENAME", this.currentFile);
		downloaderIntent.putExtra("com.cyrevik.alminshawi.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			downloaderIntent.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT", autoplayIntent);
		// OVERWRITE is always sent as false. overwriteItem only decides whether the already-cached
		// shortcut above is skipped.
		downloaderIntent.putExtra("com.cyrevik.alminshawi.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		// Tell downloader not to download html
		downloaderIntent.putStringArrayListExtra("com.cyrevik.alminshawi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		startService(downloaderIntent);
		// The key becomes pending only after the downloader is started, and the receivers remove
		// it again on finish, cancel or error.
		addPending(fromUri);
		return true;
	}

	/**
	 * Each of these three setters does nothing when there is no map.
	 */
	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public final void setItemFlag(String key, boolean enabled)
	{
		if (cacheMap != null)
			cacheMap.setCached(key, enabled);
	}

	public final void setItemState(String key, CacheItem.CacheState state)
	{
		if (cacheMap != null)
			cacheMap.setState(key, state);
	}

	/**
	 * Downloads with no overwrite and no autoplay intent, returning downloadFile's result.
	 */
	public final boolean queueDownload(String key)
	{
		return downloadFile(key, false, false, null);
	}

	/**
	 * Returns false when there is nothing to delete: no map, an empty key, or a key not marked
	 * cached. Returns true when the path is empty, the file is already gone, or a delete was
	 * started. The outcome of an asynchronous delete arrives later as a broadcast.
	 */
	public final boolean deleteCachedFile(String key)
	{
		if (cacheMap == null || key == null || key.length() <= 0)
			return false;

		if (cacheMap.isCached(key) == false)
			return false;

		String deletePath = cacheMap.getPath(key);
		if (deletePath == null || deletePath.length() <= 0)
			return true;
		File file = new File(deletePath);
		// A missing file only resets the flags, so the item reads as not cached and READY without
		// a DELETED broadcast.
		if (file.exists() == false)
		{
			// Nothing to delete, just mark it as not cached
			cacheMap.setCached(key, false);
			cacheMap.setState(key, CacheItem.CacheState.READY);
			return true;
		}

		// The callback uses the cacheMap field as it is when the delete ends, which is the map
		// current at that moment.
		new FileDeleteTask
		(
			new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onDeleted(boolean deleted)
				{
					if (deleted)
					{
						cacheMap.setCached(key, false);
						cacheMap.setState(key, CacheItem.CacheState.READY);
						broadcastDeleted(key, deletePath);
					}
					else
					{
						broadcastFileError(key, getString(R.string.unable_to_delete_file, deletePath) );
					}
				}
			}
		)
		.execute(deletePath);
		return true;
	}

	/**
	 * Actions this service broadcasts to its clients through the local broadcast manager.
	 */
	static final String BROADCAST_SAVED     = "com.cyrevik.alminshawi.AudioCache.broadcast.SAVED";

	static final String BROADCAST_LOADED    = "com.cyrevik.alminshawi.AudioCache.broadcast.LOADED";
	static final String BROADCAST_CANCELLED = "com.cyrevik.alminshawi.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_ERROR     = "com.cyrevik.alminshawi.AudioCache.broadcast.ERROR";
	static final String BROADCAST_STATUS_CHANGE = "com.cyrevik.alminshawi.AudioCache.broadcast.STATUS_CHANGE";
	static final String BROADCAST_DELETED = "com.cyrevik.alminshawi.AudioCache.broadcast.DELETED";
	static final String BROADCAST_DOWNLOADED = "com.cyrevik.alminshawi.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_DOWNLOADING = "com.cyrevik.alminshawi.AudioCache.broadcast.DOWNLOADING";
	static final String BROADCAST_ALREADY_IN_CACHE = "com.cyrevik.alminshawi.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Extra keys shared by these broadcasts and the downloader intents.
	 */
	static final String KEY_STATUS = "com.cyrevik.alminshawi.extra.STATUS";
	static final String KEY_FILE = "com.cyrevik.alminshawi.extra.FILE";
	static final String KEY_FROM_URI = "com.cyrevik.alminshawi.extra.FROM_URI";
	static final String KEY_TO_PATH = "com.cyrevik.alminshawi.extra.TO_PATH";
	static final String KEY_ERROR_MESSAGE = "com.cyrevik.alminshawi.extra.ERROR_MESSAGE";
	
	/**
	 * An optional second listener, called after each status broadcast when set.
	 */
	private AudioCacheApi.StatusListener listener;

	/**
	 * Every status change stamps lastChangeMillis. That makes hasUnsavedChanges true until a save
	 * that started after the change completes.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String cacheFile, CacheItem.CacheState state)
		{
			// time of last unsaved change
			lastChangeMillis = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state is sent as its enum name; a receiver can turn it back with
			// CacheItem.CacheState.valueOf.
			intent.putExtra(KEY_STATUS, state.name());
			intent.putExtra(KEY_FILE, cacheFile);
			broadcastManager.sendBroadcast(intent);
			
			if (listener != null)
				listener.onStatusChanged(cacheFile, state);
		}
	};

	void broadcastDownloading(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FROM_URI, key);
		intent.putExtra(KEY_TO_PATH, filePath);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastDownloaded(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FROM_URI, key);
		intent.putExtra(KEY_TO_PATH, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Created on first use. The receivers set it back to null once it empties, so null and empty
	 * both mean nothing is pending.
	 */
	private void addPending(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	final void broadcastDeleted(String key, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FROM_URI, key);
		intent.putExtra(KEY_TO_PATH, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFileError(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_ERROR_MESSAGE, message);
		intent.putExtra(KEY_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error with an empty file extra, used when no message or name is known.
		intent.putExtra(KEY_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.alminshawi.extra.FILENAME", cacheFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.alminshawi.extra.FILENAME", cacheFile);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * With no map, these lookups return neutral values: an empty item, false or an empty path.
	 */
	public final CacheItem getItem(String key)
	{
		if (cacheMap == null)
			return CacheItem.emptyItem();
		return cacheMap.getItem(key);
	}

	public final boolean isLoaded(String key)
	{
		if (cacheMap == null)
			return false;
		return cacheMap.contains(key);
	}

	public final boolean isCached(String key)
	{
		if (cacheMap == null)
			return false;
		return cacheMap.isCached(key);
	}

	public final String getPath(String key)
	{
		if (cacheMap == null)
			return "";
		return cacheMap.getPath(key);
	}


	/**
	 * Handles AudioCacheUpdater results for downloads recorded into a cache file that is not
	 * current. SAVED fires the autoplay intent when asked and broadcasts DOWNLOADED. A pending key
	 * also lowers the download count, just as cancel and error do.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cyrevik.alminshawi.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.cyrevik.alminshawi.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				String filePath = intent.getStringExtra("com.cyrevik.alminshawi.extra.PATH");
				if (intent.getBooleanExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", false))
				{
					PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}
				// Only a pending key was counted in activeDownloads, so only a pending key lowers
				// it.
				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(key, filePath);
					activeDownloads --;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						// Saving comes before leaving the foreground, so the save starts while the
						// service is still in the foreground.
						saveIfChanged();
						// Leave the foreground once no download is left.
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(key, filePath);
				}
			}
			else if ("com.cyrevik.alminshawi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.cyrevik.alminshawi.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads --;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						// Leave the foreground once no download is left.
						stopForeground(true);
					}
				}
			}
			else if ("com.cyrevik.alminshawi.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.cyrevik.alminshawi.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads --;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						// Leave the foreground once no download is left.
						stopForeground(true);
					}
				}
			}
		}
	}


	/**
	 * Receives the state and progress broadcasts of FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A key is handled when the broadcast names the current cache file or the current map
			// already contains the key. The current map must exist for that check.
			String action = intent.getAction();
			// which audio cache file the broadcast belongs to
			String filename = intent.getStringExtra("com.cyrevik.alminshawi.extra.AUDIO_CACHE_FILENAME");
			// True only when the broadcast's cache file name equals currentFile; a missing name
			// counts as another file.
			boolean currentFileBroadcast = filename != null && filename.equals(currentFile);

			if ("com.cyrevik.alminshawi.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra(KEY_FROM_URI);
				if (key != null && key.length() > 0 && (currentFileBroadcast || cacheMap.contains(key)))
				{
					String filePath = intent.getStringExtra(KEY_TO_PATH);
					cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);

					// Marks the key pending even when another component started the download, so
					// its later result lowers the download count.
					addPending(key);
					broadcastDownloading(key, filePath);
				}
			}

			if ("com.cyrevik.alminshawi.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra(KEY_FROM_URI);
				if (key != null && key.length() > 0)
				{
					if (currentFileBroadcast || cacheMap.contains(key))
					{
						String filePath = intent.getStringExtra(KEY_TO_PATH);
						cacheMap.setCached(key, true);
						cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Read before the key is removed from pendingDownloads, since isPending is
						// false once it is removed.
						boolean inPlaylist = currentFileBroadcast || isPending(key);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, filePath);
						if (inPlaylist)
						{
							activeDownloads --;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								// Leave the foreground once no download is left.
								stopForeground(true);
							}
						}
					}

					// Runs even when the block above already updated the current map. For example,
					// a key that the current map contains but that was downloaded for file "b"
					// updates both the current map and, through AudioCacheUpdater, file "b".
					if (currentFileBroadcast == false)
					{
						// Downloaded into a cache file that is not the current one: let AudioCacheUpdater record it.

						String entryKey = intent.getStringExtra(KEY_FROM_URI);
						String filePath = intent.getStringExtra(KEY_TO_PATH);
						if (filename == null || filename.isEmpty() || entryKey == null || entryKey.isEmpty() || filePath == null || filePath.isEmpty())
							return;

						// All downloader extras are copied first; the three explicit extras below
						// then override any values with the same keys.
						Intent serviceIntent = new Intent("com.cyrevik.alminshawi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							serviceIntent.putExtras(intent.getExtras());
						serviceIntent.putExtra("com.cyrevik.alminshawi.extra.AUDIO_CACHE_FILENAME", filename);
						serviceIntent.putExtra("com.cyrevik.alminshawi.extra.KEY", entryKey);
						serviceIntent.putExtra("com.cyrevik.alminshawi.extra.PATH", filePath);
						ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
					}
				}
			}

			if ("com.cyrevik.alminshawi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra(KEY_FROM_URI);
				if (key != null && key.length() > 0 && (currentFileBroadcast || cacheMap.contains(key)))
				{
					long progress = intent.getLongExtra("com.cyrevik.alminshawi.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.cyrevik.alminshawi.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra(KEY_TO_PATH);

					String displayfile = "";
					if (path != null)
					{
						// Keeps only the last path segment for display. For example,
						// "dir/sub/track.mp3" shows as "track.mp3"; with no forward slash the last
						// backslash is used, and with neither the whole path is shown.
						String backslash = "\\";
						int fileNameStart = path.lastIndexOf("/");
						if (fileNameStart < 0)
							fileNameStart = path.lastIndexOf(backslash);
						if (fileNameStart >= 0)
							path = path.substring(fileNameStart + 1);
						displayfile = path;
					}
					// The byte counts are cast to int, so values above Integer.MAX_VALUE do not
					// keep their size.
					Notification notification = getNotificationBuilder().setContentText(displayfile).setProgress((int) total, (int) progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.cyrevik.alminshawi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(KEY_FROM_URI);
				if (key != null && key.length() > 0 && (currentFileBroadcast || cacheMap.contains(key)))
				{
					// Cancelled downloads stay in the map with state CANCELLED; only the pending
					// set and the count are adjusted.
					cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
					if (currentFileBroadcast || isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads --;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							// Leave the foreground once no download is left.
							stopForeground(true);
						}
					}
				}
			}

			if ("com.cyrevik.alminshawi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(KEY_FROM_URI);
				if (key != null && key.length() > 0 && (currentFileBroadcast || cacheMap.contains(key)))
				{
					// The item is marked ERROR, and a client error broadcast is always sent, with
					// or without a message.
					cacheMap.setState(key, CacheItem.CacheState.ERROR);

					String text = intent.getStringExtra(KEY_ERROR_MESSAGE);
					if (text != null && text.length() > 0)
					{
						// The error message is passed on in the file extra.
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(KEY_FILE, text);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
						broadcastError();

					// The count is lowered only for the current file's broadcasts or pending keys,
					// matching how it was raised.
					if (currentFileBroadcast || isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads --;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							// Leave the foreground once no download is left.
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
