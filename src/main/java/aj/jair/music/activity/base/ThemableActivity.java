package aj.jair.music.activity.base;

import aj.jair.music.R;
import aj.jair.music.utils.ThemeManager;
import aj.jair.music.utils.ThemeUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Base of the app's screens. onCreate loads the saved theme into ThemeManager, which the themed
 * fragments read, and sets the dark, pure dark or light theme before the views are made.
 */
public class ThemableActivity extends AppCompatActivity {

    /**
     * Null below KitKat.
     */
    protected SystemBarTintManager mTintManager;

    private boolean mTranslucentStatusBar;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils themeUtils = new ThemeUtils(this);
        ThemeManager themeManager = ThemeManager.getInstance();
        themeManager.setPrimaryColor(themeUtils.getPrimaryColor());
        themeManager.setSecondaryColor(themeUtils.getSecondaryColor());
        themeManager.setDark(themeUtils.isDarkTheme());
        themeManager.setSuperDark(themeUtils.isPureDarkTheme());
        // Material dialogs and the preference check boxes take their colours from here.
        ThemeSingleton.get().darkTheme = isDark();
        ThemeSingleton.get().widgetColor = getSecondaryColor();
        setTheme(themeManager.isSuperDark() ? R.style.Theme_Jair_PureDark
                : isDark() ? R.style.Theme_Jair_Dark : R.style.Theme_Jair_Light);
        super.onCreate(savedInstanceState);

        // A translucent status bar lets the layout draw under it: transparent from Lollipop, the
        // translucent window flag on KitKat, where the tint manager then colours it.
        if (Utilities.hasLollipopApi())
            getWindow().setStatusBarColor(mTranslucentStatusBar ? Color.TRANSPARENT
                    : ViewUtils.getStatusBarColor(getPrimaryColor()));
        else if (mTranslucentStatusBar && Utilities.hasKitKatApi())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Utilities.hasKitKatApi()) {
            mTintManager = new SystemBarTintManager(this);
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setStatusBarTintColor(getPrimaryColor());
        }
    }

    /**
     * Must be called before onCreate.
     */
    public void setTranslucentStatusBar(boolean translucentStatusBar) {
        mTranslucentStatusBar = translucentStatusBar;
    }

    public SystemBarTintManager getTintManager() {
        return mTintManager;
    }

    public int getPrimaryColor() {
        return ThemeManager.getInstance().getPrimaryColor();
    }

    public int getSecondaryColor() {
        return ThemeManager.getInstance().getSecondaryColor();
    }

    public boolean isDark() {
        return ThemeManager.getInstance().isDark();
    }

    /**
     * The media controller set for this activity (FragmentActivity no longer keeps one).
     */
    public MediaControllerCompat getSupportMediaController() {
        return MediaControllerCompat.getMediaController(this);
    }

    public void setSupportMediaController(MediaControllerCompat mediaController) {
        MediaControllerCompat.setMediaController(this, mediaController);
    }
}
