package android.support.v7.preference;

import android.os.Bundle;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment
 * whose onCreatePreferences builds the preferences when the fragment is created.
 */
@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
