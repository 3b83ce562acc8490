package com.cyrevik.alminshawi;

/**
 * One entry of an AudioCacheMap: where the copy of a track is kept and how far it got.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String path = "";
	public CacheState state = CacheState.NONE;
	// true while the file at path is a whole copy of the track
	public boolean pinned;
	public int progress;

	/**
	 * Returns a new instance on each call, so callers never share one item.
	 */
	static CacheItem emptyItem()
	{
		return new CacheItem();
	}
}
