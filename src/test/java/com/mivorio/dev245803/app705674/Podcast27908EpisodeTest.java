/*
 * Tests the single-episode screen of Podcast27908 under Robolectric. open(track) builds the
 * podcast list without an intent, lays it out, taps the row at that position and builds
 * Podcast27908_Episode from the started intent, running the Device after both screens are set up.
 * Tests then use the screen's play and pause buttons and its download, delete and share menu
 * items. They check the Device's audio and cache, the screen's text views, a toast and the share
 * intent.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Podcast27908EpisodeTest {

    private LocalServer server;
    private Device device;

    @Before
    public void start() throws Exception {
        // A new server per test, closed in stop() after each one.
        server = new LocalServer();
        device = new Device();
    }

    @After
    public void stop() {
        server.close();
    }

    /** The episode screen of the track, opened from the podcast's list. */
    private Podcast27908_Episode open(int track) throws Exception {
        // Built without an intent, unlike a launch from the launcher list.
        Podcast27908 podcast = Robolectric.buildActivity(Podcast27908.class).setup().get();
        device.run();
        // Laying out the RecyclerView gives it row children, so the row at the given position can
        // be clicked.
        podcast.recyclerView.layout(0, 0, 480, 800);
        podcast.recyclerView.getChildAt(track).performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        // The episode screen is built from the exact intent the list tap produced, so it sees the
        // same track index.
        Podcast27908_Episode episode = Robolectric.buildActivity(Podcast27908_Episode.class, intent).setup().get();
        device.run();
        return episode;
    }

    private static String text(Podcast27908_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEpisodeAndItsPlayAndPauseWork() throws Exception {
        Podcast27908_Episode episode = open(0);
        assertEquals("Episode 1: A short tone", text(episode, R.id.title_text));
        // The track text is one-based: track 0 of four reads "1 of 4".
        assertEquals("1 of 4", text(episode, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        device.run();
        assertTrue(device.audio.isPlaying());
        // While playing, the pause button must be visible and the first episode's total time must
        // read "0:01".
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals("0:01", text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        device.run();
        assertTrue(device.audio.isPaused());
        // After pause, the play button must be visible again and the status must read "Paused".
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
    }

    @Test
    public void downloadsAndDeletesARemoteEpisode() throws Exception {
        Podcast27908_Episode episode = open(1);
        // The second episode's remote URI, which is the key the cache is queried by.
        String uri = "http://localhost:8393/Podcast27908/episode2.wav";
        // Download from the options menu must cache a real file and set the status to
        // "Downloaded"; delete must then remove it and show the toast.
        shadowOf(episode).clickMenuItem(R.id.download);
        device.run();
        assertTrue(device.cache.isCached(uri));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        File file = new File(device.cache.getFilePath(uri));
        assertTrue(file.exists());

        shadowOf(episode).clickMenuItem(R.id.delete);
        device.run();
        assertFalse(file.exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheEpisode() throws Exception {
        Podcast27908_Episode episode = open(2);
        shadowOf(episode).clickMenuItem(R.id.share);
        // Share must start an ACTION_SEND whose text joins "Listening to", the title, a date in
        // parentheses and the episode's URI.
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 3: The feed (Dec 7, 2026) http://localhost:8393/Podcast27908/episode3.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
