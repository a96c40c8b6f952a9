package com.mivorio.dev645423.app654753;

import android.widget.AdapterView;

/**
 * The {@link DashboardActivity} variant of ListActivity.
 *
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {

}
