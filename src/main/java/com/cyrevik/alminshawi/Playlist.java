/*
 * Holds an ordered list of AudioItem tracks with a current index and works out the next or
 * previous track under the shuffle and repeat settings. Play order is either the track indexes in
 * sequence or a stored shuffle permutation, rebuilt whenever its size no longer matches the
 * tracks. PlaylistExpander builds a playlist from parallel resource arrays, and PlaylistLoader
 * reads one from or writes one to a JSON file in app storage; the Playlist(PlaylistLoader,
 * Context) constructor then copies the loaded fields. Both helpers keep a volatile state so
 * another thread can watch or cancel their work.
 */
package com.cyrevik.alminshawi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum SourceType { AUTOMATIC }

    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist; created by prepare, which reshuffle calls first.
     */
    private static Random random;

    public String name;
    public String playlistId;
    public String title;
    public String folder;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * A permutation of track indexes, used only in SHUFFLE mode; null until first needed or after
     * loading a file without one.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // -1: no track chosen yet
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that the loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose load produced a playlist; tracks and shuffleOrder are the same list
        // objects as the loader's, and context is not used.
        Playlist read = loader.playlist;
        name = read.name;
        playlistId = read.playlistId;
        title = read.title;
        folder = read.folder;
        ownerClassName = read.ownerClassName;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        sourceType = read.sourceType;
        tracks = read.tracks;
        shuffleOrder = read.shuffleOrder;
        currentIndex = read.currentIndex;
    }

    /** Makes the random source that reshuffle uses. */
    static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the context's class (the screen) has saved its playlist file. */
    static boolean hasSavedPlaylist(Context context) {
        // The name is the simple class name plus "_playlist.json", for example
        // MainActivity_playlist.json, in the app's private files folder.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    int size() {
        return tracks.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    boolean isCurrentTrack(int index) {
        // With no track chosen (-1) no index counts as current, not even -1 itself.
        return index != -1 && index == currentIndex;
    }

    /**
     * Compares only playlistId and owner class, two nulls counting as equal; tracks and settings
     * are ignored.
     */
    boolean isCompatibleWith(Playlist other) {
        return other != null && Objects.equals(playlistId, other.playlistId)
                && Objects.equals(ownerClassName, other.ownerClassName);
    }

    /** Steps back in play order; from the first track (or none) to the last. */
    int moveToPrevious() {
        if (tracks.isEmpty()) {
            return -1;
        }
        // With order [2, 0, 1] and current 0 (position 1) the previous is 2; from position 0, or
        // with current -1 where indexOf gives -1, it wraps to the last entry, 1.
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position > 0 ? position - 1 : order.size() - 1);
        return currentIndex;
    }

    /** Returns the new current index, or -1 when playing should stop (the current index stays). */
    int advance(TrackAdvance advance) {
        if (tracks.isEmpty()) {
            return -1;
        }
        boolean automatic = advance == TrackAdvance.AUTOMATIC;
        // Only an automatic advance repeats a track; a manual skip under ONE_TRACK moves on and
        // wraps at the end like ALL_TRACKS.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when no track is current, so +1 starts at the first entry of the order.
        int position = order.indexOf(currentIndex) + 1;
        // With order [2, 0, 1] and current 1 at the last position, an automatic advance with
        // repeat OFF returns -1 and keeps 1; any other case wraps to 2.
        if (position == order.size()) {
            if (automatic && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    void reshuffle() {
        prepare();
        // Rebuilt from 0..n-1 each time, so the result is always a permutation of the present
        // tracks.
        shuffleOrder = sequentialOrder();
        Collections.shuffle(shuffleOrder, random);
    }

    /** Track indexes in the order they play; a shuffle order that does not fit the tracks is made anew. */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequentialOrder();
        }
        // Only a size mismatch forces a new shuffle; an order of the right size is used as stored,
        // so a saved order survives a reload.
        if (shuffleOrder == null || shuffleOrder.size() != tracks.size()) {
            reshuffle();
        }
        return shuffleOrder;
    }

    private List<Integer> sequentialOrder() {
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < tracks.size(); index++) {
            order.add(index);
        }
        return order;
    }

    /** Builds a playlist from the four parallel string arrays of a screen's resources. */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * Becomes the built playlist's playlistId.
         */
        public String key;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String folder;
        public String name;

        /**
         * Parallel arrays: entry i of each describes track i, and the length of files sets the
         * count.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private List<AudioItem> tracks;
        private volatile boolean cancelled;

        /** Bundled tracks lie at the root of the app's assets; the name is the screen's class name. */
        public PlaylistExpander(Context context) {
            // Leaves key null, folder empty and ownerClassName unset; only name comes from the
            // context.
            this(null, "");
            name = context.getClass().getSimpleName();
        }

        public PlaylistExpander(String playlistId, String folder) {
            key = playlistId;
            this.folder = folder;
        }

        public void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Runs on the caller's thread; state goes RUNNING, then EXPANDED, or CANCELLED when cancel
         * came before or during the loop.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            setResources(files, titles, descriptions, types);
            tracks = makeTracks();
            state = cancelled ? ExpanderState.CANCELLED : ExpanderState.EXPANDED;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = key;
            playlist.folder = folder;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Reuses the tracks of an earlier expand, else makes them now from setResources; with
            // no files set the list is empty.
            playlist.tracks = tracks != null ? tracks : makeTracks();
            // Fills shuffleOrder before the playlist is played or saved.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Both change: makeTracks polls the flag, observers read state, and expand's last step
            // then keeps CANCELLED.
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private List<AudioItem> makeTracks() {
            List<AudioItem> made = new ArrayList<>();
            // Stops at the end of files or as soon as cancel is seen, so a cancelled expand keeps
            // the tracks made so far.
            for (int index = 0; files != null && index < files.length && !cancelled; index++) {
                // types[i] must name an AudioItem.Source constant or valueOf throws
                // IllegalArgumentException; the other arrays must be at least as long as files.
                made.add(new AudioItem(AudioItem.Source.valueOf(types[index]), files[index], titles[index],
                        descriptions[index]));
            }
            return made;
        }
    }

    /** Reads and writes a playlist as JSON, with the time it was saved. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: a cancel is made by setting CANCELLED from outside, and load never
         * turns that into DONE or FAILED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch; set by write and read back by load.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file; a file that is not a playlist ends FAILED. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does no I/O and keeps CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            // An error opening or reading the file propagates as IOException, leaving state
            // RUNNING.
            try (FileInputStream input = context.openFileInput(filename)) {
                // The whole file goes into one buffer sized from the channel, so its size must fit
                // in an int.
                byte[] bytes = new byte[(int) input.getChannel().size()];
                new DataInputStream(input).readFully(bytes);
                text = new String(bytes, StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = new Playlist();
                // Absent optional fields become null; shuffleMode, repeatMode, sourceType,
                // currentIndex, tracks and timestamp are required, and a missing one throws
                // JSONException.
                read.name = json.optString("name", null);
                read.playlistId = json.optString("playlistId", null);
                read.title = json.optString("title", null);
                read.folder = json.optString("folder", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                // An unknown enum name throws IllegalArgumentException, caught below as FAILED.
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.sourceType = SourceType.valueOf(json.getString("sourceType"));
                read.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    read.shuffleOrder = new ArrayList<>();
                    for (int position = 0; position < order.length(); position++) {
                        read.shuffleOrder.add(order.getInt(position));
                    }
                }
                JSONArray tracks = json.getJSONArray("tracks");
                for (int index = 0; index < tracks.length(); index++) {
                    JSONObject track = tracks.getJSONObject(index);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")),
                            track.optString("url", null), track.optString("title", null),
                            track.optString("description", null));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    read.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                // Set only after every field parsed, so a failed load keeps no half-read playlist;
                // a cancelled load still keeps it.
                playlist = read;
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** Writes the playlist as JSON stamped with the current time. */
        public void write(DataOutputStream stream) throws IOException {
            // Needs the loader made with a playlist; stamped before serializing so this loader's
            // timestamp matches the file, which holds bare JSON that load reads whole.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // org.json drops a key whose value is null, so null strings are absent from the
                // file and load reads them back as null.
                json.put("name", playlist.name);
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("sourceType", playlist.sourceType.name());
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("source", item.source.name())
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                json.put("tracks", tracks);
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException, the same failure type as a stream
                // error.
                throw new IOException(e);
            }
        }
    }
}
