/*
 * Shows the screens of SCREENS as a list of their localized titles and starts the one tapped.
 * setContentView creates the ListView, which the base onCreate installs before adding the toolbar.
 * onCreate then resolves each title resource and fills the adapter. A tap turns the row position
 * back into a class name.
 */
package com.mivorio.dev645423.app654753;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (launcher): lists the audio screens by their titles; a tap opens one.
 */
public class HomeActivity extends ActionBarListDashboardActivity {

    /** The audio screens, in the order listed, with their titles. */
    static final String[] SCREENS = {"Audio180626", "Audio180648", "Audio180671",
            "Audio180689", "Audio180708", "Audio180714"};
    /**
     * Parallel to SCREENS: entry i titles the screen SCREENS[i]. Both arrays must keep the same
     * length and order.
     */
    static final int[] SCREEN_TITLES = {R.string.Audio180626_activity_title,
            R.string.Audio180648_activity_title, R.string.Audio180671_activity_title,
            R.string.Audio180689_activity_title, R.string.Audio180708_activity_title,
            R.string.Audio180714_activity_title};

    private ListView listView;

    @Override
    protected void setContentView() {
        listView = new ListView(this);
        listView.setId(android.R.id.list);
        setContentView(listView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.app_name);

        String[] titles = new String[SCREEN_TITLES.length];
        // Titles are read once here, so the adapter holds plain strings.
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The row position indexes SCREENS; row 0, for example, starts getPackageName() +
        // ".Audio180626". That class must be declared in the app's package.
        intent.setClassName(this, getPackageName() + "." + SCREENS[position]);
        startActivity(intent);
    }
}
