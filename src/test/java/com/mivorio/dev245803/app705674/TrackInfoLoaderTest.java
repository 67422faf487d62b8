/*
 * Runs the two info tasks against stub metadata and against a task cancelled before it runs.
 * AsyncTask work runs on the calling thread, so only the main looper needs idling to deliver
 * results. The details task gets tags registered with Robolectric's metadata shadow for one source
 * and none for another.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The info tasks' listeners, as the podcast screens' track-info dialogs use them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    /**
     * One-slot arrays let the lambda and the anonymous listener record results that the test body
     * then reads.
     */
    private final TrackDetails[] told = new TrackDetails[1];
    private final boolean[] cancelled = new boolean[1];

    @Before
    public void runTasksAtOnce() {
        // Running background work inline keeps each task in step with the test; results still
        // arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aFilesTagsReachADetailsListenerAndAnUntaggedFileGivesNone() {
        String tagged = "http://localhost:8393/tagged.wav";
        // Tags are registered against this source, built with an empty header map, so they are
        // found only when the retriever is given the same address and empty headers.
        DataSource source = DataSource.toDataSource(tagged, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        DetailsListener listener = details -> told[0] = details;
        new RemoteInfoTask(listener).execute(tagged);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The Band", told[0].artist);
        // No album tag was registered, yet the listener receives an empty string rather than null.
        assertEquals("", told[0].album);
        assertEquals("2026", told[0].year);

        new RemoteInfoTask(listener).execute("http://localhost:8393/untagged.wav");
        shadowOf(Looper.getMainLooper()).idle();
        // A file with no tags sends null to the listener, replacing the result recorded by the
        // first run.
        assertNull(told[0]);
    }

    @Test
    public void aCancelledTaskTellsItsListener() {
        TrackInfoLoader.TrackInfoResults listener = new TrackInfoLoader.TrackInfoResults() {
            @Override
            public void onResult(TrackInfo trackInfo) {
            }

            @Override
            public void onTaskCancelled() {
                cancelled[0] = true;
            }
        };
        MetadataFetchTask task = new MetadataFetchTask(listener);
        // Cancelling before execute means the listener must hear onTaskCancelled although nothing
        // is ever fetched.
        task.cancel(true);
        task.execute("http://localhost:8393/stream");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }
}
