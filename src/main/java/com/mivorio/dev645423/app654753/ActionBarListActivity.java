package com.mivorio.dev645423.app654753;

import android.widget.AdapterView;

/**
 * The {@link MivorioActivity} variant of ListActivity.
 *
 */
public abstract class ActionBarListActivity extends MivorioActivity
        implements AdapterView.OnItemClickListener {

}
