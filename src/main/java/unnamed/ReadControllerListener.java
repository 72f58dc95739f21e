package unnamed;

/**
 * Callbacks for page, progress, reset and chapter changes.
 */
public interface ReadControllerListener {

	void onPageChanged(int pageLines);

	void onProgressUpdated(int progress);

	void onStatusReset();

	void onChapterChanged(int chapterIndex);
}
