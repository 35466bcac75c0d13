/*
 * Gson model of one image entry: the URL comes from the "#text" key and the size label from
 * "size".
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class Artwork {

    @SerializedName(URL)
    public String mUrl;

    @SerializedName(SIZE)
    public String mSize;


    private static final String URL = "#text";
    private static final String SIZE = "size";
}
