/*
 * Contract for a named lyrics source that returns lyrics text for an artist and title.
 */
package aj.jair.music.lyrics;

public interface LyricsProvider {
    String getProviderName();
    String getLyrics(String artist, String title);
}
