/*
 * Reads and writes the theme choice and the two colours in the context's default
 * SharedPreferences. Each call reads preferences anew, so nothing is cached in this object and
 * separate instances see the same values.
 */
package aj.jair.music.utils;

import aj.jair.music.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public class ThemeUtils {

    private static final String THEME_KEY = "theme";
    private static final String PRIMARY_COLOR_KEY = "primaryColor";
    private static final String SECONDARY_COLOR_KEY = "secondaryColor";

    private static final String DEFAULT_THEME = "theme_dark";
    private static final String PURE_DARK_THEME = "theme_pure_dark";

    private static final int DEFAULT_PRIMARY_COLOR = R.color.brandColor;
    private static final int DEFAULT_SECONDARY_COLOR = R.color.accentColor;

    private final Context mContext;

    public ThemeUtils(Context context) {
        mContext = context;
    }

    public int getPrimaryColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no stored value, the brandColor resource is resolved at call time and returned, but
        // not stored.
        return pref.getInt(PRIMARY_COLOR_KEY, ContextCompat.getColor(mContext, DEFAULT_PRIMARY_COLOR));
    }

    public void setPrimaryColor(int color) {
        final SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        mEditor.putInt(PRIMARY_COLOR_KEY, color);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next get already sees the new colour.
        mEditor.apply();
    }

    public int getSecondaryColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no stored value, accentColor is resolved and returned, but not stored.
        return pref.getInt(SECONDARY_COLOR_KEY, ContextCompat.getColor(mContext, DEFAULT_SECONDARY_COLOR));
    }

    public void setSecondaryColor(int color) {
        final SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        mEditor.putInt(SECONDARY_COLOR_KEY, color);
        mEditor.apply();
    }

    public boolean isDarkTheme() {
        String theme = PreferenceManager.getDefaultSharedPreferences(mContext).getString(THEME_KEY, DEFAULT_THEME);
        // Both "theme_dark", which is also the default, and the pure dark theme count as dark, so
        // an unset theme reads as dark.
        return theme.contentEquals("theme_dark") || theme.contentEquals(PURE_DARK_THEME);
    }

    public boolean isPureDarkTheme() {
        String theme = PreferenceManager.getDefaultSharedPreferences(mContext).getString(THEME_KEY, DEFAULT_THEME);
        // Only the pure dark value counts here; plain "theme_dark" gives false.
        return theme.contentEquals(PURE_DARK_THEME);
    }
}
