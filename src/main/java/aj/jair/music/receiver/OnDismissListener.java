/*
 * Callback with a single method, invoked when something is dismissed.
 */
package aj.jair.music.receiver;

public interface OnDismissListener {

	void onDismissed();
}
