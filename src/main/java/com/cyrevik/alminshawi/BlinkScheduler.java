package com.cyrevik.alminshawi;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every periodMillis on the main thread while running is set. */
final class BlinkScheduler
	{
	final Handler handler = new Handler(Looper.getMainLooper());
	final long periodMillis = 500L;
	final Runnable task;
	boolean running;

	BlinkScheduler(final Runnable runnable)
		{
		task = new Runnable()
			{
			@Override
			public void run()
				{
				// Clearing running ends the repeat at the next tick.
				if (!running)
					return;
				runnable.run();
				// Reposts itself every 500 ms.
				handler.postDelayed(this, periodMillis);
				}
			};
		}
	}
