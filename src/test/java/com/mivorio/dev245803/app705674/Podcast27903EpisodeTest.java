/*
 * Drives the episode screen against LocalServer and Device, each made fresh for every test, and
 * closes the server afterwards. A screen is reached as a user reaches it: the podcast list is set
 * up, the device runs until the playlist and services settle, a row is clicked, and the activity
 * it started is built from that intent. After each click or menu item the device runs again, so
 * the audio and cache services have acted, and their broadcasts have reached the screen, before
 * the assertions.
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
public class Podcast27903EpisodeTest {

    private LocalServer server;
    private Device device;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        device = new Device();
    }

    @After
    public void stop() {
        server.close();
    }

    /** The episode screen of the track, opened from the podcast's list. */
    private Podcast27903_Episode open(int track) throws Exception {
        Podcast27903 podcast = Robolectric.buildActivity(Podcast27903.class).setup().get();
        device.run();
        // The list needs a layout before it has row views to click. device.run after each setup
        // lets the playlist fill and the episode screen get its track.
        podcast.recyclerView.layout(0, 0, 480, 800);
        podcast.recyclerView.getChildAt(track).performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        Podcast27903_Episode episode = Robolectric.buildActivity(Podcast27903_Episode.class, intent).setup().get();
        device.run();
        return episode;
    }

    private static String text(Podcast27903_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEpisodeAndItsPlayAndPauseWork() throws Exception {
        Podcast27903_Episode episode = open(0);
        assertEquals("Episode 1: A short tone", text(episode, R.id.title_text));
        // Track numbers count from one: index 0 of four tracks shows 1 of 4.
        assertEquals("1 of 4", text(episode, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        device.run();
        assertTrue(device.audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));
        // Device gives every media a length of 1000 ms, which shows as 0:01.
        assertEquals("0:01", text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        device.run();
        assertTrue(device.audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
    }

    @Test
    public void downloadsAndDeletesARemoteEpisode() throws Exception {
        Podcast27903_Episode episode = open(1);
        // Track 1 is remote; the server answers its .wav with the bundled tone, and the cache
        // stores that as a file.
        String uri = "http://localhost:8393/Podcast27903/episode2.wav";
        shadowOf(episode).clickMenuItem(R.id.download);
        device.run();
        assertTrue(device.cache.isCached(uri));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        File file = new File(device.cache.getFilePath(uri));
        assertTrue(file.exists());

        // Deleting removes the cached file and confirms with a toast.
        shadowOf(episode).clickMenuItem(R.id.delete);
        device.run();
        assertFalse(file.exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherPodcastPlayingMovesNeitherTheScreenNorTheDownloadsPosition() throws Exception {
        Podcast27903_Episode episode = open(1);
        String uri = "http://localhost:8393/Podcast27903/episode2.wav";
        // The service plays another podcast's list, with the same episodes but the id of
        // Podcast27904, from track 0 at 400 ms.
        device.audio.setPlaylist(AudioServiceTest.podcast27903(device.app));
        device.audio.getPlaylist().id = "Podcast27904/podcast_playlist_705674_245803_27904";
        device.audio.onStartCommand(new Intent(device.audio.getPlayAction())
                .putExtra(AudioServiceTest.EXTRA + "TRACK_INDEX", 0).putExtra(AudioServiceTest.EXTRA + "SEEK_TO", 400), 0, 1);
        device.run();
        // The screen stays on its own episode despite the other podcast's playback.
        assertEquals("2 of 4", text(episode, R.id.track_text));

        shadowOf(episode).clickMenuItem(R.id.download);
        device.run();
        assertTrue(device.cache.isCached(uri));
        // The download records -1 as the saved position for this uri, rather than the other
        // podcast's 400 ms.
        assertEquals(-1, device.cache.getSavedPosition(uri));
    }

    @Test
    public void rewindLeavesAnotherPlayingEpisodeWhereItIs() throws Exception {
        Podcast27903 podcast = Robolectric.buildActivity(Podcast27903.class).setup().get();
        device.run();
        // Here the service plays this podcast's own list from track 0 at 400 ms, while the screen
        // opened below shows track 1.
        device.audio.setPlaylist(Podcast27903_PlaylistManager.getCurrentPlaylist());
        device.audio.onStartCommand(new Intent(device.audio.getPlayAction())
                .putExtra(AudioServiceTest.EXTRA + "TRACK_INDEX", 0).putExtra(AudioServiceTest.EXTRA + "SEEK_TO", 400), 0, 1);
        device.run();
        podcast.recyclerView.layout(0, 0, 480, 800);
        podcast.recyclerView.getChildAt(1).performClick();
        Podcast27903_Episode episode = Robolectric.buildActivity(Podcast27903_Episode.class,
                shadowOf(podcast).getNextStartedActivity()).setup().get();
        device.run();
        assertEquals("2 of 4", text(episode, R.id.track_text));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        device.run();
        // Rewind on the screen of track 1 leaves track 0 at 400 ms or past it.
        assertTrue(device.audio.getPosition() >= 400);
    }

    @Test
    public void opensWithoutAChosenEpisode() throws Exception {
        // The list is set up first so that a current playlist exists. The episode intent carries
        // no track index, and the screen must still open rather than finish.
        Robolectric.buildActivity(Podcast27903.class).setup();
        device.run();
        Podcast27903_Episode episode = Robolectric.buildActivity(Podcast27903_Episode.class,
                new Intent(device.app, Podcast27903_Episode.class)).setup().get();
        device.run();
        assertFalse(episode.isFinishing());
    }

    @Test
    public void sharesTheEpisode() throws Exception {
        Podcast27903_Episode episode = open(2);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins the episode's title, a date in parentheses and the episode's uri.
        assertEquals("Listening to Episode 3: The feed (Dec 7, 2026) http://localhost:8393/Podcast27903/episode3.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
