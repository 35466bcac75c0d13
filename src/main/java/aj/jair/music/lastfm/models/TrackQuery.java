/*
 * Holds a track name and an artist name, which Gson serializes under the keys "track" and
 * "artist".
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class TrackQuery {

    @SerializedName(TRACK_NAME)
    public String mTrack;

    @SerializedName(ARTIST_NAME)
    public String mArtist;

    /**
     * The constructor argument order is track first, then artist.
     */
    public TrackQuery(String track, String artist) {
        mTrack = track;
        mArtist = artist;
    }

    private static final String TRACK_NAME = "track";
    private static final String ARTIST_NAME = "artist";
}
