/*
 * Inflates the credits screen and wires two items to dialogs built by Utilities: one for
 * open-source notices and one for translator credits. Each item is looked up by key and skipped
 * when absent from the XML, so a missing entry leaves it without a click action.
 */
package aj.jair.music.pref.fragment;

import aj.jair.music.R;
import aj.jair.music.utils.Utilities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Fragment for displaying credits information.
 */
public class Credits extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_credits);

        // The null check means the listener is set only if the XML defines a "license" key.
        final Preference license = findPreference("license");
        if (license != null)
            license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Utilities.createOpenSourceDialog(getActivity()).show();
                    // Returning false leaves any further handling of the click to the preference
                    // framework.
                    return false;
                }
            });


        // The key comes from a string resource, so it must match the key used in the preference
        // XML.
        final Preference translate = findPreference(getString(R.string.category_translate));
        if (translate != null)
            translate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Utilities.showTranslatorCreditDialog(getActivity()).show();
                    return false;
                }
            });

    }
}
