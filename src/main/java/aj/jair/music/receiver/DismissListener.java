/*
 * Callback with no arguments, called to report that a dismiss happened.
 */
package aj.jair.music.receiver;

public interface DismissListener {

    void onDismiss();

}
