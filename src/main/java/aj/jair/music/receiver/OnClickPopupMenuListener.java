/*
 * Callback for a popup menu click, passing the index, menu item, song and view.
 */
package aj.jair.music.receiver;

import aj.jair.music.model.Song;

import android.view.MenuItem;
import android.view.View;

public interface OnClickPopupMenuListener {

    void onMenuItemClick(int index, MenuItem item, Song song, View view);

}
