/*
 * Process-wide holder for the current primary and secondary colours and two dark flags, set and
 * read by callers through one lazily created instance; nothing is loaded here.
 */
package aj.jair.music.utils;

public class ThemeManager {

    private static ThemeManager sThemeManager;

    /**
     * No defaults: the colours read 0 and the flags false until their setters are called.
     */
    private int mPrimaryColor, mSecondaryColor;
    private boolean isDark, isSuperDark;


    public static ThemeManager getInstance() {
        if (sThemeManager == null) {
            sThemeManager = new ThemeManager();
        }

        return sThemeManager;
    }

    private ThemeManager() {

    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(int mPrimaryColor) {
        this.mPrimaryColor = mPrimaryColor;
    }

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    public void setSecondaryColor(int mSecondaryColor) {
        this.mSecondaryColor = mSecondaryColor;
    }

    public boolean isDark() {
        return isDark;
    }

    public void setDark(boolean dark) {
        isDark = dark;
    }

    public boolean isSuperDark() {
        return isSuperDark;
    }

    public void setSuperDark(boolean superDark) {
        isSuperDark = superDark;
    }

}
