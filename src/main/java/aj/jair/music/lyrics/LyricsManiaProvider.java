/*
 * Looks up lyrics on LyricsMania from a lowercased artist and title, fetching the page with Jsoup
 * and taking the first div whose class is exactly "fb-quotable". It returns Lyrics(1) with fields
 * filled on a hit, Lyrics(-2) when no such div exists, and Lyrics(-3) when the fetch throws
 * IOException.
 */
package aj.jair.music.lyrics;

import aj.jair.music.utils.Utilities;

import android.Manifest;
import android.support.annotation.RequiresPermission;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LyricsManiaProvider {

    public static final String LYRICS_URL = "http://www.lyricsmania.com/";

    @RequiresPermission(Manifest.permission.INTERNET)
    public static Lyrics fromMetaData(String artist, String title) {
        artist = artist.toLowerCase();
        title = title.toLowerCase();

        Lyrics lyrics;
        // The title comes before the artist here, and spaces become underscores: title "last song"
        // and artist "some band" give "last_song_lyrics_some_band.html".
        String url = LYRICS_URL + title.replace(" ", "_") + "_lyrics_"
                + artist.replace(" ", "_")
                + ".html";

        try {
            Document doc = Jsoup.connect(url).get();
            // The attribute selector matches the whole class string, so a div with extra classes
            // would not match.
            Elements text = doc.select("div[class=\"fb-quotable\"]");

            if (!text.isEmpty()) {
                lyrics = new Lyrics(1);
                lyrics.setTitle(title);
                lyrics.setArtist(artist);
                lyrics.setText(Utilities.stripHtml(text.get(0).html()));
                lyrics.setURL(url);
                lyrics.setSource("LyricsMania");
            } else {
                lyrics = new Lyrics(-2);
            }
        } catch (IOException e) {
            lyrics = new Lyrics(-3);
        }

        return lyrics;
    }
}
