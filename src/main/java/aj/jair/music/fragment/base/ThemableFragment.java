/*
 * Gives fragments shortcuts to their host activity's action bar, toolbar, tint manager and media
 * controller, along with read and write access to the theme colours. Every activity helper casts
 * getActivity() to ThemableActivity, except getToolbar, which casts to PlayableActivity. The host
 * must therefore be of that type and the fragment must be attached, or the cast or the call fails.
 * The colour getters and setters all go through the ThemeManager singleton, so colours are read
 * from and written to one shared instance rather than kept per fragment.
 */
package aj.jair.music.fragment.base;

import aj.jair.music.activity.base.PlayableActivity;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.utils.ThemeManager;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class ThemableFragment extends Fragment {

    protected void setActionBarTitle(String title) {
        ((ThemableActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Resolves the string resource through the fragment, so the fragment must be attached to a
     * context.
     */
    protected void setActionBarTitle(int title) {
        ((ThemableActivity) getActivity()).getSupportActionBar().setTitle(getString(title));
    }

    protected void setActionBarSubtitle(String title) {
        ((ThemableActivity) getActivity()).getSupportActionBar().setSubtitle(title);
    }

    protected void setActionBarSubtitle(int title) {
        ((ThemableActivity) getActivity()).getSupportActionBar().setSubtitle(getString(title));
    }

    protected ActionBar getActionBar() {
        // getSupportActionBar can return null when the host has no support action bar set.
        return ((ThemableActivity) getActivity()).getSupportActionBar();
    }

    protected void setActionBar(Toolbar toolbar) {
        ((ThemableActivity) getActivity()).setSupportActionBar(toolbar);
    }

    protected boolean isDarkTheme() {
        return ThemeManager.getInstance().isDark();
    }

    protected int getPrimaryColor() {
        return ThemeManager.getInstance().getPrimaryColor();
    }

    protected int getSecondaryColor() {
        return ThemeManager.getInstance().getSecondaryColor();
    }

    protected void setPrimaryColor(@ColorInt int primaryColor) {
        ThemeManager.getInstance().setPrimaryColor(primaryColor);
    }

    protected void setSecondaryColor(@ColorInt int secondaryColor) {
        ThemeManager.getInstance().setSecondaryColor(secondaryColor);
    }

    /**
     * Annotated for KitKat; AlbumListFragment calls it only below Lollipop and checks the result
     * for null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected SystemBarTintManager getTintManager() {
        return ((ThemableActivity) getActivity()).getTintManager();
    }

    protected Toolbar getToolbar() {
        // Unlike the other helpers, this one needs a PlayableActivity host.
        return ((PlayableActivity) getActivity()).getToolbar();
    }

    protected MediaControllerCompat getMediaController() {
        return ((ThemableActivity) getActivity()).getSupportMediaController();
    }
}
