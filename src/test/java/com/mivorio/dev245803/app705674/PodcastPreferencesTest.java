/*
 * Drives the preferences screen under Robolectric. It checks the title and the stream default,
 * then opens the play-mode dialog from the first row of the screen's list and picks the second
 * choice. Finally it reads the new mode back from the static getter and from the row's summary
 * text.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void changedPlayModeIsShownAndReadBack() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", activity.getActionBar().getTitle().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The list is searched for inside the content view because it may sit at any depth below
        // that id.
        ListView list = findList(activity.findViewById(R.id.podcast_pref_content));
        // Nothing is laid out automatically here, so the list is measured and laid out at 480x800
        // before its first child row exists to read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Stream", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Index 1 in the dialog is the second choice, which the later asserts expect to map to
        // DOWNLOAD and the "Download and play" summary.
        shadowOf(dialog.getListView()).performItemClick(1);
        // Idling runs any work the click queued on the main looper, so the stored mode is current
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        // A second layout pass makes the first row show the summary for the changed mode.
        list.layout(0, 0, 480, 800);
        assertEquals("Download and play", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    /**
     * Depth-first search in child order that returns the first ListView found, or null when none
     * is found; the view passed in counts, so a ListView argument is returned as is.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView list = findList(group.getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
