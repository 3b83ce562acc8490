package com.cyrevik.alminshawi;

import android.os.AsyncTask;

// Base of the loaders behind the track info dialog; the activity holds the running one so it can
// cancel it. A cancelled loader never reports to its listener.
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result>
	{
	}
