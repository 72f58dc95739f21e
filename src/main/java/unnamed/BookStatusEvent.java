package unnamed;

/**
 * Carries a book's status change. ReadingFragment acts on status 1 and 2. progress (a percentage)
 * has no getter.
 */
public class BookStatusEvent {
	private long bookId;
	private int status;
	private int progress;

	public BookStatusEvent() {

	}

	public BookStatusEvent(int status, int progress, long bookId) {
		this.progress = progress;
		this.status = status;
		this.bookId = bookId;
	}

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
