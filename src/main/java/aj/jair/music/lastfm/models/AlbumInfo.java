/*
 * Gson wrapper that maps the JSON "album" object to a LastfmAlbum.
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class AlbumInfo {
    @SerializedName(ALBUM)
    public LastfmAlbum mAlbum;

    private static final String ALBUM = "album";
}
