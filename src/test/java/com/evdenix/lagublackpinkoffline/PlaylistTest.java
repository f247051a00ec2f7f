/*
 * Exercises Playlist on its own: index movement under each repeat and shuffle mode, the three
 * levels of comparison, AudioItem identity, and a save and load through PlaylistFile. The playlist
 * helper uses every URL as its own title and description with the local type, so its tracks differ
 * only by URL.
 */
package com.evdenix.lagublackpinkoffline;

import static com.evdenix.lagublackpinkoffline.Playlist.AdvanceReason.COMPLETED;
import static com.evdenix.lagublackpinkoffline.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, String... urls) {
        String[] types = new String[urls.length];
        Arrays.fill(types, "local");
        return new Playlist.PlaylistBuilder(id, "name").addTracks(urls, urls, urls, types).build();
    }

    /**
     * Checks both the boolean that advance or previous returned and the index it left.
     */
    private static void assertMove(boolean moved, int index, boolean result, Playlist playlist) {
        assertEquals(moved, result);
        assertEquals(index, playlist.currentIndex());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("id", "a", "b", "c");
        // A fresh playlist's first MANUAL advance reports a move and lands on index 0.
        assertMove(true, 0, p.advance(MANUAL), p);
        p.setCurrentIndex(2);
        // With the default repeat mode both kinds of advance stop at the last track and return
        // false, and previous stops at the first.
        assertMove(false, 2, p.advance(COMPLETED), p);
        assertMove(false, 2, p.advance(MANUAL), p);
        assertMove(true, 1, p.previous(), p);
        p.setCurrentIndex(0);
        assertMove(false, 0, p.previous(), p);

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // ONE_TRACK repeats the track only when it completed; a MANUAL advance from the last wraps
        // to 0, and previous from 0 wraps to 2.
        assertMove(true, 2, p.advance(COMPLETED), p);
        assertMove(true, 0, p.advance(MANUAL), p);
        assertMove(true, 2, p.previous(), p);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a completed advance from 2 to 0 and previous from 0 back to 2.
        assertMove(true, 0, p.advance(COMPLETED), p);
        assertMove(true, 2, p.previous(), p);
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheListOrder() {
        String[] urls = {"a", "b", "c", "d", "e", "f", "g", "h"};
        Playlist p = playlist("id", urls);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling changes only the play order: urlAt still gives the list order checked below.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        // The loop ends when advance returns false, and each index reached must be new; eight
        // distinct indices show every track played exactly once.
        while (p.advance(COMPLETED))
            assertTrue(played.add(p.currentIndex()));
        assertEquals(urls.length, played.size());
        for (int i = 0; i < urls.length; i++)
            assertEquals(urls[i], p.urlAt(i));

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL mode, advancing from 3 goes to 4.
        p.setCurrentIndex(3);
        assertMove(true, 4, p.advance(MANUAL), p);
    }

    @Test
    public void comparisons() {
        Playlist p = playlist("A", "x", "y");
        assertFalse(p.isSameAs(null));
        // isSameAs compares only the id: the same id with no tracks matches, a different id with
        // the same tracks does not.
        assertTrue(p.isSameAs(playlist("A")));
        assertFalse(p.isSameAs(playlist("B", "x", "y")));
        // hasSameTracks ignores the id but needs the same URLs in the same order and count.
        assertTrue(p.hasSameTracks(playlist("B", "x", "y")));
        assertFalse(p.hasSameTracks(playlist("A", "y", "x")));
        assertFalse(p.hasSameTracks(playlist("A", "x")));
        // isEqualTo needs the id, the tracks and the current index all to match.
        assertTrue(p.isEqualTo(playlist("A", "x", "y")));
        assertFalse(p.isEqualTo(playlist("B", "x", "y")));
        assertFalse(p.isEqualTo(playlist("A", "x", "z")));
        Playlist moved = playlist("A", "x", "y");
        moved.setCurrentIndex(1);
        assertFalse(p.isEqualTo(moved));

        AudioItem retitled = new AudioItem("y", "other", "y", AudioItem.Kind.LOCAL);
        assertEquals(1, p.indexOf(p.itemAt(1)));
        // Lookup by item misses the retitled copy while lookup by its URL finds 1, so item lookup
        // compares more than the URL.
        assertEquals(-1, p.indexOf(retitled));
        assertEquals(1, p.indexOf(retitled.url));
        assertEquals(-1, p.indexOf("z"));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(retitled, null));
        assertFalse(AudioItem.areSame(null, retitled));
        // An item with the same URL and title matches though its description differs; two nulls
        // count as the same, one null does not.
        assertTrue(AudioItem.areSame(p.itemAt(1), new AudioItem("y", "y", "", AudioItem.Kind.LOCAL)));
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTime() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "id";
        builder.folder = "Audio/folder";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.addTracks(new String[] {"a.wav", "http://host/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", "Bee"}, new String[] {"local", "remote"}).build();
        saved.itemAt(1).artist = "Artist";
        // Written to the app's files directory as list.json, where getFileStreamPath finds it.
        new Playlist.PlaylistFile(saved).save(context, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "list.json");
        // load records the file's modification time in lastModified before read builds the
        // playlist.
        assertEquals(context.getFileStreamPath("list.json").lastModified(), file.lastModified);
        Playlist loaded = file.read(context);
        assertTrue(loaded.isEqualTo(saved));
        // The round trip also keeps the folder, both modes and each item's artist and description.
        assertEquals("Audio/folder", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Artist", loaded.itemAt(1).artist);
        assertEquals("Bee", loaded.itemAt(1).description);
        assertTrue(loaded.itemAt(1).isDownloadable());
    }
}
