/*
 * Callback with no arguments that tells the implementer a content sort happened.
 */
package aj.jair.music.receiver;

public interface OnSortListener {

    void onContentSort();

}
