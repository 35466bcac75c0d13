/*
 * Gson wrapper that maps the JSON "track" object to a LastFMTrack.
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class TrackInfo {
    @SerializedName(TRACK)
    public LastFMTrack mTrack;

    private static final String TRACK = "track";
}
