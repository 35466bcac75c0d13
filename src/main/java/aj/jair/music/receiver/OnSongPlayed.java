/*
 * Callback asking the implementer to start playback of a song list at a position.
 */
package aj.jair.music.receiver;

import aj.jair.music.model.Song;

import java.util.ArrayList;

public interface OnSongPlayed {

    void initPlayback(ArrayList<Song> songs, int position);

}
