/*
 * Player kinds PodcastPreferences can name; STREAM is the default.
 */
package com.cyrevik.alminshawi;

enum PlayerType
	{
	STREAM
	}
