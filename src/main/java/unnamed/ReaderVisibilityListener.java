/*
 * Callback reporting whether a reader panel has just become shown or hidden.
 */
package unnamed;

public interface ReaderVisibilityListener {

	void onVisibilityChanged(boolean isShowing);
}
