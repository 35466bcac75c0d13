/*
 * Holds an artist name, which Gson serializes under the key "artist".
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class ArtistQuery {
    public ArtistQuery(String artistName) {
        mArtist = artistName;
    }

    @SerializedName(ARTIST_NAME)
    public String mArtist;

    private static final String ARTIST_NAME = "artist";
}
