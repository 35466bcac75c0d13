/*
 * Looks up lyrics on DirectLyrics by building a page address from the artist and title, fetching
 * it with Jsoup and taking the first lyrics block. The result is a Lyrics object whose constructor
 * code records the outcome: 1 with title, artist, text, URL and source filled, -2 when the page
 * has no matching block, and -3 when the fetch throws IOException.
 */
package aj.jair.music.lyrics;

import aj.jair.music.utils.Utilities;

import android.Manifest;
import android.support.annotation.RequiresPermission;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class DirectLyricsProvider {

    public static final String LYRICS_URL = "http://www.directlyrics.com/";

    @RequiresPermission(Manifest.permission.INTERNET)
    public static Lyrics fromMetaData(String artist, String title) {
        // Both inputs are lowercased for the address, and the lowercased forms are what the result
        // stores; a null argument throws here.
        artist = artist.toLowerCase();
        title = title.toLowerCase();

        Lyrics lyrics;
        // Only spaces become hyphens, so artist "some band" and title "last song" give
        // "some-band-last-song-lyrics.html" after LYRICS_URL.
        String url = LYRICS_URL + artist.replace(" ", "-") + "-" + title.replace(" ", "-") + "-lyrics.html";

        try {
            Document doc = Jsoup.connect(url).get();
            Elements text = doc.select("div[class=\"lyrics lyricsselect\"]");

            if (!text.isEmpty()) {
                lyrics = new Lyrics(1);
                lyrics.setTitle(title);
                lyrics.setArtist(artist);
                lyrics.setText(Utilities.stripHtml(text.get(0).html()));
                lyrics.setURL(url);
                lyrics.setSource("DirectLyrics");
            } else {
                lyrics = new Lyrics(-2);
            }
        } catch (IOException e) {
            lyrics = new Lyrics(-3);
        }

        return lyrics;
    }
}
