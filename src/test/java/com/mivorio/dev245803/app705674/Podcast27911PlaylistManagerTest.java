/*
 * Exercises Podcast27911_PlaylistManager without any screen by calling its service entry points
 * directly: onHandleIntent for expand and load, and onStartCommand for cancel. Results travel
 * through the manager's static current playlist and the broadcasts the application shadow records,
 * with the last broadcast showing each step's outcome. Expansion uses the Podcast27910 resource
 * arrays and title but saves under a Podcast27911 file name.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Podcast27911_PlaylistManager has no screen: it is driven here through its own actions. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27911PlaylistManagerTest {

    /**
     * Action and broadcast names are these prefixes plus a suffix; the EXTRA prefix lacks the
     * Podcast27911 segment that the other two carry.
     */
    private static final String ACTION = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev245803.app705674.Podcast27911.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev245803.app705674.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new service per test, since JUnit creates one test object per test method; only create()
     * is run on it.
     */
    private final Podcast27911_PlaylistManager manager =
            Robolectric.buildService(Podcast27911_PlaylistManager.class).create().get();

    private Intent expand() {
        // Seeds the static current playlist with a freshly built expander result before returning
        // the request, so each expansion starts from a new playlist rather than one an earlier
        // test left.
        Podcast27911_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Podcast27910/podcast_playlist_27911", "Weekend Science").build());
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast27910_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast27910_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27910_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27910_track_types)
                .putExtra(EXTRA + "FILENAME", "Podcast27911_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With no broadcasts sent this asks for index -1 and throws.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void expandsSavesAndLoadsTheListBack() throws Exception {
        // The server is open only during the expansion; the load below runs after it has closed.
        try (LocalServer server = new LocalServer()) {
            manager.onHandleIntent(expand());
        }
        Playlist expanded = Podcast27911_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());

        // Clearing the current playlist means a matching one afterwards can only come from loading
        // the saved file.
        Podcast27911_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "Podcast27911_playlist.json"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        assertTrue(Podcast27911_PlaylistManager.getCurrentPlaylist().matches(expanded));
    }

    @Test
    public void aCancelEndsTheNextExpansion() {
        // The cancel arrives through onStartCommand with start id 1 before the expansion is
        // handled, so it is already registered when expansion begins.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(expand());
        Intent cancelled = null;
        // Keeps the last broadcast whose STATUS is CANCELLED_EXPANDING; if none matches, cancelled
        // stays null and the next assertion throws NullPointerException.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("CANCELLED_EXPANDING".equals(sent.getStringExtra(EXTRA + "STATUS"))) {
                cancelled = sent;
            }
        }
        assertEquals(BROADCAST + "ERROR", cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // The current playlist still exists, but its item 0 is null after the cancelled expansion.
        assertEquals(null, Podcast27911_PlaylistManager.getCurrentPlaylist().getItem(0));
    }
}
