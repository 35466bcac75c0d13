package aj.jair.music.widgets.floatingbutton;

/**
 * There are separate callbacks per direction, and none for the scrolling stopping.
 */
public interface ScrollDirectionListener {
	/**
	 * Called when the list is scrolling upwards.
	 */
	public void onScrollUp();

	/**
	 * Called when the list is scrolling downwards.
	 */
	public void onScrollDown();
}
