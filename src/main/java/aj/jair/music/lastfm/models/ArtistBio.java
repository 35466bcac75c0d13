/*
 * Gson model of an artist biography. It maps the JSON keys published, summary, content and
 * yearformed to strings. Any key missing from the JSON leaves its field null.
 */
package aj.jair.music.lastfm.models;

import com.google.gson.annotations.SerializedName;

public class ArtistBio {
    @SerializedName(PUBLISHED)
    public String mPublished;

    @SerializedName(SUMMARY)
    public String mSummary;

    @SerializedName(CONTENT)
    public String mContent;

    @SerializedName(YEARFORMED)
    public String mYearFormed;

    private static final String PUBLISHED = "published";
    private static final String SUMMARY = "summary";
    private static final String CONTENT = "content";
    private static final String YEARFORMED = "yearformed";

}
