/*
 * Callback that hands the implementer the Playlist whose content was updated.
 */
package aj.jair.music.receiver;

import aj.jair.music.model.Playlist;

public interface OnContentUpdate {

    void onUpdate(Playlist playlist);

}
