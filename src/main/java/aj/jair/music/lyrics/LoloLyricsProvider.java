/*
 * Looks up lyrics for an artist and song title over HTTP and returns a Lyrics object whose numeric
 * code marks the outcome: 1 with text filled in, -2 when the server reports no usable result, and
 * -3 for null input or any network error. Both names are URL-encoded into the query template, the
 * reply is fetched with a 10-second timeout, and jsoup parses it so the result, status, response,
 * cover and url elements can be read. The class holds no state, so calls are independent.
 */
package aj.jair.music.lyrics;

import android.Manifest;
import android.support.annotation.RequiresPermission;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Fetches LoloLyrics server for fetching lyrics.
 */

public class LoloLyricsProvider {

    /**
     * Each %1s takes the next format argument in turn (the 1 is a minimum width, not an index), so
     * the artist fills the first slot and the track the second.
     */
    private static final String LYRICS_URL = "http://api.lololyrics.com/0.5/getLyric?artist=%1s&track=%1s&rawutf8=1";

    @RequiresPermission(Manifest.permission.INTERNET)
    public static Lyrics fromMetaData(String artist, String song) {

        final int LYRIC_TIMEOUT = 10000;
        Lyrics mLyrics;

        if (artist == null || song == null) {
            mLyrics = new Lyrics(-3);
        } else {

            try {

                String artistEnc = URLEncoder.encode(artist, "UTF-8");
                String songEnc = URLEncoder.encode(song, "UTF-8");
                String url = String.format(LYRICS_URL, artistEnc, songEnc);

                Connection.Response response = Jsoup.connect(url).timeout(LYRIC_TIMEOUT).execute();
                // Newlines become break tags before parsing so line breaks survive as elements
                // instead of collapsing into whitespace.
                Document doc = Jsoup.parse(response.body().replaceAll("(\\n)", "<br />"));

                // Only the first result element is read, and a missing one counts as not found.
                Element result = doc.select("result").first();
                if (result == null || !result.select("status").text().equals("OK")) {
                    //song not found
                    mLyrics = new Lyrics(-2);
                } else if (result.select("response").hasText()) {

                    mLyrics = new Lyrics(1);
                    mLyrics.setArtist(artist);
                    mLyrics.setTitle(song);

                    // html() keeps the break markup that text() would drop, and unescapeEntities
                    // turns entities back into plain characters.
                    String text = Parser.unescapeEntities(result.select("response").html(), true);
                    mLyrics.setText(text.replaceAll("<br>", ""));
                    mLyrics.setSource("LoloLyrics");

                    if (result.select("cover").hasText())
                        mLyrics.setCoverURL(result.select("cover").text());


                    // Read with html(), so an absent url element yields an empty string rather
                    // than null.
                    mLyrics.setURL(result.select("url").html());

                } else {
                    mLyrics = new Lyrics(-2);
                }

            } catch (SocketTimeoutException ste) {
                mLyrics = new Lyrics(-3);
            } catch (IOException e) {
                e.printStackTrace();
                mLyrics = new Lyrics(-3);
            }
        }

        return mLyrics;
    }
}
