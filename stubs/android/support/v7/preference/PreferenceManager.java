package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the support library's PreferenceManager: reads a settings screen from its XML
 * resource and hands the stored values on to the framework's default shared preferences.
 */
public class PreferenceManager {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    final Context context;

    /** The screen being shown. */
    public PreferenceScreen c;

    /** Told when a preference's summary changes. */
    Runnable listener;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    void changed() {
        if (listener != null) {
            listener.run();
        }
    }

    /** Reads the screen in the XML resource, adding its preferences to root when it is given. */
    public PreferenceScreen a(int resId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen(this);
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Unlike the support library, which builds each tag's own preference class and
                // keeps categories and nested screens as groups, this stub flattens the XML: it
                // skips screen tags and turns every other tag into a plain row, or a list row when
                // its name ends in ListPreference.
                if (type != XmlPullParser.START_TAG || parser.getName().endsWith("PreferenceScreen")) {
                    continue;
                }
                Preference preference;
                if (parser.getName().endsWith("ListPreference")) {
                    ListPreference list = new ListPreference(this);
                    list.entries = array(attrs, "entries");
                    list.entryValues = array(attrs, "entryValues");
                    list.defaultValue = attrs.getAttributeValue(ANDROID, "defaultValue");
                    preference = list;
                } else {
                    preference = new Preference(this);
                }
                preference.key = attrs.getAttributeValue(ANDROID, "key");
                preference.title = text(attrs, "title");
                preference.summary = text(attrs, "summary");
                screen.preferences.add(preference);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable preferences resource " + resId, e);
        }
        return screen;
    }

    private CharSequence text(AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID, name);
    }

    private CharSequence[] array(AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return resId != 0 ? context.getResources().getTextArray(resId) : null;
    }
}
