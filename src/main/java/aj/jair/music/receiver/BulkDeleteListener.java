/*
 * Callback that gives the implementer a list of songs in one bulk-delete call.
 */
package aj.jair.music.receiver;

import aj.jair.music.model.Song;

import java.util.ArrayList;

public interface BulkDeleteListener {

    void onBulkDelete(ArrayList<Song> songs);

}
