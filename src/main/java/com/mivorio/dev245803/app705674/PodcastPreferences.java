/*
 * Hosts the podcast preferences screen: onCreate puts a PodcastPreferencesFragment into the
 * layout's content container and makes the toolbar the action bar, with an up button that finishes
 * the activity. getDefaultPlayMode lets other code read the chosen playback mode from default
 * shared preferences.
 */
package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;


    /**
     * Falls back to STREAM when no value is stored; a stored string that is not a PlaybackMode
     * name makes valueOf throw.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode mode = PlaybackMode.STREAM;

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            mode = PlaybackMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE",
                    PlaybackMode.STREAM.name()));
        }

        return (mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace removes any fragment already restored in the container, so a recreated activity
        // does not end up with two.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar becomes the action bar only when the layout contains one; otherwise any
        // action bar the theme provides is configured below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.b();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // The up item finishes the activity, but consumed stays false, so the item still goes to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return (consumed);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStop(this);
    }
}
