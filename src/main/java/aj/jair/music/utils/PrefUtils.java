/*
 * Reads and writes the app's settings in the default SharedPreferences of the given context,
 * opening them anew on each call. Generic typed getters and setters come first, and named helpers
 * either build on them or read keys directly, each with its own default for a missing key. The
 * defPage setting is read by three methods that work together: getDefaultPage picks the drawer
 * item, and the two tab methods pick the tab inside it. Setters use apply(), so a value is visible
 * to later reads at once while the disk write happens in the background.
 */
package aj.jair.music.utils;

import aj.jair.music.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Collection of utility methods for interacting with the preferences
 * and their values.
 */
public class PrefUtils {
    /**
     * Public key names, so other classes read and write the same entries.
     */
    public static final String SLEEP_TIMER = "sleepTimer";
    public static final String DEFAULT_DIRECTORY = "defaultDirectory";
    public static final String IGNORE_MEDIASTORE_COVER = "ignoreMediaStoreCover";

    /**
     * Accepted values of the lyricsFontSize setting, matched by getLyricsFontStyle.
     */
    private static final String FONT_SMALL = "small";
    private static final String FONT_MEDIUM = "medium";
    private static final String FONT_LARGE = "large";

    public static String getString(Context context, String key, String def) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, def);
    }

    /**
     * Returns false when the key is absent.
     */
    public static boolean getBoolean(Context mContext, String key) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPref.getBoolean(key, false);
    }

    /**
     * Unlike the two-argument form, the caller chooses the value returned for a missing key.
     */
    public static boolean getBoolean(Context mContext, String key, boolean value) {
        //Get preferences
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Return the state of the preference with the given key
        return mSharedPref.getBoolean(key, value);
    }

    public static void setString(Context mContext, String key, String value) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Create new editor for preferences
        SharedPreferences.Editor mEditor = mSharedPref.edit();

        //Store given value to corresponding preference key
        mEditor.putString(key, value);

        mEditor.apply();
    }

    public static void setBoolean(Context mContext, String key, boolean value) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Create new editor for preferences
        SharedPreferences.Editor mEditor = mSharedPref.edit();

        //Store given state to corresponding preference key
        mEditor.putBoolean(key, value);

        mEditor.apply();
    }

    public static int getInt(Context mContext, String key, int value) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPref.getInt(key, value);
    }

    public static void setInt(Context mContext, String key, int value) {
        //Get preferences
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Create new editor for preferences
        SharedPreferences.Editor mEditor = mSharedPref.edit();

        //Store given state to corresponding preference key
        mEditor.putInt(key, value);

        mEditor.apply();

    }

    /**
     * Deletes the key, so later reads fall back to their defaults.
     */
    public static void removeField(Context mContext, String key) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        mEditor.remove(key);
        mEditor.apply();
    }

    public static long getLong(Context mContext, String key, long value) {
        //Get preferences
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mSharedPref.getLong(key, value);
    }

    public static void setLong(Context mContext, String key, long value) {
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Create new editor for preferences
        SharedPreferences.Editor mEditor = mSharedPref.edit();

        //Store given state to corresponding preference key
        mEditor.putLong(key, value);

        mEditor.apply();
    }

    /**
     * True only when the useScrobbling setting is on, which it is not by default, and the package
     * named here is installed.
     */
    public static boolean isScrobbling(Context context) {
        SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean isScrobble = mPreferences.getBoolean("useScrobbling",
                false);
        return isScrobble && isAppInstalled(context, "com.adam.aslfms");
    }

    /**
     * Looks the package up with getPackageInfo; either a NameNotFoundException or a
     * NullPointerException is taken to mean not installed and gives false.
     */
    public static boolean isAppInstalled(Context mContext, String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Gapless playback defaults to on when unset.
     */
    public static boolean isGapless(Context context) {
        SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return mPreferences.getBoolean("useGapless", true);
    }

    public static void setShuffle(Context context, boolean shuffleStatus) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("isShuffle", shuffleStatus);
        editor.apply();
    }

    /**
     * Returns false until setShuffle stores a value.
     */
    public static boolean isShuffle(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mPreferences.getBoolean("isShuffle", false);
    }

    /**
     * Returns the drawer item id of the default page.
     * @return mCurrentDrawerSelection
     */
    public static int getDefaultPage(Context context) {
        // An unset defPage reads as allSongs. The albums, artists, genres and allSongs values, and
        // any unlisted value, all map to the library item, while the three recents values share
        // the recents item. The exact page is then chosen by getDefaultLibraryTab or
        // getDefaultRecentTab: for example, defPage "artists" gives R.id.library here and tab 2
        // there.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultPage = mPreferences.getString("defPage", "allSongs");
        int redirectTo;
        if (defaultPage.contentEquals("albums"))
            redirectTo = R.id.library;
        else if (defaultPage.contentEquals("artists"))
            redirectTo = R.id.library;
        else if (defaultPage.contentEquals("genres"))
            redirectTo = R.id.library;
        else if (defaultPage.contentEquals("playlist"))
            redirectTo = R.id.playlist;
        else if (defaultPage.contentEquals("folder"))
            redirectTo = R.id.folder;
        else if (defaultPage.contentEquals("recentsAdded"))
            redirectTo = R.id.recents;
        else if (defaultPage.contentEquals("recentsPlayed"))
            redirectTo = R.id.recents;
        else if (defaultPage.contentEquals("recentsMost"))
            redirectTo = R.id.recents;
        else if (defaultPage.contentEquals("nowPlaying"))
            redirectTo = R.id.nowPlaying;
        else
            redirectTo = R.id.library; //"allSongs"

        return redirectTo;
    }

    /**
     * Tab index inside the library for the same defPage value: albums 1, artists 2, genres 3, and
     * 0 for allSongs or anything else.
     */
    public static int getDefaultLibraryTab(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultPage = mPreferences.getString("defPage", "allSongs");
        if (defaultPage.contentEquals("albums"))
            return 1;
        else if (defaultPage.contentEquals("artists"))
            return 2;
        else if (defaultPage.contentEquals("genres"))
            return 3;
        else //"allSongs"
            return 0;
    }

    /**
     * Tab index inside recents: recentsPlayed gives 1, recentsMost gives 2, and recentsAdded or
     * any other value gives 0.
     */
    public static int getDefaultRecentTab(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultPage = mPreferences.getString("defPage", "allSongs");
        if (defaultPage.contentEquals("recentsAdded"))
            return 0;
        else if (defaultPage.contentEquals("recentsPlayed"))
            return 1;
        else if (defaultPage.contentEquals("recentsMost"))
            return 2;
        else
            return 0;
    }

    /**
     * The default depends on the key text alone: a key containing "Background" (case-sensitive)
     * defaults to the dark card colour, and any other key defaults to white. A stored value always
     * wins.
     */
    public static int getWidgetDefaultColor(Context mContext, String key) {
        int defaultValue;
        if (key.contains("Background"))
            defaultValue = ContextCompat.getColor(mContext, R.color.cardview_dark_background);
        else
            defaultValue = ContextCompat.getColor(mContext, android.R.color.white);
        return getInt(mContext, key, defaultValue);
    }

    /**
     * Notification tinting is on unless it has been turned off.
     */
    public static boolean useTintedNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tintedNotification", true);
    }

    /**
     * The three useTinted* methods read the same tintNowPlaying set, fall back to
     * getTintNowPlayingDefaultValues, and test for a fixed literal. The resource strings used as
     * defaults only count when they match those literals.
     */
    public static boolean useTintedTitleBox(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> result = mPreferences.getStringSet("tintNowPlaying", getTintNowPlayingDefaultValues(context));
        return result.contains("tintTitleBox");
    }

    public static boolean useTintedStatusBar(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> result = mPreferences.getStringSet("tintNowPlaying", getTintNowPlayingDefaultValues(context));
        return result.contains("tintStatusBar");
    }

    public static boolean useTintedNavigationBar(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> result = mPreferences.getStringSet("tintNowPlaying", getTintNowPlayingDefaultValues(context));
        return result.contains("tintNavigationBar");
    }

    /**
     * A missing or unrecognised size falls back to the Headline style, the same style medium
     * gives.
     */
    @SuppressLint("PrivateResource")
    public static int getLyricsFontStyle(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mLyricsFontStyle = mPreferences.getString("lyricsFontSize", FONT_MEDIUM);
        switch (mLyricsFontStyle) {
            case FONT_SMALL:
                return R.style.TextAppearance_AppCompat_Subhead;
            case FONT_MEDIUM:
                return R.style.TextAppearance_AppCompat_Headline;
            case FONT_LARGE:
                return R.style.TextAppearance_AppCompat_Display1;
            default:
                return R.style.TextAppearance_AppCompat_Headline;
        }
    }

    /**
     * Returns a fresh set on each call: the title box plus the navigation bar when
     * Utilities.hasLollipopApi() is true, otherwise the title box alone.
     */
    @NonNull
    public static HashSet<String> getTintNowPlayingDefaultValues(Context context) {
        HashSet<String> mDefaults = new HashSet<>();
        if (Utilities.hasLollipopApi()) {
            mDefaults.add(context.getString(R.string.tintNowPlayingTitleBox));
            mDefaults.add(context.getString(R.string.tintNowPlayingNavigationBar));
        } else {
            mDefaults.add(context.getString(R.string.tintNowPlayingTitleBox));
        }
        return mDefaults;
    }

    /**
     * Stores the path and then shows a Toast, so this must run on a thread with a Looper, normally
     * the main thread.
     */
    public static void setDefaultDirectory(Context context, String mCurrentPath) {
        setString(context, DEFAULT_DIRECTORY, mCurrentPath);
        Toast.makeText(context, R.string.defaultDirectory, Toast.LENGTH_SHORT).show();
    }

    /**
     * The default is the public Music directory when it exists, otherwise the root of external
     * storage; a saved directory always takes precedence.
     */
    public static String getDefaultDirectory(Context context) {
        File mDefaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        String mDefault = mDefaultPath != null && mDefaultPath.exists() ? mDefaultPath.getAbsolutePath() : Environment.getExternalStorageDirectory().getAbsolutePath();
        return getString(context, DEFAULT_DIRECTORY, mDefault);
    }

    /**
     * Stores the URI as a string under the "sdcard" key; getExternalStorage returns that string,
     * or null when none was stored.
     */
    public static void addExternalStorage(Context context, Uri sdcardUri) {
        setString(context, "sdcard", sdcardUri.toString());
    }

    public static String getExternalStorage(Context context) {
        return getString(context, "sdcard", null);
    }

    /**
     * Saved as a long under SLEEP_TIMER; getSleepTimer returns 0 when nothing is stored.
     */
    public static void setSleepTimer(Context context, long time) {
        setLong(context, SLEEP_TIMER, time);
    }

    public static long getSleepTimer(Context context) {
        return getLong(context, SLEEP_TIMER, 0);
    }

    /**
     * Defaults to false when unset.
     */
    public static boolean isIgnoreCoverEnabled(Context context) {
        return getBoolean(context, IGNORE_MEDIASTORE_COVER, false);
    }

    /**
     * Boolean flag stored under its own key, false until setChristmasGiftOpened writes true.
     */
    public static boolean isChristmasGiftOpened(Context context) {
        return getBoolean(context, "christmasGift", false);
    }

    public static void setChristmasGiftOpened(Context context, boolean flag) {
        setBoolean(context, "christmasGift", flag);
    }
}
