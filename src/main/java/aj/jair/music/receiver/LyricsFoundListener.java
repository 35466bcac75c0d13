/*
 * Callback that passes a lyrics string to the implementer of onLyricsFound.
 */
package aj.jair.music.receiver;

public interface LyricsFoundListener {

    void onLyricsFound(String lyrics);

}
