/*
 * Holds one int index, fixed at construction and read-only afterwards.
 */
package unnamed;

public class IndexHolder {

	private int index;

	public IndexHolder(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

}
