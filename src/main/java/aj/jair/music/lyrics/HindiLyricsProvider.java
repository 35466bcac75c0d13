/*
 * Fetches a hindilyrics.net page named only by the song title and turns its first font element
 * into lyrics text, keeping line structure. It returns Lyrics(1) with title, text, URL and source
 * on a hit, Lyrics(-2) when the page has no font element, and Lyrics(-3) when the fetch throws
 * IOException. No artist is used or stored.
 */
package aj.jair.music.lyrics;

import android.Manifest;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HindiLyricsProvider {

    public static final String LYRICS_URL = "http://www.hindilyrics.net/lyrics/of-";
    private static final String TAG = "HindiLyricsProvider";

    @RequiresPermission(Manifest.permission.INTERNET)
    public static Lyrics fromMetadata(String title) {
        // Only spaces are percent-encoded and the title keeps its case, so "Some Song" becomes
        // "of-Some%20Song.html" after LYRICS_URL.
        String encodedTitle = title.replace(" ", "%20");

        String url = LYRICS_URL + encodedTitle + ".html";
        Log.d(TAG, "fromMetadata: " + url);

        Lyrics lyrics;
        try {
            Document doc = Jsoup.connect(url).get();
            // The first font element anywhere on the page is taken, so any page with at least one
            // counts as a hit.
            Elements text = doc.select("font");
            if (!text.isEmpty()) {
                lyrics = new Lyrics(1);
                lyrics.setTitle(title);
                // wholeText keeps the page's whitespace, which text() would collapse. Each pair of
                // whitespace characters becomes a newline. For example, "a    b" (four spaces)
                // becomes "a\n\nb".
                String lyricsText = text.get(0).wholeText().trim().replaceAll("\\s{2}", "\n") ;
                lyrics.setText(lyricsText);
                lyrics.setURL(url);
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
