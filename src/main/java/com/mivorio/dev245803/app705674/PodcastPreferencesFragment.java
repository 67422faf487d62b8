/*
 * Shows the preference screen and refreshes list preferences from their own values. a() installs
 * the screen and finds the DEFAULT_PLAY_MODE entry. onResume refreshes that entry and registers
 * for preference changes, onSharedPreferenceChanged applies the same refresh to whichever list
 * preference changed, and onPause unregisters.
 */
package com.mivorio.dev245803.app705674;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;


    /**
     * Must run after super.onCreate, as it needs the preference manager in a_4, and throws
     * otherwise.
     */
    @Override
    public final void a() {
        if (this.a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");
        final PreferenceScreen preferenceScreen =
                this.a_4.a(d_3, this.a_4.c);
        PreferenceManager preferenceManager = this.a_4;
        // i is 1 when the new screen differs from the one already set, 0 otherwise; only then is
        // the old screen given l() and replaced.
        int i = (preferenceScreen != preferenceManager.c) ? 1 : 0;
        if (i != 0) {
            if (preferenceManager.c != null) preferenceManager.c.l();
            preferenceManager.c = preferenceScreen;
        }
        if ((i != 0) && (preferenceScreen != null)) {
            // b is set and message 1 is posted to e only for a new non-null screen, and only when
            // c_3 is true and no such message is already queued.
            this.b = true;
            if ((this.c_3) && (!this.e.hasMessages(1)))
                this.e.obtainMessage(1).sendToTarget();
        }

        // Looked up after the screen is installed so onResume can use it; the cast requires that
        // key to be a ListPreference.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done on each resume because the listener is removed while paused, so changes made
        // meanwhile would otherwise not show.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            // Registered here and removed in onPause, keeping the pair balanced across pause and
            // resume.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that do not resolve to a ListPreference on this screen, including a null lookup,
        // are ignored.
        Preference preference = a(key);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f());
        }
    }
}
