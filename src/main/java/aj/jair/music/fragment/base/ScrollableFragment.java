/*
 * Base for themed fragments that expose the RecyclerView they scroll.
 */
package aj.jair.music.fragment.base;

import android.support.v7.widget.RecyclerView;

public abstract class ScrollableFragment extends ThemableBaseFragment {

    public abstract RecyclerView getRecyclerView();
}
