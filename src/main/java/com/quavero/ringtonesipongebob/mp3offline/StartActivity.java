/*
 * Shows the launcher list and starts the chosen audio screen. onCreate builds the list labels from
 * TITLES, and onItemClick uses the tapped position to index SCREENS. The two arrays are parallel:
 * entry i of TITLES labels entry i of SCREENS, so adding a screen means adding to both in the same
 * place.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped. Its class name
 * is the entry of R.array.activity_000_classes, so Up on a screen comes back here.
 */
public class StartActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Order matters: a row's position is used directly as an index into this array.
     */
    private static final Class<?>[] SCREENS = {Audio358156.class, Audio358158.class, Audio358159.class};
    private static final int[] TITLES = {R.string.Audio358156_activity_title, R.string.Audio358158_activity_title,
            R.string.Audio358159_activity_title};

    @Override
    protected void setContentView() {
        // The layout must contain the ListView with id start_list that onCreate fills.
        this.setContentView(R.layout.start_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.app_name);
        // The string ids are resolved in the current locale on every create, so a configuration
        // change relabels the rows.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = this.getString(TITLES[i]);
        }
        ListView list = (ListView) this.findViewById(R.id.start_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The explicit intent carries no extras; each screen starts from its class alone.
        this.startActivity(new Intent(this, SCREENS[position]));
    }
}
