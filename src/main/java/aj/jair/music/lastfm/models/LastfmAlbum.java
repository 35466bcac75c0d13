/*
 * Gson model of an album: name, artist, a list of Artwork images and the release date as raw text
 * from "releasedate". Missing keys leave their fields null.
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LastfmAlbum {

    @SerializedName(NAME)
    public String mName;

    @SerializedName(ARTIST)
    public String mArtist;

    @SerializedName(IMAGE)
    public List<Artwork> mArtwork;

    @SerializedName(DATE)
    public String mReleaseDate;

    private static final String NAME = "name";
    private static final String ARTIST = "artist";
    private static final String IMAGE = "image";
    private static final String DATE = "releasedate";

}
