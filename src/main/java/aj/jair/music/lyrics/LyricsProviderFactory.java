package aj.jair.music.lyrics;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class LyricsProviderFactory {

    /**
     * Main online lyrics source.
     *
     * @return A lyrics Provider that retrieves lyrics from a "main source" implementation
     */
    public static LyricsProvider getMainOnlineProvider() {
        return new LyricsWikiProvider();
    }

    /**
     * Returns null only if UTF-8 is unsupported. Java requires UTF-8, so in practice the encoded
     * string is returned.
     */
    protected static String enc(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Lyrics", "URLEncoder lacks support for UTF-8!?");
        }
        return null;
    }
}
