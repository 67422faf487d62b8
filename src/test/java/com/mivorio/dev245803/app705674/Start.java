/*
 * Walks the app from the launcher list to a podcast screen and then to an episode screen. Each
 * screen is built from the intent the previous screen started. The device's pending work is run
 * after every step that loads or plays something. The try block keeps the local server open for
 * the whole walk and closes it at the end.
 */
package com.mivorio.dev245803.app705674;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: with the podcasts' server on this machine, the launcher under
 * Robolectric, the first podcast it lists, and its first episode playing, printing what each
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Prints a header with the screen's class name, then whatever Device.texts collects from the
     * window's view tree.
     */
    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.print(Device.texts(screen.getWindow().getDecorView()));
    }

    @Test
    public void start() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Device device = new Device();
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(launcher);

            // The launcher's list is taken as the first child of the content frame rather than
            // looked up by its own id.
            ListView podcasts = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            shadowOf(podcasts).performItemClick(0);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            // The class is resolved by name from the started intent, so whichever screen the
            // launcher chose is built with that same intent.
            Activity podcast = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).setup().get();
            device.run();
            ListView episodes = (ListView) podcast.findViewById(R.id.recycler);
            // A 480x1600 layout creates the episode rows, so the first child exists to be clicked.
            episodes.layout(0, 0, 480, 1600);
            show(podcast);

            episodes.getChildAt(0).performClick();
            Activity episode = Robolectric.buildActivity(Podcast27903_Episode.class,
                    shadowOf(podcast).getNextStartedActivity()).setup().get();
            device.run();
            // Clicking play and then running the device lets playback start before the episode
            // screen is printed.
            episode.findViewById(R.id.play).performClick();
            device.run();
            show(episode);
        }
    }
}
