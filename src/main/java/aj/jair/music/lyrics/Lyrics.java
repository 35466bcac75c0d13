package aj.jair.music.lyrics;

/**
 * The result of one lyrics lookup. The flag tells how it ended: 1 = found, -2 = the page had no
 * lyrics, -3 = the request failed. Only a found result carries text; the others return null.
 */
public class Lyrics {

    private final int mFlag;
    private String mTitle;
    private String mArtist;
    private String mText;
    private String mURL;
    private String mSource;
    private String mCoverURL;

    public Lyrics(int flag) {
        mFlag = flag;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setURL(String url) {
        mURL = url;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setCoverURL(String coverURL) {
        mCoverURL = coverURL;
    }
}
