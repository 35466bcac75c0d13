package aj.jair.music;

import aj.jair.music.model.Song;
import aj.jair.music.phone.PhoneStandIns;
import aj.jair.music.utils.QueueManager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** What the job tests do on screen as a user would, and what they read back afterwards. */
public final class UserActions {

    private UserActions() {
    }

    /** Opens the row's popup menu and picks the item. */
    public static void popup(View row, int item) throws Exception {
        row.findViewById(R.id.card_header_button_overflow).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        PhoneStandIns.settle();
    }

    /** Taps the list's item (a dialog's list) that reads text. */
    public static void click(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                PhoneStandIns.settle();
                return;
            }
        throw new AssertionError("No item " + text);
    }

    /** The titles of the rows that the list shows, top down. */
    public static List<String> rows(View list) {
        ViewGroup group = (ViewGroup) list;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            rows.add(((TextView) group.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        return rows;
    }

    /** The row of the list that shows title. */
    public static View row(View list, String title) {
        int index = rows(list).indexOf(title);
        if (index < 0)
            throw new AssertionError("No row " + title + " in " + rows(list));
        return ((ViewGroup) list).getChildAt(index);
    }

    /** One column of the rows that the media library holds under uri. */
    public static List<String> strings(Context context, Uri uri, String column, String order) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, order);
        List<String> strings = new ArrayList<>();
        while (cursor.moveToNext())
            strings.add(cursor.getString(0));
        cursor.close();
        return strings;
    }

    /** The titles of the play queue, in its order. */
    public static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (Song song : QueueManager.getInstance().getQueue())
            titles.add(song.getSongTitle());
        return titles;
    }
}
