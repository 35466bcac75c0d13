/*
 * Holds an album name and an artist name, which Gson serializes under the keys "album" and
 * "artist".
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class AlbumQuery {
    @SerializedName(ALBUM_NAME)
    public String mAlbum;

    @SerializedName(ARTIST_NAME)
    public String mArtist;

    /**
     * The constructor argument order is album first, then artist.
     */
    public AlbumQuery(String albumName, String artistName) {
        this.mAlbum = albumName;
        this.mArtist = artistName;
    }

    private static final String ALBUM_NAME = "album";
    private static final String ARTIST_NAME = "artist";
}
