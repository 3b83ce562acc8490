package com.cyrevik.alminshawi;

/**
 * The type of the cache observer field in Audio23590; nothing creates one.
 */
class AudioCacheObserver
{
}
