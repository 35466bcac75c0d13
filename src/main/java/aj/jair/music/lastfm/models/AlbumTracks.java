/*
 * Model with no fields and only a no-argument constructor.
 */
package aj.jair.music.lastfm.models;

public class AlbumTracks {

    public AlbumTracks() {
    }
}
