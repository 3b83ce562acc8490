/*
 * Tests of the playlist manager that call onHandleIntent directly and record every local broadcast
 * of its five result actions. run clears that record, handles one intent, delivers the broadcasts
 * and returns the last one as the outcome. setUp sets the static current playlist to one that has
 * only a key and an owner, which EXPAND fills from the screen's resource arrays. Because that
 * current playlist is static, each test resets it in setUp.
 */
package com.cyrevik.alminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.";
    private static final String BROADCAST = "com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, without the screen part.
     */
    private static final String EXTRA = "com.cyrevik.alminshawi.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private Audio23590_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // Every category of an intent must appear in the filter, so adding the default one lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audio23590_PlaylistManager.class).create().get();

        // the screen's playlist before expanding: identity only, no tracks
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio23590/playlist";
        expander.ownerClassName = Audio23590.class.getName();
        Audio23590_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    private Intent load(String filename, Long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", filename);
        // With null the max-age extra is left out entirely, so the manager works without that
        // extra.
        return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio23590_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio23590_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio23590_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio23590_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio23590_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent and returns the broadcast it ended with. */
    private Intent run(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so it is idled first; get throws
        // if the intent produced no broadcast at all.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private void writeFile(String filename, String text) throws Exception {
        try (OutputStream output = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            output.write(text.getBytes());
        }
    }

    @Test
    public void expandSavesAndAFreshFileLoadsBack() {
        // Expanding broadcasts PLAYLIST_EXPANDED first and PLAYLIST_SAVED last, leaves four tracks
        // whose fourth is a live stream, and records SAVED as the status.
        assertEquals(BROADCAST + "PLAYLIST_SAVED", run(expand()).getAction());
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio23590_PlaylistManager.readStatus(app));
        Playlist expanded = Audio23590_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(AudioItem.Source.LIVE_STREAM, expanded.getItem(3).source);

        // 86400000 ms is a 24 h max age, so the file saved a moment ago loads back.
        Intent loaded = run(load("Audio23590_playlist.json", 86400000L));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio23590/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist read = Audio23590_PlaylistManager.getCurrentPlaylist();
        // The list read back is a new object with equal tracks, description and owner, and its
        // folder is read back as "".
        assertNotSame(expanded, read);
        assertEquals(expanded.tracks, read.tracks);
        assertEquals(expanded.getItem(0).description, read.getItem(0).description);
        assertEquals(expanded.ownerClassName, read.ownerClassName);
        assertEquals("", read.folder);
    }

    @Test
    public void staleMissingOrForeignFileIsNotLoaded() throws Exception {
        run(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("saved.json").toPath())));
        // Moves the saved timestamp back 25 h, 90000000 ms, and with no max-age extra the load
        // reports STALE.
        writeFile("saved.json", saved.put("timestamp", saved.getLong("timestamp") - 25 * 3600 * 1000L).toString());
        Intent stale = run(load("saved.json", null));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        assertEquals("NOT_FOUND", run(load("missing.json", null)).getStringExtra(EXTRA + "STATUS"));

        writeFile("foreign.json", "not a playlist");
        // A file that is not a playlist is not loaded even with a max age of 0.
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", run(load("foreign.json", 0L)).getAction());
    }

    @Test
    public void cancelEndsLoadAndExpandAsCancelled() {
        // CANCEL goes through onStartCommand rather than onHandleIntent, and the LOAD and EXPAND
        // handled after it both end as cancelled.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        Intent load = run(load("Audio23590_playlist.json", 0L));
        assertEquals(BROADCAST + "ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", run(expand()).getStringExtra(EXTRA + "STATUS"));
        // The expand run sent only its ERROR broadcast, with no PLAYLIST_EXPANDED before it.
        assertEquals(1, received.size());
    }

    @Test
    public void emptyFilenameAndExpandWithoutPlaylistAreErrors() {
        // An empty filename makes loading fail with ERROR_LOADING.
        Intent load = run(load("", 0L));
        assertEquals(BROADCAST + "ERROR", load.getAction());
        assertEquals("ERROR_LOADING", load.getStringExtra(EXTRA + "STATUS"));

        // With no current playlist there is nothing to expand, so the expand run ends in
        // ERROR_EXPANDING.
        Audio23590_PlaylistManager.setCurrentPlaylist(null);
        Intent expand = run(expand());
        assertEquals(BROADCAST + "ERROR", expand.getAction());
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
    }
}
