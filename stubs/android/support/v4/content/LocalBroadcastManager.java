/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no reachable registry serves.
 * Only the members this app calls: broadcasts stay inside the process and reach every registered
 * receiver whose IntentFilter matches, on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
	{
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context context)
		{
		this.context = context;
		}

	public static synchronized LocalBroadcastManager getInstance(Context context)
		{
		Context application = context.getApplicationContext();
		// Unlike the support library, which keeps its first instance, a different application
		// context here replaces it, dropping all receivers.
		if (instance == null || instance.context != application)
			instance = new LocalBroadcastManager(application);
		return instance;
		}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
		{
		receivers.add(receiver);
		filters.add(filter);
		}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver)
		{
		for (int i = receivers.size() - 1; i >= 0; i--)
			{
			if (receivers.get(i) == receiver)
				{
				receivers.remove(i);
				filters.remove(i);
				}
			}
		}

	public synchronized boolean sendBroadcast(final Intent intent)
		{
		final List<BroadcastReceiver> matching = new ArrayList<>();
		for (int i = 0; i < receivers.size(); i++)
			{
			// Unlike the library, the MIME type is not resolved through the content resolver.
			if (filters.get(i).match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0)
				matching.add(receivers.get(i));
			}
		if (matching.isEmpty())
			return false;

		handler.post(new Runnable()
			{
			@Override
			public void run()
				{
				for (BroadcastReceiver receiver : matching)
					{
					synchronized (LocalBroadcastManager.this)
						{
						if (!receivers.contains(receiver))
							continue;
						}
					receiver.onReceive(context, intent);
					}
				}
			});
		return true;
		}
	}
