/*
 * A preferences fragment whose final onCreatePreferences adds nothing, so no preferences are
 * loaded.
 */
package com.mivorio.dev645423.app654753;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
