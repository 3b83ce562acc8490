package com.cyrevik.alminshawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests: binds the services the screen binds, runs every service that is
 * started (an IntentService to the end of its work), and delivers what the main looper holds.
 */
final class ScreenHost
	{
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<Audio23590> controller;

	private final Map<Class<?>, Service> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	ScreenHost()
		{
		// AsyncTask work runs on the calling thread at execute, so settle() never waits for pool
		// threads. TrackInfoTest replaces this executor to hold tasks back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The process keeps these across tests; an earlier test's lists and cache maps would leak in.
		clearStatic(AudioService.class, "lastLoadedPlaylist");
		clearStatic(AudioService.class, "waitingService");
		clearStatic(AudioCacheService.class, "cacheMaps");
		Audio23590_PlaylistManager.setCurrentPlaylist(null);

		// The default binding answers the screen's other binds of the audio service (playTrack).
		IBinder audioBinder = bind(AudioService.class, new Intent("com.cyrevik.alminshawi.audio.action.START", null, app, AudioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioBinder);
		bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		}

	private static void clearStatic(Class<?> owner, String name)
		{
		try
			{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
			}
		catch (ReflectiveOperationException e)
			{
			throw new IllegalStateException(e);
			}
		}

	private IBinder bind(Class<? extends Service> serviceClass, Intent intent)
		{
		// The created instance is kept, so run() delivers start commands to the same service the
		// screen is bound to.
		Service service = Robolectric.buildService(serviceClass).create().get();
		services.put(serviceClass, service);
		IBinder binder = service.onBind(intent);
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		return binder;
		}

	/** Opens the screen from the launcher intent, with the extras of extras when given. */
	Audio23590 launch(Intent extras)
		{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null)
			intent.putExtras(extras);
		controller = Robolectric.buildActivity(Audio23590.class, intent).setup();
		// The action bar builds the options menu on the next frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		settle();
		return controller.get();
		}

	/** Saves the screen's playlist file with these tracks, so the screen opens with them. */
	void savePlaylist(AudioItem... tracks) throws IOException
		{
		// The id, owner and file name are the ones the screen loads at launch. The tests rely on
		// this to open with the saved tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio23590/playlist_232075_62321_23590", "");
		expander.name = "Audio23590";
		expander.ownerClassName = Audio23590.class.getName();
		Playlist playlist = expander.build();
		// Tracks are set after build, since this expander was given no arrays to expand.
		playlist.tracks = Arrays.asList(tracks);
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio23590_playlist.json", Context.MODE_PRIVATE)))
			{
			new Playlist.PlaylistLoader(playlist).write(out);
			}
		}

	/** Chooses the context-menu entry of group for the track at index. */
	static void choose(Audio23590 activity, int group, int index)
		{
		// The item id carries the track index; the group chooses the action.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		}

	<T extends Service> T service(Class<T> serviceClass)
		{
		// Gives null for a class that was never bound or started.
		return serviceClass.cast(services.get(serviceClass));
		}

	/** Runs started services and the main looper until neither has anything left. */
	void settle()
		{
		Intent intent;
		// The main looper idles before each check, so services started by posted work are found.
		// Each loop runs one start, which may post more work, and ends only when a pass finds no
		// start.
		do
			{
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null)
				run(intent);
			}
		while (intent != null);
		}

	/** Settles repeatedly, for work on other threads, until done holds or ten seconds pass. */
	boolean settleUntil(BooleanSupplier done) throws InterruptedException
		{
		// Polls every 20 ms. On timeout it returns false rather than throwing, and the caller
		// asserts.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			{
			settle();
			if (done.getAsBoolean())
				return true;
			}
		return false;
		}

	private void run(Intent intent)
		{
		// Robolectric records a bind as a start too; a bound service gets no start command for it.
		for (Intent bindIntent : bindIntents)
			{
			if (bindIntent.filterEquals(intent))
				return;
			}
		try
			{
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = services.get(serviceClass);
			// An IntentService that stopped itself after its last intent is destroyed and rebuilt,
			// as the system would do for a new start.
			if (service instanceof IntentService && shadowOf(service).isStoppedBySelf())
				{
				service.onDestroy();
				service = null;
				}
			if (service == null)
				{
				service = Robolectric.buildService(serviceClass, intent).create().get();
				services.put(serviceClass, service);
				}
			// Start ids count up from 1 across all services of this host.
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService)
				{
				// IntentService handles intents on its private looper, so idling that looper runs
				// onHandleIntent before run returns.
				Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
				looperField.setAccessible(true);
				shadowOf((Looper)looperField.get(service)).idle();
				}
			}
		catch (ReflectiveOperationException e)
			{
			throw new IllegalStateException(e);
			}
		}
	}
