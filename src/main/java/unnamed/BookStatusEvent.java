package unnamed;

/**
 * Carries a book's status change. ReadingFragment acts on status 1 and 2. chapterIndex has no
 * getter.
 */
public class BookStatusEvent {
	private long bookId;
	private int status;
	private int chapterIndex;

	public BookStatusEvent() {

	}

	public BookStatusEvent(int status, int chapterIndex, long bookId) {
		this.chapterIndex = chapterIndex;
		this.status = status;
		this.bookId = bookId;
	}

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
