/*
 * Preference screen whose settings all come from the blacklist preference XML resource.
 */
package aj.jair.music.pref.fragment;

import aj.jair.music.R;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class BlackList extends PreferenceFragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_blacklist);
		
	}
}
