/*
 * Fetches a Marathi lyrics page on hindilyrics.net by title alone and takes the text of the first
 * font element nested directly in a pre element. It returns Lyrics(1) with title, text, URL and
 * source on a hit, Lyrics(-2) when nothing matches, and Lyrics(-3) when the fetch throws
 * IOException.
 */
package aj.jair.music.lyrics;

import android.Manifest;
import android.support.annotation.RequiresPermission;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MarathiLyricsProvider {
    public static final String LYRICS_URL = "http://www.hindilyrics.net/marathi-lyrics/for-" ;

    @RequiresPermission(Manifest.permission.INTERNET)
    public static Lyrics fromMetadata(String title) {
        // Only spaces are encoded, so "Some Song" becomes "for-Some%20Song.html".
        String encodedTitle = title.replace(" ", "%20");

        String url = LYRICS_URL + encodedTitle + ".html";

        Lyrics lyrics;
        try {
            Document doc = Jsoup.connect(url).get();
            Elements text = doc.select("pre > font");
            if (!text.isEmpty()) {
                lyrics = new Lyrics(1);
                lyrics.setTitle(title);
                // text() collapses whitespace, so line breaks inside the pre block are joined by
                // single spaces.
                lyrics.setText(text.get(0).text());
                lyrics.setURL(url);
                // The source label is the same one HindiLyricsProvider sets.
                lyrics.setSource("HindiLyrics");
            } else {
                lyrics = new Lyrics(-2);
            }
        } catch (IOException e) {
            lyrics = new Lyrics(-3);
        }
        return lyrics;
    }

}
