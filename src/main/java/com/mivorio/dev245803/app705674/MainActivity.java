package com.mivorio.dev245803.app705674;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the podcasts by their titles and opens the one tapped. It is the parent that
 * Up from a podcast returns to.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // podcast_classes and podcast_titles must have the same length and order, because the
        // position of the tapped title picks the class.
        final String[] classes = getResources().getStringArray(R.array.podcast_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.podcast_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The class is looked up in this app's package. A name that no declared activity
                // has throws ActivityNotFoundException.
                startActivity(new android.content.Intent().setClassName(MainActivity.this, classes[position]));
            }
        });
        // The list is the whole screen; no layout file is used.
        setContentView(list);
    }
}
