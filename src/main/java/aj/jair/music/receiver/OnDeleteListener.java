/*
 * Callback that passes a single deleted Song to the implementer of onDeleted.
 */
package aj.jair.music.receiver;

import aj.jair.music.model.Song;

public interface OnDeleteListener {

    void onDeleted(Song song);

}
