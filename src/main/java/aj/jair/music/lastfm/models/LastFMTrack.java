/*
 * Gson model of a track with its name, album and artist. The album and artist are nested objects
 * mapped by the inner classes Album and Artist.
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LastFMTrack {

    @SerializedName(NAME)
    public String mName;

    @SerializedName(ALBUM)
    public Album mAlbum;


    @SerializedName(ARTIST)
    public Artist mArtist;

    private static final String NAME = "name";
    private static final String ALBUM = "album";
    private static final String ARTIST = "artist";

    /**
     * The nested album carries its own artist as a plain string and a list of images.
     */
    public class Album {

        @SerializedName(NAME)
        public String mName;

        @SerializedName(ARTIST)
        public String mArtist;

        @SerializedName(IMAGE)
        public List<Artwork> mArtwork;

        /**
         * This NAME hides the outer constant, so inside Album the name is read from the JSON key
         * "title", not "name".
         */
        private static final String NAME = "title";
        private static final String ARTIST = "artist";
        private static final String IMAGE = "image";

    }

    public class Artist {
        @SerializedName(NAME)
        public String mName;

        private static final String NAME = "name";
    }
}
