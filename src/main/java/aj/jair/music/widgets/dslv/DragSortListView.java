package aj.jair.music.widgets.dslv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The served drag-sort-listview (com.mobeta.android.dslv) under the app's name.
 */
public class DragSortListView extends com.mobeta.android.dslv.DragSortListView {

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
