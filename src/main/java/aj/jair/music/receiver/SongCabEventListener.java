/*
 * Callback pair with no arguments, one for when the song CAB starts and one for when it stops.
 */
package aj.jair.music.receiver;

public interface SongCabEventListener {

    void onCabStart();

    void onCabStop();

}
