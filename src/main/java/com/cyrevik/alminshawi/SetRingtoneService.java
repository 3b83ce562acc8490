/*
 * onHandleIntent reads the item, folder and type extras, addToMediaStore creates a MediaStore
 * audio entry and fills it from openTrack, and RingtoneManager then points the default of that
 * type at the new URI. IntentService runs these on a worker thread one intent at a time, and each
 * intent ends in one local broadcast, RINGTONE_SET or ERROR.
 */
package com.cyrevik.alminshawi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// Copies a track into the public Ringtones/, Notifications/ or Alarms/ folder through MediaStore and
// makes it the default sound of that type.
public class SetRingtoneService extends IntentService
	{
	private static final int TIMEOUT_MILLISECONDS = 30000;

	public SetRingtoneService()
		{
		super("SetRingtoneService");
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		AudioItem item = intent.getParcelableExtra("com.cyrevik.alminshawi.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.cyrevik.alminshawi.SetRingtoneService.AUDIO_FOLDER");
		// Without a type extra a ringtone is set; any value other than notification or alarm also
		// takes the ringtone case below.
		int type = intent.getIntExtra("com.cyrevik.alminshawi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// Stays ERROR unless every step succeeds, and one broadcast goes out either way, even for
		// an intent without an item or URL.
		String action = "com.cyrevik.alminshawi.SetRingtoneService.ERROR";
		if (item != null && item.url != null)
			{
			try
				{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(item, folder, type));
				action = "com.cyrevik.alminshawi.SetRingtoneService.RINGTONE_SET";
				}
			catch (IOException | RuntimeException e)
				{
				// Runtime failures, such as a SecurityException, are caught with I/O errors, so
				// they end as an ERROR broadcast instead of ending the service.
				Log.w("SetRingtoneService", "Unable to set " + item.url, e);
				}
			}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}

	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException
		{
		// For a URL path ending in /audio/sura.mp3 the display name is sura.mp3 and the type is
		// looked up from "mp3"; an unknown extension falls back to audio/mpeg.
		String displayName = Uri.parse(item.url).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// Each case sets the public folder and the matching IS_* flag together.
		switch (type)
			{
			case RingtoneManager.TYPE_NOTIFICATION:
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + "/");
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
				break;

			case RingtoneManager.TYPE_ALARM:
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS + "/");
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
				break;

			default:
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/");
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
				break;
			}

		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// No row was created, so there is nothing to remove.
		if (uri == null)
			throw new IOException("MediaStore refused " + displayName);
		// Opening the track is part of this try, so failing to open the asset or URL also removes
		// the new row.
		try (InputStream input = openTrack(item, folder); OutputStream output = resolver.openOutputStream(uri))
			{
			if (output == null)
				throw new IOException("no output stream for " + uri);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1)
				output.write(buffer, 0, count);
			}
		catch (IOException | RuntimeException e)
			{
			// no half-written sound is left behind
			resolver.delete(uri, null, null);
			throw e;
			}
		return (uri);
		}

	private InputStream openTrack(AudioItem item, String folder) throws IOException
		{
		// Asset items open from the app's assets at the path built from folder; any other item is
		// fetched from its URL with 30 s connect and read timeouts.
		if (item.isAsset())
			return (getAssets().open(item.getAssetPath(folder)));
		URLConnection connection = new URL(item.url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
		connection.setReadTimeout(TIMEOUT_MILLISECONDS);
		return (connection.getInputStream());
		}
	}
