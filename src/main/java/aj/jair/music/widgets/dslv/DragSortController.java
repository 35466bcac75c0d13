package aj.jair.music.widgets.dslv;

/**
 * The served drag-sort-listview controller (com.mobeta.android.dslv) under the app's name.
 */
public class DragSortController extends com.mobeta.android.dslv.DragSortController {

    public DragSortController(DragSortListView dslv) {
        super(dslv);
    }
}
