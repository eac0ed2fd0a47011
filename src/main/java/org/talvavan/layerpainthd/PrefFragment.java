/*
 * Settings screen whose preference entries are inflated from the R.layout.pref resource on
 * creation.
 */
package org.talvavan.layerpainthd;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PrefFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.pref);
	}
}
