package com.cyrevik.alminshawi;

import android.content.Context;

final class ActivityTitles
	{
	/** The title of the screen at index in activity_000_classes, or the app name outside it. */
	static String getTitle(Context context, int index)
		{
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Any index outside the array, including a negative one, falls back to the app name.
		return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
		}
	}
