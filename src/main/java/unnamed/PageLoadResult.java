/*
 * The four possible outcomes of trying to load a reader page.
 */
package unnamed;

public enum PageLoadResult {
	NO_PRE_PAGE,
	NO_NEXT_PAGE,
	LOAD_SUCCESS,
	NO_CHAPTER
}
