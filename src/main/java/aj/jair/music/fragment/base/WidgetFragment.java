/*
 * Base for themed fragments whose background and title text colours can be set from outside.
 */
package aj.jair.music.fragment.base;

public abstract class WidgetFragment extends ThemableFragment {

    public abstract void setBackgroundColor(int color);

    public abstract void setTitleTextColor(int color);
}
