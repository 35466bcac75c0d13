/*
 * A list preference for choosing the app theme. When a value is picked, callChangeListener writes
 * it to the preferences under the key "theme", calls Utilities.restartJair, and only then hands
 * the value to the normal listener handling.
 */
package aj.jair.music.pref;

import aj.jair.music.utils.Utilities;

import android.content.Context;
import android.util.AttributeSet;

import com.afollestad.materialdialogs.prefs.MaterialListPreference;

public class ThemeChooser extends MaterialListPreference {

    public ThemeChooser(Context context) {
        super(context);
    }

    public ThemeChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean callChangeListener(Object value) {
        getEditor().putString("theme", value.toString()).apply();
        Utilities.restartJair(getContext(), false);
        return super.callChangeListener(value);
    }

}
