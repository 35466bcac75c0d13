/*
 * Gson wrapper that maps the JSON "artist" object to a LastfmArtist.
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class ArtistInfo {
    @SerializedName(ARTIST)
    public LastfmArtist mArtist;

    private static final String ARTIST = "artist";
}
