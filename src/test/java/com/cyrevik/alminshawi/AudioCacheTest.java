/*
 * Robolectric tests of the audio cache, run against a local HTTP server on a free port that
 * answers every path with "audio of " plus the path. Paths ending in .html get an HTML content
 * type, and /slow paths declare a long body but keep sending it in small pieces until release is
 * counted down. Each test either opens the screen with a playlist of URL tracks through ScreenHost
 * or opens only the cache service, then drives it and waits with settle or settleUntil. The static
 * cache-map registry is cleared in setUp because it outlives each test.
 */
package com.cyrevik.alminshawi;

import static com.cyrevik.alminshawi.CacheItem.CacheState.CANCELLED;
import static com.cyrevik.alminshawi.CacheItem.CacheState.DOWNLOADED;
import static com.cyrevik.alminshawi.CacheItem.CacheState.ERROR;
import static com.cyrevik.alminshawi.CacheItem.CacheState.PLAYING;
import static com.cyrevik.alminshawi.CacheItem.CacheState.READY;
import static com.cyrevik.alminshawi.CacheItem.CacheState.STOPPED;
import static com.cyrevik.alminshawi.CacheItem.CacheState.STREAMING;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * The cache file the tests expect the screen's service to open, and the one openCacheOnly
	 * opens directly.
	 */
	private static final String SHARED = "audio_cache.dat";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down once the /slow handler has written its first piece, so a test knows a download
	 * is under way before it cancels it.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Ends the slow handler's loop; tearDown counts it down so no server thread is left writing.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ScreenHost host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException
	{
		ShadowEnvironment.setExternalStorageState("mounted");
		// Every media source reports a 1000 ms duration and prepares without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The registry is static and outlives a test, as it outlives a service.
		AudioCacheService.registerCacheMap(SHARED, null);
		// Port 0 lets the system pick a free port, which url reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("audio of " + path).getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A /slow path declares 100000 bytes but each write sends only the short body, so the
			// client keeps waiting for more; every other path declares exactly body.length.
			exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 100000 : body.length);
			exchange.getResponseBody().write(body);
			if (path.startsWith("/slow"))
			{
				slowStarted.countDown();
				// The rest of a long body comes slowly, until the test ends or the client leaves.
				try
				{
					// await gives true once release is counted down, and until then another piece
					// goes out every 20 ms; a write after the client has left throws IOException,
					// which also ends the loop.
					while (!release.await(20, MILLISECONDS))
						exchange.getResponseBody().write(body);
				}
				catch (IOException | InterruptedException e)
				{
				}
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		// Releases the slow handler before the server stops, so stop does not wait on a thread
		// that is still writing.
		release.countDown();
		server.stop(0);
		FileDownloader downloader = host.service(FileDownloader.class);
		// host.service can give null here, so only a downloader that exists is destroyed.
		if (downloader != null)
			downloader.onDestroy();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Saves a playlist of URL tracks for the screen to load, then opens the screen. */
	private Audio23590 openScreenWith(String... paths) throws IOException
	{
		host = new ScreenHost();
		AudioItem[] tracks = new AudioItem[paths.length];
		for (int index = 0; index < paths.length; index++)
			tracks[index] = new AudioItem(AudioItem.Source.URL, url(paths[index]), paths[index], paths[index]);
		host.savePlaylist(tracks);
		cache = host.service(AudioCacheService.class);
		return host.launch(null);
	}

	private void openCacheOnly()
	{
		host = new ScreenHost();
		cache = host.service(AudioCacheService.class);
		// Opens the shared cache file without any screen, and the settle lets pending work finish
		// before the test goes on.
		cache.setCurrentFile(SHARED, false);
		host.settle();
	}

	/** A cached copy of url in the cache folder. */
	private File cacheCopy(String url) throws IOException
	{
		// The map chooses the file name, so the copy lands in the cache folder, whose folder may
		// not exist yet; setFilename and setItemFlag then mark the URL cached without any
		// download.
		File file = new File(cache.cacheMap.newFilename(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "cached".getBytes());
		cache.cacheMap.setFilename(url, file.getPath());
		cache.setItemFlag(url, true);
		return file;
	}

	@Test
	public void openingScreenOpensSharedCacheAndMergesScreenCacheOnce() throws IOException
	{
		// A map written under the screen's own cache file name, which opening the screen is
		// expected to merge into the shared map and then delete.
		AudioCacheMap screenCache = new AudioCacheMap(null);
		screenCache.setFilename("http://old/a.mp3", "/old/a.mp3");
		screenCache.write(app, "Audio23590_cache.dat");
		Audio23590 activity = openScreenWith("/a.mp3");

		assertEquals(SHARED, cache.currentFile);
		assertSame(cache.cacheMap, AudioCacheService.getCacheMap(SHARED));
		assertEquals("/old/a.mp3", cache.getPath("http://old/a.mp3"));
		assertFalse(app.getFileStreamPath("Audio23590_cache.dat").exists());

		screenCache.setFilename("http://old/b.mp3", "/old/b.mp3");
		screenCache.write(app, "Audio23590_cache.dat");
		// A second start, with the screen file written again, must not merge again: the new entry
		// stays unloaded and the file is left in place.
		host.controller.stop().start();
		host.settle();
		assertFalse(cache.isLoaded("http://old/b.mp3"));
		assertTrue(app.getFileStreamPath("Audio23590_cache.dat").exists());
	}

	@Test
	public void downloadHandlerCachesAndPlaysFromFileQueueHandlerOnlyCaches() throws Exception
	{
		Audio23590 activity = openScreenWith("/a.mp3", "/b.mp3");
		AudioService audio = host.service(AudioService.class);
		String queued = url("/b.mp3");
		ScreenHost.choose(activity, 12, 1);
		// The second track ends up cached and DOWNLOADED while the audio service stays inactive,
		// so this handler only caches.
		assertTrue(host.settleUntil(() -> cache.isCached(queued)));
		assertEquals(DOWNLOADED, cache.cacheMap.getState(queued));
		assertFalse(audio.isActive());

		String played = url("/a.mp3");
		ScreenHost.choose(activity, 11, 0);
		assertTrue(host.settleUntil(() -> cache.isCached(played)));
		// The downloaded file sits in the map's folder and holds the server's body, and playback
		// then runs from it rather than streaming.
		File file = new File(cache.getPath(played));
		assertEquals(new File(cache.cacheMap.getFolder()), file.getParentFile());
		assertEquals("audio of /a.mp3", new String(Files.readAllBytes(file.toPath())));
		assertTrue(audio.isPlaying());
		assertEquals(played, audio.getCurrentItem().url);
		assertFalse(audio.isStreaming());
	}

	@Test
	public void cancelHandlerStopsRunningDownload() throws Exception
	{
		Audio23590 activity = openScreenWith("/slow.mp3");
		String url = url("/slow.mp3");
		ScreenHost.choose(activity, 12, 0);
		host.settle();
		// Waits until the server is sending the slow body, so the cancel below reaches a download
		// that is still running.
		assertTrue(slowStarted.await(10, SECONDS));

		ScreenHost.choose(activity, 13, 0);
		assertTrue(host.settleUntil(() -> cache.cacheMap.getState(url) == CANCELLED));
		// Cancelling also removes the partly written file.
		assertFalse(new File(cache.getPath(url)).exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void deleteHandlerRemovesFileThenNothingIsLeftToDelete() throws IOException
	{
		Audio23590 activity = openScreenWith("/a.mp3");
		String url = url("/a.mp3");
		File file = cacheCopy(url);

		ScreenHost.choose(activity, 19, 0);
		host.settle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertEquals(READY, cache.cacheMap.getState(url));
		// With the file already gone, a second delete reports that nothing was deleted.
		assertFalse(cache.deleteCachedFile(url));
	}

	@Test
	public void savedMapComesBackInServiceCreatedAgain() throws InterruptedException
	{
		openCacheOnly();
		cache.cacheMap.setFilename("http://host/a.mp3", "/music/a.mp3");
		cache.setItemFlag("http://host/a.mp3", true);
		cache.setItemState("http://host/a.mp3", DOWNLOADED);
		cache.requestSave(SHARED);
		// A change after the save started may miss the file, so it still counts as unsaved.
		Thread.sleep(5);
		cache.setItemState("http://host/b.mp3", READY);
		host.settle();
		// Destroying the service with an unsaved change starts AudioCacheSaver, which the next
		// assertion checks.
		cache.onDestroy();
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		host.settle();

		// Clearing the registry makes the new service read the map back from the file instead of
		// reusing the one still in memory.
		AudioCacheService.registerCacheMap(SHARED, null);
		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.setCurrentFile(SHARED, false);
		host.settle();
		assertTrue(again.isCached("http://host/a.mp3"));
		assertEquals("/music/a.mp3", again.getPath("http://host/a.mp3"));
		assertEquals(DOWNLOADED, again.getItem("http://host/a.mp3").state);
	}

	@Test
	public void downloadThatStartsNothingHoldsNoForeground() throws Exception
	{
		openCacheOnly();
		String cached = url("/a.mp3");
		cacheCopy(cached);
		// An already cached URL reports success without downloading and an empty URL reports
		// failure; neither one puts the service in the foreground.
		assertTrue(cache.downloadFile(cached, false, false, null));
		assertFalse(cache.downloadFile("", false, false, null));
		assertNull(shadowOf(cache).getLastForegroundNotification());

		String url = url("/b.mp3");
		cache.queueDownload(url);
		assertTrue(host.settleUntil(() -> cache.isCached(url)));
		// After a real download finishes, the service leaves the foreground again.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		host = new ScreenHost();
		cache = host.service(AudioCacheService.class);
		cache.setCurrentFile("other.dat", false);
		String url = url("/b.mp3");
		cache.queueDownload(url);
		// The download was queued while other.dat was current; closing it and switching to SHARED
		// must still record the result in other.dat.
		cache.closeCache("other.dat");
		cache.setCurrentFile(SHARED, false);

		assertTrue(host.settleUntil(() -> app.getFileStreamPath("other.dat").exists()));
		AudioCacheMap other = AudioCacheMap.read(app, "other.dat");
		assertTrue(other.isCached(url));
		assertEquals("audio of /b.mp3", new String(Files.readAllBytes(new File(other.getPath(url)).toPath())));
		assertFalse(cache.isLoaded(url));
		assertFalse(cache.isPending(url));
		// Unregisters other.dat so its map is not left in the static registry for later tests.
		AudioCacheService.registerCacheMap("other.dat", null);
	}

	@Test
	public void syncTaskUnpinsLostFilesAndMarksPlayingTrack() throws IOException
	{
		Audio23590 activity = openScreenWith("/a.mp3", "/b.mp3");
		String local = url("/a.mp3");
		String lost = url("/b.mp3");
		cacheCopy(local);
		// Recorded as cached, but the file itself is deleted, so the sync should find it missing.
		cacheCopy(lost).delete();

		ScreenHost.choose(activity, 15, 0);
		sync(activity);
		assertFalse(cache.isCached(lost));
		assertTrue(cache.isCached(local));
		// The sync unpins the lost track, keeps the one whose file exists, and marks the playing
		// track as PLAYING.
		assertEquals(PLAYING, cache.cacheMap.getState(local));

		ScreenHost.choose(activity, 15, 1);
		sync(activity);
		// After the second track is chosen, the track without a file shows STREAMING and the first
		// one drops to STOPPED.
		assertEquals(STREAMING, cache.cacheMap.getState(lost));
		assertEquals(STOPPED, cache.cacheMap.getState(local));
	}

	private void sync(Audio23590 activity)
	{
		host.settle();
		// CacheSyncTask is an inner class, so it is built on the activity instance, and its
		// activity field is set by hand before execute.
		Audio23590.CacheSyncTask task = activity.new CacheSyncTask();
		task.activity = activity;
		task.execute();
		host.settle();
	}

	@Test
	public void htmlAnswerAndUnreachableUrlEndInError() throws Exception
	{
		openCacheOnly();
		String page = url("/page.html");
		String unreachable;
		// The socket closes when the block ends, which leaves a loopback port this test no longer
		// listens on, so connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/a.mp3";
		}
		cache.downloadFile(page, false, false, null);
		cache.downloadFile(unreachable, false, false, null);

		// An HTML page served with status 200 and a refused connection both end in ERROR.
		assertTrue(host.settleUntil(() -> cache.cacheMap.getState(page) == ERROR && cache.cacheMap.getState(unreachable) == ERROR));
		// The HTML answer leaves no file behind in the cache.
		assertFalse(new File(cache.getPath(page)).exists());
		assertFalse(cache.isCached(page) || cache.isCached(unreachable));
	}
}
