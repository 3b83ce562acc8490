package com.cyrevik.alminshawi;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URL. Kept in the app's files under the cache
 * file's name.
 */
public class AudioCacheMap
{
	public interface DeleteResultListener
	{
		void onDeleteResult(String key, String filename, boolean deleted);
	}

	// Stands for "no map"; AudioCacheService makes a fresh map when it finds this one.
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * setState reads this into a local before calling it, so a null set between the check and the
	 * call is never invoked.
	 */
	public AudioCacheApi.StatusListener statusListener;
	public DeleteResultListener deleteListener;

	private final Map<String,CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteResultListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Unknown keys get CacheItem.emptyItem(), which is not put in the map.
		return item != null ? item : CacheItem.emptyItem();
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		// Only pinned entries count as cached, whatever their state.
		return item != null && item.pinned;
	}

	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		// Returns an empty string, never null, for unknown keys and for entries without a path.
		return item != null && item.path != null ? item.path : "";
	}

	public synchronized CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	/**
	 * Creates the entry if needed. An unchanged state is not reported.
	 */
	public void setState(String key, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			CacheItem item = obtainItem(key);
			if (item.state == state)
				return;
			item.state = state;
		}
		// The listener is called outside the lock, so a callback into this map does not run while
		// holding it.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	public synchronized void setCached(String key, boolean cached)
	{
		obtainItem(key).pinned = cached;
	}

	public synchronized void setProgress(String key, int progress)
	{
		obtainItem(key).progress = progress;
	}

	public synchronized void setFilename(String key, String filename)
	{
		obtainItem(key).path = filename;
	}

	public String getFolder()
	{
		return new File(Environment.getExternalStorageDirectory(), "Alminshawi/cache").getAbsolutePath();
	}

	/**
	 * A path in the folder that neither a file nor an entry uses yet, named after the URL's last
	 * segment.
	 */
	public synchronized String newFilename(String url)
	{
		String name = url.replaceAll("[?#].*$", "").replaceAll("/+$", "");
		// Keeps the last segment and replaces other characters: "Sura 1.mp3" becomes "Sura_1.mp3".
		// A URL that leaves no name, such as "?x", becomes "audio".
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty())
			name = "audio";
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name like ".mp3" whole as the base, so its next try is ".mp3-1".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";

		String folder = getFolder();
		File file = new File(folder, name);
		// Tries "Sura_1.mp3", then "Sura_1-1.mp3", "Sura_1-2.mp3", and so on. It skips files on
		// disk and paths held by entries.
		for (int number = 1; file.exists() || isUsedPath(file.getAbsolutePath()); number++)
			file = new File(folder, base + "-" + number + extension);
		return file.getAbsolutePath();
	}

	/**
	 * The caller must hold this map's lock.
	 */
	private boolean isUsedPath(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path))
				return true;
		}
		return false;
	}

	/**
	 * Adds copies of the entries of other whose keys this map lacks.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// Other's items are copied under its own lock first, so the two maps' locks are never held
		// at once.
		if (other == null || other == this)
			return;
		Map<String,CacheItem> otherItems;
		synchronized (other)
		{
			otherItems = new HashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String,CacheItem> entry : otherItems.entrySet())
			{
				// Existing entries win. Only keys that are missing here are added.
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), copyOf(entry.getValue()));
			}
		}
	}

	private CacheItem obtainItem(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = CacheItem.emptyItem();
			items.put(key, item);
		}
		return item;
	}

	private static CacheItem copyOf(CacheItem item)
	{
		CacheItem copy = CacheItem.emptyItem();
		copy.path = item.path;
		copy.state = item.state;
		copy.pinned = item.pinned;
		copy.progress = item.progress;
		return copy;
	}

	/**
	 * Writes the map to the app's file cacheFile: the entry count, then per entry key, path, state
	 * name, pinned flag and progress.
	 */
	synchronized void write(Context context, String cacheFile) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content of the file.
		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(cacheFile, Context.MODE_PRIVATE))))
		{
			output.writeInt(items.size());
			for (Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// writeUTF takes at most 65535 encoded bytes per string and throws for longer
				// ones.
				output.writeUTF(entry.getKey());
				// A null path is stored as empty, so read gives back "" rather than null.
				output.writeUTF(item.path != null ? item.path : "");
				output.writeUTF(item.state.name());
				output.writeBoolean(item.pinned);
				output.writeInt(item.progress);
			}
		}
	}

	/**
	 * Reads a map written by write; FileNotFoundException when the file is absent, IOException or
	 * IllegalArgumentException when it is unreadable.
	 */
	static AudioCacheMap read(Context context, String cacheFile) throws IOException
	{
		// The read map has no listeners. The caller sets them.
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(cacheFile))))
		{
			// A file holding fewer entries than count ends in EOFException.
			int count = input.readInt();
			for (int index = 0; index < count; index++)
			{
				String key = input.readUTF();
				CacheItem item = CacheItem.emptyItem();
				item.path = input.readUTF();
				// An unknown state name throws IllegalArgumentException from valueOf.
				item.state = CacheItem.CacheState.valueOf(input.readUTF());
				item.pinned = input.readBoolean();
				item.progress = input.readInt();
				cacheMap.items.put(key, item);
			}
		}
		return cacheMap;
	}
}
