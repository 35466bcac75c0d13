/*
 * Looks up lyrics on SongLyrics from a lowercased artist and title, fetching the page with Jsoup
 * and reading the paragraph with id songLyricsDiv. It returns Lyrics(1) with title, artist, text,
 * URL and source on a hit, Lyrics(-2) when that paragraph is missing, and Lyrics(-3) when the
 * fetch throws IOException.
 */
package aj.jair.music.lyrics;

import android.Manifest;
import android.support.annotation.RequiresPermission;
import android.text.Html;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SongLyricsProvider {

    public static final String LYRICS_URL = "http://www.songlyrics.com/";

    @RequiresPermission(Manifest.permission.INTERNET)
    public static Lyrics fromMetaData(String artist, String title) {
        // A null artist or title throws here, before any network call.
        artist = artist.toLowerCase();
        title = title.toLowerCase();

        Lyrics lyrics;
        // Spaces become hyphens and the address ends in a slash, so "some band" and "last song"
        // give "some-band/last-song-lyrics/".
        String url = LYRICS_URL + artist.replace(" ", "-") + "/"
                + title.replace(" ", "-") + "-lyrics/";

        try {
            Document doc = Jsoup.connect(url).get();
            Elements text = doc.select("p[id=songLyricsDiv]");

            // the element holds the lyrics as HTML, so Html.fromHtml
            // turns it into plain text with line breaks
            if (!text.isEmpty()) {
                lyrics = new Lyrics(1);
                lyrics.setTitle(title);
                lyrics.setArtist(artist);
                String completeText = Html.fromHtml(text.get(0).html()).toString();
                lyrics.setText(completeText);
                lyrics.setURL(url);
                lyrics.setSource("SongLyrics");
            } else {
                lyrics = new Lyrics(-2);
            }
        } catch (IOException e) {
            lyrics = new Lyrics(-3);
        }

        return lyrics;
    }
}
