package aj.jair.music.widgets;

/**
 * UP and DOWN name the view's movement, opposite to the scroll target.
 */
public enum ScrollState {
STOP,       // no scrolling
    UP,         // scrolling to bottom, view is going up
    DOWN        // scrolling to top, view is going down
}
