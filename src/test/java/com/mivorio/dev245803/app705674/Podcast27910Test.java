/*
 * Runs the Podcast27910 list screen through Robolectric, starting from the launcher as a user
 * would. Tests press its buttons and indicators, choose options and context menu items, and tap
 * rows. They then check device's audio and cache, the playlist held by
 * Podcast27910_PlaylistManager, toasts, dialogs and started intents. Setup opens a LocalServer,
 * runs device.run() and lays out the list first. The click and contextItem helpers run device
 * after each action, before the checks.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Podcast27910Test {

    private LocalServer server;
    private Device device;
    /**
     * Kept from setup; podcast is the activity it produced.
     */
    private ActivityController<Podcast27910> controller;
    private Podcast27910 podcast;

    @Before
    public void open() throws Exception {
        server = new LocalServer();
        device = new Device();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is the first child of the content frame, the view the launcher set
        // as its content.
        ListView titles = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Weekend Science", titles.getAdapter().getItem(6));
        shadowOf(titles).performItemClick(6);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast27910.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(Podcast27910.class, opened).setup();
        podcast = controller.get();
        device.run();
        // Rows exist only after layout; without it, getChildAt returns null, and row(3) needs the
        // fourth row to fit in this height.
        podcast.recyclerView.layout(0, 0, 480, 800);
    }

    @After
    public void close() {
        server.close();
    }

    private String row(int index) {
        // Gathers the row view's texts through Device.texts; tests use contains, so extra text in
        // the row is ignored.
        return Device.texts(podcast.recyclerView.getChildAt(index));
    }

    private void click(int id) throws Exception {
        // Clicks a view of the activity by id, then runs device, so the following assertions see
        // the result.
        podcast.findViewById(id).performClick();
        device.run();
    }

    private void contextItem(int group, int index) throws Exception {
        // Delivers a context-menu choice without opening a menu: the item id holds the row index
        // and the group id picks the action, passed straight to onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        podcast.onContextItemSelected(item);
        device.run();
    }

    @Test
    public void listsTheEpisodesOfItsArraysAndFeed() {
        // Rows 0 and 3 are the first and last of the four items.
        assertEquals(4, podcast.recyclerView.getAdapter().getItemCount());
        assertTrue(row(0).contains("Episode 1: A short tone"));
        assertTrue(row(3).contains("Episode 4: More of the feed"));
        // Status SAVED right after setup shows the expanded list was also saved.
        assertEquals(PlaylistStatus.SAVED, Podcast27910_PlaylistManager.getStatus(podcast));
    }

    @Test
    public void theControlsPlayPauseSkipAndStop() throws Exception {
        // Trace: play starts row 0, whose URI is the bare bundled file name. Next goes to index 1,
        // the remote episode, which streams. Prev returns to 0, and stop ends playback.
        click(R.id.play);
        assertTrue(device.audio.isPlaying());
        assertEquals("episode1.wav", device.audio.getCurrentItem().uri);
        click(R.id.pause);
        assertTrue(device.audio.isPaused());
        click(R.id.next);
        assertEquals(1, device.audio.currentTrackIndex);
        assertTrue(device.audio.isStreaming());
        click(R.id.prev);
        assertEquals(0, device.audio.currentTrackIndex);
        click(R.id.stop);
        assertTrue(device.audio.isStopped());
    }

    @Test
    public void repeatAndShuffleComeFromTheMenuAndTheIndicators() throws Exception {
        // The menu item sets ALL_TRACKS; from there the repeat indicator gives OFF with a toast,
        // and the shuffle indicator sets SHUFFLE with its own toast.
        shadowOf(podcast).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, podcast.recyclerView.getAdapter() == null ? null
                : Podcast27910_PlaylistManager.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, Podcast27910_PlaylistManager.getPlaylist().repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, Podcast27910_PlaylistManager.getPlaylist().playbackOrder);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextMenuStreamsPlaysPausesAndStops() throws Exception {
        // The long click must be handled by the row (returns true). Then group 14 on row 1
        // streams, 16 on row 1 pauses, 15 on row 0 moves to index 0 and plays, and 17 stops.
        assertTrue(podcast.recyclerView.getChildAt(1).performLongClick());
        contextItem(14, 1);
        assertTrue(device.audio.isStreaming());
        contextItem(16, 1);
        assertTrue(device.audio.isPaused());
        contextItem(15, 0);
        assertEquals(0, device.audio.currentTrackIndex);
        assertTrue(device.audio.isPlaying());
        contextItem(17, 0);
        assertTrue(device.audio.isStopped());
    }

    @Test
    public void theContextMenuDownloadsAndDeletes() throws Exception {
        String uri = "http://localhost:8393/Podcast27910/episode2.wav";
        // Group 12 on row 1 downloads the remote episode to the cache; group 19 on that row
        // deletes the file from disk and toasts.
        contextItem(12, 1);
        assertTrue(device.cache.isCached(uri));
        File file = new File(device.cache.getFilePath(uri));
        assertTrue(file.exists());
        contextItem(19, 1);
        assertFalse(file.exists());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextMenuDownloadsAndPlaysThenRewinds() throws Exception {
        // Group 11 on row 1 downloads and plays, and playback must come from the cache; after
        // seeking to 500, group 18 resets the position to 0.
        contextItem(11, 1);
        assertTrue(device.cache.isCached("http://localhost:8393/Podcast27910/episode2.wav"));
        assertTrue(device.audio.isPlaying());
        assertTrue(device.audio.isPlayingFromCache());
        device.audio.seekTo(500);
        contextItem(18, 1);
        assertEquals(0, device.audio.getPosition());
    }

    @Test
    public void theContextMenuCancelsADownload() throws Exception {
        String uri = "http://localhost:8393/Podcast27910/episode2.wav";
        // The download state is set directly, so a cancel can be tested without a real download in
        // flight.
        device.cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
        RoboMenuItem cancel = new RoboMenuItem(1);
        cancel.setGroupId(13);
        podcast.onContextItemSelected(cancel);
        // No device.run() is needed: the request is read from the services the application shadow
        // recorded as started, and it must carry ACTION_CANCEL and row 1's URI.
        Intent sent = shadowOf(podcast.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, sent.getAction());
        assertEquals(uri, sent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void theTrackInfoDialogShowsTheEpisode() throws Exception {
        // Group 6 on row 0 opens an AlertDialog that shows the title and description, with the
        // artist view GONE.
        contextItem(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertEquals("Episode 1: A short tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("One second of a 880 Hz tone, bundled with the app.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Playlist before = Podcast27910_PlaylistManager.getPlaylist();
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        device.run();
        // The check is by reference, so refresh must install a new Playlist object, which must
        // again be saved and hold four items.
        assertTrue(before != Podcast27910_PlaylistManager.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Podcast27910_PlaylistManager.getStatus(podcast));
        assertEquals(4, podcast.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void theMenuOpensThePreferences() {
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        podcast.recyclerView.getChildAt(2).performClick();
        Intent episode = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast27910_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX must equal the tapped position 2; the -1 default makes an absent extra fail.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        assertNotNull(Podcast27910_PlaylistManager.getPlaylist());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // The home item restarts MainActivity and finishes the list activity.
        shadowOf(podcast).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
        assertTrue(podcast.isFinishing());
    }
}
