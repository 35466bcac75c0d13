/*
 * Callback pair with no arguments, one for each swipe direction, left and right.
 */
package aj.jair.music.receiver;

public interface SwipeClickListener {

    void onSwipeLeft();

    void onSwipeRight();

}
