/*
 * Runs HTTP downloads as a started service: each start intent becomes a Download queued on a
 * single worker thread, so files arrive one after another, while a CANCEL intent only sets the
 * flag of the matching Download from onStartCommand. The downloads map, keyed by source URI, is
 * shared by both threads; it is how a cancel finds its target and how the service knows when to
 * stop. Each Download reports DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR
 * by local broadcast, each broadcast carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
package com.cyrevik.alminshawi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on a worker thread, and reports each step by
 * local broadcast. CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends Service
{
	/**
	 * Least gap between two PROGRESS broadcasts, so a fast link does not send one broadcast per 8
	 * KB read.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Written by onStartCommand and emptied by the worker, hence a concurrent map; a second
	 * request for the same URI replaces the entry, so CANCEL reaches only the newest.
	 */
	private final Map<String,Download> downloads = new ConcurrentHashMap<>();
	private ExecutorService executor;
	/**
	 * The worker passes this to stopSelf, which stops the service only if no later command has
	 * arrived since.
	 */
	private volatile int lastStartId;

	@Override
	public void onCreate()
	{
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy()
	{
		for (Download download : downloads.values())
			download.cancel();
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String fromUri = intent.getStringExtra("com.cyrevik.alminshawi.extra.FROM_URI");
		if ("com.cyrevik.alminshawi.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// Handled here at once, not behind the running download.
			Download download = downloads.get(fromUri);
			if (download != null)
				download.cancel();
		}
		else
		{
			Download download = new Download(intent);
			downloads.put(fromUri, download);
			executor.execute(download);
		}
		lastStartId = startId;
		// After a CANCEL with nothing pending the map is empty and the service stops here;
		// otherwise the worker's finally block stops it.
		if (downloads.isEmpty())
			stopSelf(startId);
		return START_NOT_STICKY;
	}

	private final class Download implements Runnable
	{
		private final Intent request;
		private final String fromUri;
		private final String toPath;
		private volatile boolean cancelled;

		Download(Intent request)
		{
			this.request = request;
			fromUri = request.getStringExtra("com.cyrevik.alminshawi.extra.FROM_URI");
			toPath = request.getStringExtra("com.cyrevik.alminshawi.extra.TO_PATH");
		}

		// The worker sees the flag before it connects and after every read.
		void cancel()
		{
			cancelled = true;
		}

		@Override
		public void run()
		{
			File file = new File(toPath);
			try
			{
				broadcast(newBroadcast("com.cyrevik.alminshawi.FileDownloader.broadcast.DOWNLOADING"));
				// Without OVERWRITE an existing file is kept: this return skips the catch block,
				// so the file is not deleted.
				if (file.exists() && !request.getBooleanExtra("com.cyrevik.alminshawi.extra.OVERWRITE", false))
				{
					broadcastError("File exists: " + toPath);
					return;
				}
				// A request cancelled while still queued ends here without connecting and is
				// reported as CANCELLED by the catch block.
				if (cancelled)
					throw new IOException("cancelled");
				HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
				try
				{
					download(connection, file);
				}
				finally
				{
					connection.disconnect();
				}
			}
			catch (IOException e)
			{
				// Removes whatever is at TO_PATH, so a failed or cancelled download leaves no
				// partial file.
				file.delete();
				if (cancelled)
					broadcast(newBroadcast("com.cyrevik.alminshawi.FileDownloader.broadcast.CANCELLED"));
				else
					broadcastError(e.toString());
			}
			finally
			{
				// The two-argument remove drops the entry only if it is still this Download, so a
				// newer request for the same URI stays cancellable.
				downloads.remove(fromUri, this);
				if (downloads.isEmpty())
					stopSelf(lastStartId);
			}
		}

		private void download(HttpURLConnection connection, File file) throws IOException
		{
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String acceptHeader = request.getStringExtra("com.cyrevik.alminshawi.extra.ACCEPT_HEADER");
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			// Any status but 200 is reported and returns normally, before the output file is
			// opened, so nothing is written or deleted.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				broadcastError("HTTP " + responseCode + " " + fromUri);
				return;
			}
			String mimeType = connection.getContentType();
			if (mimeType != null)
			{
				// Keeps only the lower-cased media type: "Audio/MPEG; charset=x" becomes
				// "audio/mpeg", which is then looked up in UNACCEPTABLE_MIME_TYPES.
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				ArrayList<String> unacceptable = request.getStringArrayListExtra("com.cyrevik.alminshawi.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(mimeType))
				{
					broadcastError("Unacceptable content type " + mimeType + ": " + fromUri);
					return;
				}
			}

			long total = connection.getContentLength();
			long progress = 0;
			// Starting at 0 makes the first read broadcast; after that reads at t, t+200 and t+600
			// ms broadcast only at t and t+600.
			long lastProgressMillis = 0;
			byte[] buffer = new byte[8192];
			try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file))
			{
				for (int count = input.read(buffer); count >= 0; count = input.read(buffer))
				{
					// Checked after each read and before writing, so the chunk just read is
					// dropped once cancelled.
					if (cancelled)
						throw new IOException("cancelled");
					output.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgressMillis = now;
						Intent progressIntent = newBroadcast("com.cyrevik.alminshawi.FileDownloader.broadcast.PROGRESS");
						progressIntent.putExtra("com.cyrevik.alminshawi.extra.PROGRESS_BYTES", progress);
						progressIntent.putExtra("com.cyrevik.alminshawi.extra.TOTAL_BYTES", total);
						broadcast(progressIntent);
					}
				}
			}
			// Catches a cancel that arrived during the final read, which ended the loop without
			// another check.
			if (cancelled)
				throw new IOException("cancelled");
			// Skipped when the server sent no length (-1); a short body such as 900000 of 1000000
			// bytes becomes an error and the catch block deletes the file.
			if (total >= 0 && progress != total)
				throw new IOException("Incomplete download: " + progress + " of " + total + " bytes");

			Intent downloaded = newBroadcast("com.cyrevik.alminshawi.FileDownloader.broadcast.DOWNLOADED");
			downloaded.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", request.getBooleanExtra("com.cyrevik.alminshawi.extra.AUTOPLAY", false));
			downloaded.putExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.cyrevik.alminshawi.extra.AUTOPLAY_INTENT"));
			broadcast(downloaded);
		}

		private Intent newBroadcast(String action)
		{
			Intent intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cyrevik.alminshawi.extra.FROM_URI", fromUri);
			intent.putExtra("com.cyrevik.alminshawi.extra.TO_PATH", toPath);
			intent.putExtra("com.cyrevik.alminshawi.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.cyrevik.alminshawi.extra.AUDIO_CACHE_FILENAME"));
			return intent;
		}

		private void broadcastError(String message)
		{
			Intent intent = newBroadcast("com.cyrevik.alminshawi.FileDownloader.broadcast.ERROR");
			intent.putExtra("com.cyrevik.alminshawi.extra.ERROR_MESSAGE", message);
			broadcast(intent);
		}

		private void broadcast(Intent intent)
		{
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}
	}
}
