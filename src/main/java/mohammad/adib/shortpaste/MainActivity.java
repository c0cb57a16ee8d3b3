/*
 * Inflates the settings XML into the preference screen once the base activity has been created,
 * and keeps no state of its own.
 */
package mohammad.adib.shortpaste;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, which the persistent notification opens.
 */
public class MainActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

}
