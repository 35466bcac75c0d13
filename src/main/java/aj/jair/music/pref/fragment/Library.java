/*
 * Shows the library settings screen by inflating its preference XML, with no further behaviour.
 */
package aj.jair.music.pref.fragment;

import aj.jair.music.R;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class Library extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_library);
    }
}
