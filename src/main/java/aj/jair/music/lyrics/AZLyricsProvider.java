package aj.jair.music.lyrics;

import aj.jair.music.utils.Utilities;

import android.Manifest;
import android.support.annotation.RequiresPermission;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Builds an AZLyrics page URL and scrapes the lyrics block, the first plain div after the
 * ringtone box. Null input throws before the try.
 */
public class AZLyricsProvider {

    public static final String LYRICS_URL = "http://www.azlyrics.com/lyrics/";

    @RequiresPermission(Manifest.permission.INTERNET)
    public static Lyrics fromMetaData(String artist, String title) {
        artist = artist.toLowerCase();
        title = title.toLowerCase();

        Lyrics lyrics;
        // AZLyrics keeps only letters and digits and drops a leading "the" from the artist. For
        // example, "The Band" and "My Song!" give "band/mysong.html".
        String url = LYRICS_URL + artist.replaceAll("^the ", "").replaceAll("[^a-z0-9]", "") + "/"
                + title.replaceAll("[^a-z0-9]", "") + ".html";

        try {
            Document doc = Jsoup.connect(url).get();
            Elements text = doc.select("div.ringtone ~ div:not([class])");

            if (!text.isEmpty()) {
                lyrics = new Lyrics(1);
                lyrics.setTitle(title);
                lyrics.setArtist(artist);
                lyrics.setText(Utilities.stripHtml(text.get(0).html()));
                lyrics.setURL(url);
                lyrics.setSource("AZLyrics");
            } else {
                lyrics = new Lyrics(-2);
            }
        } catch (IOException e) {
            lyrics = new Lyrics(-3);
        }

        return lyrics;
    }
}
