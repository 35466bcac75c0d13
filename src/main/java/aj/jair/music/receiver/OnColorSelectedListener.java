/*
 * Callback that passes a chosen color, as an int, to its implementer.
 */
package aj.jair.music.receiver;

public interface OnColorSelectedListener {

    void onColorSelected(int color);

}
