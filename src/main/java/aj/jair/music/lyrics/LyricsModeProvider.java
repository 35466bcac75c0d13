/*
 * Looks up lyrics on LyricsMode, whose addresses group artists under their first letter, and takes
 * the first paragraph with id "lyrics_text". It returns Lyrics(1) with fields filled on a hit,
 * Lyrics(-2) when that paragraph is absent, and Lyrics(-3) when the fetch throws IOException.
 */
package aj.jair.music.lyrics;

import aj.jair.music.utils.Utilities;

import android.Manifest;
import android.support.annotation.RequiresPermission;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LyricsModeProvider {

    public static final String LYRICS_URL = "http://www.lyricsmode.com/lyrics/" ;

    @RequiresPermission(Manifest.permission.INTERNET)
    public static Lyrics fromMetaData (String artist, String title) {
        artist = artist.toLowerCase();
        title = title.toLowerCase();

        Lyrics lyrics;
        // The first character of the lowercased artist names the folder; an empty artist throws
        // StringIndexOutOfBoundsException, which the IOException handler does not catch.
        char c = artist.charAt(0);

        // Artist "some band" and title "last song" give "s/some_band/last_song.html" after
        // LYRICS_URL.
        String url = LYRICS_URL + c + "/" + artist.replace(" ", "_") + "/" + title.replace(" ", "_") + ".html";

        try {
            Document doc = Jsoup.connect(url).get();
            Elements text = doc.select("p[id=\"lyrics_text\"]");
            if (!text.isEmpty()) {
                lyrics = new Lyrics(1);
                lyrics.setTitle(title);
                lyrics.setArtist(artist);
                lyrics.setText(Utilities.stripHtml(text.get(0).html()));
                lyrics.setURL(url);
                lyrics.setSource("LyricsMode");
            } else {
                lyrics = new Lyrics(-2);
            }
        } catch (IOException e) {
            lyrics = new Lyrics(-3);
        }
        return lyrics;
    }
}
