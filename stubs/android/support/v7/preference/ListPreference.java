package android.support.v7.preference;

import android.app.AlertDialog;

/**
 * Stand-in for the support library's ListPreference: a preference whose value is one of a list
 * of entry values, stored as a string in the default shared preferences and chosen in a dialog.
 */
public class ListPreference extends Preference {

    CharSequence[] entries;
    CharSequence[] entryValues;
    String defaultValue;

    ListPreference(PreferenceManager manager) {
        super(manager);
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; entryValues != null && i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry shown for the current value, or null when the value is not in the list. */
    public CharSequence f() {
        int index = valueIndex();
        return index >= 0 && entries != null ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    // The choice is written straight to storage and no change listener is asked
                    // first, unlike the library's dialog.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
