/*
 * Checks Playlist's navigation and identity on lists that the expander builds without a server,
 * except the last test, which reads a feed from LocalServer. next takes an advance mode and, like
 * previous, returns the new index, or -1 when it stops, in which case the current index stays
 * where it was. Repeat mode and playback order are plain fields, set between calls.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every track gets an empty title and description and the type audio, and every list shares
     * the id Podcast1/list, which lets isSame compare lists that hold different tracks.
     */
    private static Playlist playlist(String... uris) {
        String[] texts = new String[uris.length];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(texts, "");
        java.util.Arrays.fill(types, "audio");
        return new Playlist.PlaylistExpander("Podcast1/list", "List").expand(uris, texts, texts, types).build();
    }

    @Test
    public void sequentialOrderStopsAtTheEndsUnlessRepeatingAll() {
        Playlist list = playlist("a", "b", "c");
        // A new list has no current track yet, so the first next gives 0; at the end, next gives
        // -1 and the index stays at 2.
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeating all wraps both ways: from 2, next gives 0, and from 0, previous gives 2.
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.previous());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertEquals(-1, list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackReplaysItOnlyWhenItEndsByItself() {
        Playlist list = playlist("a", "b");
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(0);
        // ONE_TRACK replays the track only on AUTOMATIC; a MANUAL next still moves on to 1.
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeStopping() {
        Playlist list = playlist("a", "b", "c", "d", "e");
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // Each index must be new until -1 comes, so shuffle visits all five tracks once.
        for (int index; (index = list.next(Playlist.AdvanceMode.AUTOMATIC)) != -1; ) {
            assertTrue(played.add(index));
        }
        assertEquals(5, played.size());
        int last = list.getCurrentIndex();
        // previous steps back in the shuffled order to a different track, and a MANUAL next
        // returns to the track it left.
        int before = list.previous();
        assertEquals(last, list.next(Playlist.AdvanceMode.MANUAL));
        assertTrue(before != last);
    }

    @Test
    public void sameListIsTheSamePodcastAndMatchingAlsoNeedsTheSameEpisodes() {
        Playlist list = playlist("a", "b");
        assertTrue(list.isSame(playlist("a")));
        assertFalse(list.matches(playlist("a")));
        assertTrue(list.matches(playlist("a", "b")));
        assertEquals(1, list.indexOfUri("b"));
        // indexOf doesn't find an item of another list even though its uri is the same a, while
        // indexOfUri finds an item by its uri.
        assertEquals(-1, list.indexOf(playlist("a", "b").getItem(0)));
    }

    @Test
    public void aFeedItemWithoutAFileIsSkippedAndTheOthersStay() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String[] feed = {"http://localhost:8393/enclosures/feed.xml"};
            // The feed type makes the expander read the URL as a feed from the server's resources.
            // The feed's item without a file is dropped, and the item titled A file stays.
            Playlist playlist = new Playlist.PlaylistExpander("Podcast1/feed", "Feed")
                    .expand(feed, new String[]{""}, new String[]{""}, new String[]{"feed"}).build();
            assertEquals(1, playlist.size());
            assertEquals("A file", playlist.getItem(0).title);
        }
    }
}
