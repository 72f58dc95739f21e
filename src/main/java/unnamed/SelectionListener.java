/*
 * Callback that reports a chosen item by its integer index.
 */
package unnamed;

public interface SelectionListener {
    void onSelected(int index);
}
