/*
 * Holds one float ratio, fixed at construction and read-only afterwards.
 */
package unnamed;

public class RatioHolder {

	private float ratio;

	public RatioHolder(float ratio) {
		this.ratio = ratio;
	}

	public float getRatio() {
		return ratio;
	}

}
