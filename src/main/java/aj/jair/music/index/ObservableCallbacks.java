/*
 * Receives touch-down events, touch release or cancel with a ScrollState, and changes to the
 * vertical scroll offset.
 */
package aj.jair.music.index;

import aj.jair.music.widgets.ScrollState;

public interface ObservableCallbacks {

	void onDownMotionEvent();

	void onUpOrCancelMotionEvent(ScrollState scrollState);

	void onScrollChanged(int verticalOffset, boolean firstScroll, boolean dragging);

}
