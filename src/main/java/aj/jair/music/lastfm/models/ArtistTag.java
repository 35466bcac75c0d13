/*
 * Gson model that reads a tag's name from the "name" key.
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class ArtistTag {

    @SerializedName(NAME)
    public String mName;

    private static final String NAME = "name";

}
