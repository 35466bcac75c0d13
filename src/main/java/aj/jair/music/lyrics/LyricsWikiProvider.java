package aj.jair.music.lyrics;

import aj.jair.music.utils.Utilities;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

/**
 * Reads the lyric box of a LyricWiki page, named "Artist:Title" with spaces as underscores and
 * the case kept. Returns null when the page has no lyrics or cannot be fetched.
 */
public class LyricsWikiProvider implements LyricsProvider {

    public static final String LYRICS_URL = "http://lyrics.wikia.com/wiki/";

    @Override
    public String getProviderName() {
        return "LyricsWiki";
    }

    @Override
    public String getLyrics(String artist, String title) {
        String url = LYRICS_URL + artist.replace(" ", "_") + ":" + title.replace(" ", "_");
        try {
            Elements text = Jsoup.connect(url).get().select("div.lyricbox");
            return text.isEmpty() ? null : Utilities.stripHtml(text.get(0).html());
        } catch (IOException e) {
            return null;
        }
    }
}
