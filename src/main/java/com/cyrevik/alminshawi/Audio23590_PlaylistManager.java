/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent's action string and reporting each outcome as an in-process
 * local broadcast. Each step stores a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can read progress from any context even after the service is
 * gone. The playlist that was loaded or expanded is kept in a static field: expand works on it and
 * replaces it, and save writes it to a file. Cancel intents are handled on the main thread in
 * onStartCommand, which flags the running loader or expander, and onHandleIntent checks those
 * flags after each long step.
 */
package com.cyrevik.alminshawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrevik.alminshawi.Playlist.PlaylistExpander;
import com.cyrevik.alminshawi.Playlist.PlaylistExpander.ExpanderState;
import com.cyrevik.alminshawi.Playlist.PlaylistLoader;
import com.cyrevik.alminshawi.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23590_PlaylistManager extends IntentService {
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, which still fits in int arithmetic. It is used only when a
	 * LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISEC = 24 * 3600 * 1000;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * The in-memory copy of the last status written by setStatus; it is read for the STATUS extra
     * of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance between jobs and can be set from outside
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent, and it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio23590_PlaylistManager() {
        super("Audio23590_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf accepts the stored string
     * because setStatus only ever writes a constant's name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.cyrevik.alminshawi.Audio23590.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted value, so they show the last status written by any instance,
     * even one that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age to 0, and loadPlaylist applies the staleness check only when maxAgeMillis > 0,
     * so a file loaded this way is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(context, Audio23590_PlaylistManager.class);
        intent.setAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.LOAD");
        intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is the one savePlaylist made for writing, so it is
        // left alone; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING)) {
            loader.state = LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.state == ExpanderState.PENDING
                    || expander.state == ExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so it can flag a job that is still in progress on the
            // worker thread; stopSelf then ends the service, which triggers onDestroy.
            if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so readStatus reports a load in
            // progress for the whole job.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME");
            final long maxAgeMilliSec =
                    intent.getLongExtra("com.cyrevik.alminshawi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            DEFAULT_MAX_AGE_MILLISEC);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself.
            Playlist loaded = loadPlaylist(filename, maxAgeMilliSec);

            // Cancellation is checked only after the load finishes, so even a good result is
            // thrown away if a cancel arrived meanwhile.
            if (cancelled
                    || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result covers stale, missing, unreadable and failed loads; receivers tell
            // them apart by STATUS. Example: a 30-hour-old file loaded with the default max age
            // gives STATUS "STALE". A loader that ends FAILED without throwing leaves the status
            // at LOADING.
            if (loaded != null) {
                if (loaded != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets the new playlist.
                    currentPlaylist = loaded;

                    loadedIntent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.PLAYLIST_ID", loaded.playlistId);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                notLoadedIntent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.STATUS", status.name());

                notLoadedIntent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a playlist put there by an earlier load, expand or
            // setCurrentPlaylist.
            Playlist oldPlaylist = currentPlaylist;

            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expanded = null;

            String oldId = oldPlaylist.playlistId;

            // Each ID must name a string-array resource, because they are passed straight to
            // getStringArray; a missing extra gives 0.
            int namesId = intent.getIntExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.cyrevik.alminshawi.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.cyrevik.alminshawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesId = intent.getIntExtra("com.cyrevik.alminshawi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off whatever the flag says. A null filename with the
            // flag set still yields true, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpand =
                    !"".equals(filename)
                            && intent.getBooleanExtra("com.cyrevik.alminshawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
                return;
            } else if (oldPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expand runs, so a CANCEL on the main thread can
                    // reach it mid-expansion.
                    expander = new PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.folder);

                    if (expander != null) {
                        String[] namesArray = resources.getStringArray(namesId);
                        String[] titlesArray = resources.getStringArray(titlesId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesId);

                        // Copies these fields from the old playlist so the built result keeps the
                        // same folder, owner, name and source type.
                        expander.folder = oldPlaylist.folder;
                        expander.ownerClassName = oldPlaylist.ownerClassName;
                        expander.name = oldPlaylist.name;
                        expander.sourceType = oldPlaylist.sourceType;

                        expanded = expander.
                                expand(namesArray, titlesArray, descriptionsArray, trackTypesArray).
                                build();
                    }
                }
            }

            // If the expansion was cancelled, the result is dropped and the error carries the old
            // playlist's ID.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is handed the old playlist before currentPlaylist is replaced
                // below.
                AudioService.onPlaylistExpanded(oldPlaylist);

                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);

                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Runs after the expanded broadcast, so status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpand) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldId);
            }

        } else if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // savePlaylist validates its arguments and stores SAVING again itself.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME"));
        } else if ("com.cyrevik.alminshawi.Audio23590.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * commit() writes synchronously, so any readStatus after this call sees the new value. All
     * calls to it run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.cyrevik.alminshawi.Audio23590.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS reflects whatever status was stored last; the filename and ID extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String oldId) {

        Intent intent = new Intent();
        intent.setAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME", filename);
        }
        if (oldId != null) {
            intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.PLAYLIST_ID", oldId);
        }

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * The loader is kept in a field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist loaded = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.state == LoaderState.FAILED) {
                    return loaded;
                }
                // Example: maxAgeMillis 86,400,000 and a timestamp 30 hours old give 108,000,000,
                // which is over the limit, so the result is STALE. A timestamp later than now
                // gives a negative age, which is also treated as stale.
                long ageMillis = now - loader.timestamp;

                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                loaded = new Playlist(loader, this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loaded);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stores ERROR_SAVING before broadcasting, so the error's STATUS extra says so.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field; onDestroy checks for SAVING so that it does not mark this
        // loader cancelled.
        loader = new PlaylistLoader(playlist);

        if (loader != null) {
            try {
                DataOutputStream dataStream = null;

                loader.state = LoaderState.RUNNING;

                try {
                    // openFileOutput with MODE_PRIVATE writes into the app's private files
                    // directory and replaces any existing file with that name.
                    dataStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.write(dataStream);
                    loader.state = LoaderState.DONE;
                } catch (IOException ioe) {
                    loader.state = LoaderState.FAILED;

                    // Rethrown so the outer catch can store ERROR_SAVING and broadcast the error;
                    // the finally block below still runs first.
                    throw ioe;
                } finally {
                    if (dataStream != null) {
                        try {
                            // The nested finally closes the stream even when flush throws.
                            dataStream.flush();
                        } finally {
                            dataStream.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.cyrevik.alminshawi.Audio23590.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cyrevik.alminshawi.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Action and broadcast strings start with this prefix, but extras use the separate
     * "com.cyrevik.alminshawi.PlaylistManager.extra." prefix.
     */
    public static String getPrefix() {
        return "com.cyrevik.alminshawi.Audio23590.PlaylistManager.";
    }
}
