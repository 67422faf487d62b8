package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's PreferenceScreen: the root of a settings screen, holding its
 * preferences in order.
 */
public class PreferenceScreen extends Preference {

    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen(PreferenceManager manager) {
        super(manager);
    }

    /** Finds the preference with the given key, or null. */
    public Preference b(String key) {
        for (Preference preference : preferences) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen from its manager when another screen replaces it. */
    public void l() {
        manager.listener = null;
    }
}
