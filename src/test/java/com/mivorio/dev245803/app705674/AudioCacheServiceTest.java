/*
 * Robolectric tests of AudioCacheService against a LocalServer. The first test downloads an
 * episode and checks the file's size. It then saves the cache index with a saved position, reloads
 * it into a new service and deletes the file. The second test checks that a missing URL ends in
 * ERROR. Each step's outcome is read from the most recent broadcast carrying the cache's action
 * prefix, and device.run() is called between each request and its asserts.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mivorio.dev245803.app705674.CacheItem.CacheState;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EPISODE = "http://localhost:8393/Podcast27903/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();

    private Device device;

    @Before
    public void start() {
        // Each test gets a new Device.
        device = new Device();
    }

    /**
     * Scans newest first and returns the action's last segment, for example
     * "...AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED". Returns null if no cache broadcast
     * was sent.
     */
    private String lastCacheBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith("com.mivorio.dev245803.app705674.AudioCache.broadcast.")) {
                return sent.get(i).getAction().substring(sent.get(i).getAction().lastIndexOf('.') + 1);
            }
        }
        return null;
    }

    @Test
    public void downloadsSavesAndReloadsItsIndexAndDeletesTheFile() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        try (LocalServer server = new LocalServer()) {
            // download accepts the request right away, and the state is QUEUED before any work has
            // run.
            assertTrue(cache.download(EPISODE, false, false));
            assertEquals(CacheState.QUEUED, cache.getState(EPISODE));
            // Runs inside the try so the server is still open during the download.
            device.run();
        }
        assertEquals("DOWNLOADED", lastCacheBroadcast());
        assertTrue(cache.isCached(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        // The downloaded file must be exactly as long as the asset used as the reference.
        assertEquals(new File("src/main/assets/Podcast27903/episode1.wav").length(), file.length());

        // A position is stored before saving, so the reload can show that it persisted.
        cache.setSavedPosition(EPISODE, 250);
        cache.saveCache("test_cache.dat");
        device.run();
        assertEquals("SAVED", lastCacheBroadcast());

        // A second service instance shows the index came from the saved file, not from memory.
        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        reloaded.loadCache("test_cache.dat");
        device.run();
        assertEquals("LOADED", lastCacheBroadcast());
        assertTrue(reloaded.isCached(EPISODE));
        assertEquals(250, reloaded.getSavedPosition(EPISODE));

        assertTrue(reloaded.deleteCachedFile(EPISODE));
        device.run();
        assertFalse(file.exists());
        assertEquals("DELETED", lastCacheBroadcast());
        assertFalse(reloaded.isCached(EPISODE));
        // After deletion the episode is no longer cached and its state falls back to READY.
        assertEquals(CacheState.READY, reloaded.getState(EPISODE));
    }

    @Test
    public void aFailedDownloadIsAnError() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String missing = "http://localhost:8393/Podcast27903/missing.mp3";
        try (LocalServer server = new LocalServer()) {
            // The return value is ignored here; only the resulting state and broadcast are
            // checked.
            cache.download(missing, false, false);
            device.run();
        }
        assertEquals(CacheState.ERROR, cache.getState(missing));
        assertFalse(cache.isCached(missing));
        assertEquals("ERROR", lastCacheBroadcast());
    }
}
