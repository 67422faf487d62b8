package android.support.v7.preference;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the support library's PreferenceFragmentCompat under its shortened names: a
 * framework fragment that lists the preferences of its screen, each row showing a title and a
 * summary, and hands a tap on to the preference. The screen's XML resource is named by the
 * activity's meta-data "android.support.PREFERENCES".
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** The fragment's preference manager. */
    protected PreferenceManager a_4;

    /** True once a screen is set. */
    protected boolean b;

    /** True once the list exists. */
    protected boolean c_3;

    /** The screen's XML resource. */
    protected int d_3;

    /** Message 1 binds the screen to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bind();
            }
        }
    };

    private ListView list;

    /** Creates the preferences; called from onCreate. */
    public abstract void a();

    /** Finds the preference with the given key, or null. */
    public Preference a(String key) {
        return a_4 == null || a_4.c == null ? null : a_4.c.b(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager(getActivity());
        try {
            // A missing key gives 0, and an activity with no meta-data throws
            // NullPointerException; the library reads no meta-data.
            d_3 = getActivity().getPackageManager()
                    .getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getInt("android.support.PREFERENCES");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        c_3 = true;
        if (b) {
            bind();
        }
        return list;
    }

    @Override
    public void onDestroyView() {
        c_3 = false;
        list = null;
        super.onDestroyView();
    }

    private void bind() {
        if (list == null || a_4.c == null) {
            return;
        }
        final ArrayAdapter<Preference> adapter = new ArrayAdapter<Preference>(getActivity(),
                android.R.layout.simple_list_item_2, android.R.id.text1, a_4.c.preferences) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Preference preference = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
                return row;
            }
        };
        a_4.listener = adapter::notifyDataSetChanged;
        list.setAdapter(adapter);
        // Only onClick runs; the library also skips disabled rows and calls the click listener.
        list.setOnItemClickListener((parent, view, position, id) -> adapter.getItem(position).onClick());
    }
}
