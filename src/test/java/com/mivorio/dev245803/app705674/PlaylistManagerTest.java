/*
 * Calls Podcast27903_PlaylistManager's onHandleIntent directly with EXPAND, LOAD and CANCEL
 * intents. Each test reads the result from the static current playlist, from loadStatus and from
 * the last broadcast the app recorded. expand() resets the current playlist and names the
 * podcast's four resource arrays and its file. Whether the local server runs decides whether the
 * feed among those entries can be read, and the playlist is static, so each test sets it before
 * expanding.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String ACTION = "com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev245803.app705674.Podcast27903.PlaylistManager.broadcast.";
    /**
     * The extras prefix has no Podcast27903 part, unlike the action and broadcast prefixes.
     */
    private static final String EXTRA = "com.mivorio.dev245803.app705674.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Podcast27903_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Podcast27903_PlaylistManager.class).create().get();
    }

    /**
     * save decides whether the expansion ends with the list written to Podcast27903_playlist.json;
     * the tests tell the two cases apart by a PLAYLIST_SAVED or a PLAYLIST_EXPANDED broadcast.
     */
    private Intent expand(boolean save) {
        Podcast27903_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Podcast27903/podcast_playlist_705674_245803_27903", "Morning Notes").build());
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast27903_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast27903_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27903_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27903_track_types)
                .putExtra(EXTRA + "FILENAME", "Podcast27903_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * Throws if nothing has been broadcast yet, so call it only after an intent has been handled.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void expandsTheArraysWithTheFeedSavesAndLoadsTheListBack() throws Exception {
        // The server is closed before the LOAD, so the loaded list must come from the saved file
        // and not from the feed.
        try (LocalServer server = new LocalServer()) {
            manager.onHandleIntent(expand(true));
        }
        Playlist expanded = Podcast27903_PlaylistManager.getCurrentPlaylist();
        // Four items: the episodes of the arrays plus those the feed adds. Without the feed, only
        // two remain, as the next test shows.
        assertEquals(4, expanded.size());
        assertEquals("Episode 3: The feed", expanded.getItem(2).title);
        assertEquals("http://localhost:8393/Podcast27903/episode4.wav", expanded.getItem(3).uri);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast27903_PlaylistManager.loadStatus(app));

        // Clearing the list means the LOAD below must rebuild it from the file, and the status
        // then moves from SAVED to FRESH.
        Podcast27903_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "Podcast27903_playlist.json"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Podcast27903_PlaylistManager.loadStatus(app));
        assertEquals(true, Podcast27903_PlaylistManager.getCurrentPlaylist().matches(expanded));
        assertEquals("Podcast27903", Podcast27903_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void aFeedThatCannotBeReadLeavesTheOtherEpisodes() {
        // No server runs here, so reading the feed fails and the other episodes are kept. Without
        // saving, EXPANDED is the last broadcast.
        manager.onHandleIntent(expand(false));
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", lastBroadcast().getAction());
        assertEquals(2, Podcast27903_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void reportsAMissingAndAStaleFile() throws Exception {
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        manager.onHandleIntent(expand(true));
        // Waiting 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS given below, so the
        // LOAD reports STALE instead of loading.
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "Podcast27903_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelEndsTheNextExpansion() {
        // The CANCEL goes through onStartCommand before the expansion is handled, and it ends that
        // next expansion.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(expand(true));
        Intent cancelled = null;
        // Keeps the last broadcast that carries CANCELLED_EXPANDING. It must be an ERROR with a
        // playlist id, it must also be the final broadcast, and it leaves the list without a first
        // item.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("CANCELLED_EXPANDING".equals(sent.getStringExtra(EXTRA + "STATUS"))) {
                cancelled = sent;
            }
        }
        assertEquals(BROADCAST + "ERROR", cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertNotNull(cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(null, Podcast27903_PlaylistManager.getCurrentPlaylist().getItem(0));
    }
}
