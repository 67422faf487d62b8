/*
 * Checks soundboard replay with the sample playlist. Starting the same track again while it plays
 * rewinds it to the start. Once the clip runs out, the service stops but keeps that track as
 * current.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    @Test
    public void aSecondPlayRestartsTheClipAndAnEndedClipStays() {
        new Device();
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.podcast27903(RuntimeEnvironment.getApplication()));
        // The extra key is built from AudioServiceTest's shared prefix, so the index reaches the
        // service under the name it reads.
        Intent play = new Intent(service.getPlayAction()).putExtra(AudioServiceTest.EXTRA + "TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 1);
        // 600 ms of looper time lets playback pass 500 ms, showing the clip was advancing before
        // the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.getPosition() >= 500);

        // Same intent with a new start id, 2: the position must drop back to 0 while playback
        // continues.
        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        // A further 1500 ms runs the clip to its end; afterwards the service has stopped and the
        // track index is still 0, not reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isStopped());
        assertEquals(0, service.currentTrackIndex);
    }
}
