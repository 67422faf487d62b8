package android.support.v7.preference;

import android.content.Context;

/**
 * Stand-in for the support library's Preference: one row of a settings screen, with a key,
 * a title and a summary.
 */
public class Preference {

    final Context context;
    final PreferenceManager manager;
    String key;
    CharSequence title;
    CharSequence summary;

    Preference(PreferenceManager manager) {
        this.manager = manager;
        this.context = manager.context;
    }

    /** Sets the summary shown under the title. */
    public void a(CharSequence summary) {
        this.summary = summary;
        manager.changed();
    }

    /** Called when the row is tapped. */
    void onClick() {
    }
}
