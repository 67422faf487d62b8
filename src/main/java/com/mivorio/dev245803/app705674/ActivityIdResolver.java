package com.mivorio.dev245803.app705674;

import android.content.Context;

import java.util.Arrays;

/**
 * Numbers the podcast screens by their place in the launcher's list (R.array.podcast_classes),
 * and names them by their titles.
 */
final class ActivityIdResolver {

    /** The number of the screen, or -1 when it is not a podcast screen. */
    static int getId(Context context) {
        return getActivityId(context, context.getClass().getName());
    }

    static int getActivityId(Context context, String className) {
        // indexOf gives -1 for a class missing from podcast_classes; the position is also the
        // index into podcast_titles, so the two arrays must stay in the same order.
        return Arrays.asList(context.getResources().getStringArray(R.array.podcast_classes)).indexOf(className);
    }

    /** The title of the screen with the number, or the app's name for no screen. */
    static String getName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.podcast_titles);
        // Any id out of range, -1 included, falls back to the app's name.
        return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
    }
}
