/*
 * Reads the chosen PlayerType from private shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.cyrevik.alminshawi;

import android.content.Context;

final class PodcastPreferences
	{
	static PlayerType getPlayerType(Context context)
		{
		String name = context.getSharedPreferences("com.cyrevik.alminshawi.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
		}
	}
