/*
 * Base for themed fragments that report their title as an int.
 */
package aj.jair.music.fragment.base;

public abstract class ThemableBaseFragment extends ThemableFragment {

    public abstract int getTitle();
}
