/*
 * Callback type for a cache entry's state change, as AudioCacheMap.setState sends it.
 */
package com.cyrevik.alminshawi;

public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String cacheFile, CacheItem.CacheState state);
	}
}
