/*
 * Runs the ringtone service's intent handler directly, twice. The first run names an episode
 * folder that exists among the app's assets, and the second names one that does not. Each run then
 * checks the last broadcast the service sent and what it left in the content resolver. On success
 * the stored ringtone's byte length must equal the asset file on disk. On failure an error
 * broadcast and exactly one deleted content URI are expected.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void copiesTheEpisodeAndSetsItAsRingtone() throws Exception {
        // The instance is dropped at once, so only whatever its constructor sets up matters here.
        new Device();
        Application app = RuntimeEnvironment.getApplication();
        // The first item of the sample podcast's playlist supplies the episode, and the folder
        // extra names the asset folder its audio comes from.
        AudioItem item = AudioServiceTest.podcast27903(app).getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER", "Podcast27903")
                .putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Calling onHandleIntent as a plain method runs the work on the test thread, so the
        // asserts see its results without waiting.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        // Only the last broadcast is checked, so any earlier ones the service sends do not affect
        // the outcome.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.mivorio.dev245803.app705674.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            // Matching the length of the asset file, resolved against the test run's working
            // directory, shows the whole episode was copied through the content resolver.
            assertEquals(new File("src/main/assets/Podcast27903/episode1.wav").length(), in.readAllBytes().length);
        }
    }

    @Test
    public void anEpisodeThatCannotBeReadLeavesNoSoundBehind() {
        new Device();
        Application app = RuntimeEnvironment.getApplication();
        AudioItem item = AudioServiceTest.podcast27903(app).getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev245803.app705674.SetRingtoneService.AUDIO_FOLDER", "Missing");
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.mivorio.dev245803.app705674.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
        // Exactly one deletion through the content resolver is expected on this path; none, or
        // more than one, fails the test.
        assertEquals(1, shadowOf(app.getContentResolver()).getDeletedUris().size());
    }
}
