/*
 * Robolectric tests that drive AudioService through onStartCommand intents with the Podcast27903
 * playlist. They cover play, pause, skip and stop, moving on when a track ends, a play request's
 * seek position, and asking for audio focus again. The main looper is idled after requests, so
 * posted work runs before the asserts. states() collects the STATE extra of every STATE_CHANGED
 * broadcast in send order, so a test can check the whole sequence of states.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The shared prefix of the service's extra keys.
     */
    static final String EXTRA = "com.mivorio.dev245803.app705674.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the playlist from the Podcast27903 resource arrays. The tests rely on its first item
     * being "episode1.wav" lasting 1000 ms, and on its second item streaming.
     */
    static Playlist podcast27903(Application app) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Podcast27903/podcast_playlist_705674_245803_27903";
        return expander.addTracks(app, R.array.Podcast27903_track_files, R.array.Podcast27903_track_titles,
                R.array.Podcast27903_track_descriptions, R.array.Podcast27903_track_types).build();
    }

    /**
     * Keeps the send order, so repeated states stay in the list.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED".equals(sent.getAction())) {
                states.add(sent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Before
    public void setUp() {
        // A Device is constructed before each test but is not kept.
        new Device();
    }

    @Test
    public void playsPausesSkipsAndStopsBroadcastingEachState() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(podcast27903(app));
        // Asks for player type 2; the final broadcast is later checked for the same value.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "PLAYER_TYPE", 2), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // The first track lasts 1000 ms.
        assertEquals(1000, service.getDuration());
        assertEquals("episode1.wav", service.getCurrentItem().uri);

        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        assertTrue(service.isPaused());
        // Skipping moves to index 1, which plays as a stream.
        service.onStartCommand(new Intent(service.getSkipAction()), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isStreaming());
        service.onStartCommand(new Intent(service.getStopAction()), 0, 4);

        // The skip goes through Preparing again before Playing, and stop ends the sequence.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Preparing", "Playing", "Stopped"), states());
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The last broadcast still carries player type 2 from the first request.
        assertEquals(2, last.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        // The playlist's own current index follows the service's track.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void anEndedTrackMovesToTheNextAndTheLastStops() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(podcast27903(app));
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        // 1500 ms passes the first track's 1000 ms, so the end of the track moves playback to
        // index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Another 1500 ms ends the last track. The service stops and reports position -1.
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aPlayRequestStartsAtItsSeekPositionAndARepeatGoesOn() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(podcast27903(app));
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "SEEK_TO", 400), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        // A second play for the track already playing keeps the position and adds no new states,
        // so only Preparing and Playing are recorded.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        assertEquals(List.of("Preparing", "Playing"), states());
    }

    @Test
    public void playAfterAnotherAppTookTheFocusAsksForItAgain() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(podcast27903(app));
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Losing focus to another app pauses playback.
        service.audioFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        // Grants the next focus request so the following play can resume.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 2);
        assertTrue(service.isPlaying());
        // Playing again leaves the service in the Focused state.
        assertEquals(AudioService.AudioFocusState.Focused, service.audioFocusState);
    }
}
