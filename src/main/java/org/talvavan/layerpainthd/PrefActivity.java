package org.talvavan.layerpainthd;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings screen: hosts PrefFragment. MainActivity.onResume reads the settings back.
 */
public class PrefActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PrefFragment()).commit();
		}
	}
}
