/*
 * Checks, under Robolectric, how a Playlist built by PlaylistExpander steps between tracks. It
 * covers manual and automatic advance under each repeat mode, stepping back, and shuffle order. It
 * also checks which lists count as compatible, that a cancelled expander stays cancelled, and that
 * an AudioItem comes back equal after a Parcel round trip. Each test builds its own four-track
 * list through the playlist helper, so no state passes from one test to another.
 */
package com.cyrevik.alminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.cyrevik.alminshawi.Playlist.RepeatMode;
import com.cyrevik.alminshawi.Playlist.TrackAdvance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a four-track list. The same names array is passed as the first three arrays of
     * expand, and the fourth array holds the AudioItem.Source names ASSET, ASSET, URL and
     * LIVE_STREAM, one per track.
     */
    private static Playlist playlist(String id, String owner, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "");
        expander.ownerClassName = owner;
        expander.shuffleMode = shuffleMode;
        String[] names = {"a", "b", "c", "d"};
        return expander.expand(names, names, names, new String[]{"ASSET", "ASSET", "URL", "LIVE_STREAM"}).build();
    }

    private static Playlist sequential() {
        return playlist("list", "Screen", Playlist.ShuffleMode.SEQUENTIAL);
    }

    @Test
    public void manualAdvanceAlwaysMovesOnAndWraps() {
        for (RepeatMode repeatMode : RepeatMode.values()) {
            Playlist playlist = sequential();
            playlist.repeatMode = repeatMode;
            // A fresh list yields 0 on its first manual advance. From index 3, the last of four, a
            // manual advance wraps to 0 whatever the repeat mode.
            assertEquals(0, playlist.advance(TrackAdvance.MANUAL));
            playlist.setCurrentIndex(3);
            assertEquals(0, playlist.advance(TrackAdvance.MANUAL));
        }
    }

    @Test
    public void automaticAdvanceFollowsRepeatMode() {
        Playlist playlist = sequential();
        playlist.setCurrentIndex(2);
        // From index 2 an automatic advance reaches 3. With the repeat mode the list was built
        // with, the next automatic advance at the last track gives -1 and leaves the index at 3.
        assertEquals(3, playlist.advance(TrackAdvance.AUTOMATIC));
        assertEquals(-1, playlist.advance(TrackAdvance.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 3 to 0, and ONE_TRACK then stays on 0 for every further automatic
        // advance.
        assertEquals(0, playlist.advance(TrackAdvance.AUTOMATIC));

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.advance(TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.advance(TrackAdvance.AUTOMATIC));
    }

    @Test
    public void shuffledListPlaysAndStepsBackInShuffleOrder() {
        Playlist playlist = playlist("list", "Screen", Playlist.ShuffleMode.SHUFFLE);
        // The random order must hold each index 0 to 3 exactly once.
        assertEquals(Arrays.asList(0, 1, 2, 3), playlist.shuffleOrder.stream().sorted().toList());

        // Fixing the order makes the steps predictable. Advances follow 2 and then 0. Moving back
        // returns 2 and then wraps from the front of the order to its last entry, 1. At that end
        // an automatic advance gives -1, and a manual one wraps to the first entry, 2.
        playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        assertEquals(2, playlist.advance(TrackAdvance.MANUAL));
        assertEquals(0, playlist.advance(TrackAdvance.MANUAL));
        assertEquals(2, playlist.moveToPrevious());
        assertEquals(1, playlist.moveToPrevious());
        assertEquals(-1, playlist.advance(TrackAdvance.AUTOMATIC));
        assertEquals(2, playlist.advance(TrackAdvance.MANUAL));
    }

    @Test
    public void sequentialMoveToPreviousWrapsToLast() {
        Playlist playlist = sequential();
        playlist.setCurrentIndex(1);
        // Stepping back from index 1 reaches 0, then wraps to 3, the last of four.
        assertEquals(0, playlist.moveToPrevious());
        assertEquals(3, playlist.moveToPrevious());
    }

    @Test
    public void compatibleListsShareIdAndOwner() {
        Playlist playlist = sequential();
        // Compatibility hangs on id and owner, not on shuffle mode, and null is never compatible.
        assertTrue(playlist.isCompatibleWith(playlist("list", "Screen", Playlist.ShuffleMode.SHUFFLE)));
        assertFalse(playlist.isCompatibleWith(playlist("other", "Screen", Playlist.ShuffleMode.SEQUENTIAL)));
        assertFalse(playlist.isCompatibleWith(playlist("list", "Other", Playlist.ShuffleMode.SEQUENTIAL)));
        assertFalse(playlist.isCompatibleWith(null));
    }

    @Test
    public void cancelledExpanderDoesNotEndExpanded() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "");
        // Cancelling before expand must keep the state CANCELLED, and the built list then holds no
        // tracks.
        expander.cancel();
        String[] names = {"a"};
        expander.expand(names, names, names, new String[]{"ASSET"});
        assertEquals(Playlist.PlaylistExpander.ExpanderState.CANCELLED, expander.state);
        assertEquals(0, expander.build().size());
    }

    @Test
    public void audioItemSurvivesParcel() {
        // After the equals check, description, artist and the never-set album are each checked on
        // their own.
        AudioItem item = new AudioItem(AudioItem.Source.URL, "http://host/a.mp3", "A", "first");
        item.artist = "Someone";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem read = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, read);
        assertEquals("first", read.description);
        assertEquals("Someone", read.artist);
        assertNull(read.album);
    }
}
