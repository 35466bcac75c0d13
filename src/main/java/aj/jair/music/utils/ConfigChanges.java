package aj.jair.music.utils;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Tracks whether a resource-affecting configuration change happened since the last call, so
 * callers only reload when density, locale, UI mode or screen layout changed.
 */
public class ConfigChanges {
    // this Configuration object maintains a cached copy of the last
    // configuration seen. This is used to determine
    // which configuration changes have occurred.
    final Configuration mLastConfiguration = new Configuration();

    int mLastDensity;

    public boolean applyNewConfig(Resources res) {
        // updateFrom copies the new values into the cache on every call, even when false is
        // returned, so each change is reported only once.
        int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());

        boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
        // mLastDensity starts at 0, so the first call returns true whenever density is nonzero.
        // Other change bits, such as orientation alone, return false.
        if (densityChanged || (configChanges & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE
                | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
            mLastDensity = res.getDisplayMetrics().densityDpi;
            return true;
        }
        return false;
    }
}
