/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string resource as a
 * toast, with duration value 1.
 */
package com.mivorio.dev245803.app705674;

import android.widget.Toast;

final class Podcast27906$18
    implements Runnable
{

    Podcast27906$18(Podcast27906 owner)
    {
        podcast = owner;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast27906 podcast;
}
